package com.dranero.dtr.client.eclipse.util;

import java.util.Vector;

/**
  * The <code>ContentReaderThread</code> is a
  * internal thread which executes the given <tt>Runnable</tt> objects.
  * <p>
  * The execution of the given objects is serialized. 
 */
public class ContentReaderThread extends Thread {

    // -- Constants --
    
    private static final String   THREAD_NAME = "ContentReaderThread";
    
    // -- Members --
    
    static private ContentReaderThread myInstance = null;
    private Vector          myRunnable = new Vector();
    
    // -- Methods --
    
    /**
     * returns the singleton instance
     */
    public static ContentReaderThread getInstance() {
       
        // Created on first use and started at once. As a daemon thread it does not keep the VM
        // running at exit.
        if (myInstance == null) {
            myInstance = new ContentReaderThread();
            myInstance.setDaemon(true);
            myInstance.start();
        }
        return myInstance;
    }

    /**
     * constructor 
     */
    public ContentReaderThread() {
        
        super(THREAD_NAME);
    }  
    
    /**
     * main part of the thread 
     */
    public void run() {
        
        Runnable curr;
        for ( ; ; ) {
            // Polls every 100 ms while idle, so a newly added runnable may wait up to that long
            // before it starts.
            if (myRunnable.size() == 0) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException ignore) {
                }
            } else {
                // Oldest first, one at a time on this thread, so a long runnable delays all later
                // ones. A runnable must not throw, since an uncaught exception leaves the loop and
                // ends the thread.
                curr = (Runnable) myRunnable.remove(0);
                curr.run();
            }
        }
    }
    
    /**
     * adds a Runnable object to the thread     
     */
    public void addRunnable(Runnable runnable) {
        // Vector methods are synchronized, so any thread may add.
        myRunnable.add(runnable);
    }
}
