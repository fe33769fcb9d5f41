package com.dranero.dtr.client.eclipse.ui.conflict;

import com.dranero.dtr.client.lib.protocol.util.LogUtil;
import com.sap.tc.logging.Location;
import com.dranero.dtr.client.eclipse.BluebirdPlugin;
import com.dranero.dtr.client.eclipse.preference.DtrPreferenceManager;
import com.dranero.dtr.client.eclipse.util.RemoteFileVersionInputStream;
import com.dranero.dtr.client.lib.util.Logbook;
import com.dranero.dtr.client.lib.vfs.IVfsFile;
import com.dranero.dtr.client.lib.vfs.IVfsVersion;
import com.dranero.dtr.client.lib.vfs.VfsException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.StringTokenizer;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.core.runtime.Assert;
import org.eclipse.swt.widgets.Shell;

/**
 * Class for executing different external merge tools.
 *
 */

public class ExternalAction {

    /**
     * Shared logger for the error paths below; failures here are logged and reported as -1 or
     * null, not thrown.
     */
    private static final Location LOCATION = Location.getLocation(ExternalAction.class);
    private static String TMP_DIR = new StringBuffer().append(".dtr") // NOI18N
        .append(File.separatorChar).append("tmp") // NOI18N
        .toString(); 
    
    private Shell myShell;
    
    /** Creates a new instance for the given shell. */
    public ExternalAction(Shell shell) {
        
        // The shell is the parent of the error dialog in runExternalTool, so it must not be null.
        Assert.isNotNull(shell);
        myShell = shell;        
    }
    
    
    /**
     * Launches external merge program with passed parameters.
     * @param collision object for which the merge is run
     * @param baseVersion base version
     * @param activeVersion active (current) version
     * @param collidingVersion other version
     * @param mergedVersion resulting merged file 
     * @return returns exit status of merge program
     */
    public int executeMerge(Object collision, File baseVersion, File activeVersion, File collidingVersion, 
                             File mergedVersion, boolean wait) {
        // NumberFormatException from a non-digit after '%' is an IllegalArgumentException, so it
        // also ends up in the catch and yields -1.
        try {            
            DtrPreferenceManager manager = BluebirdPlugin.getDefault().getPreferenceManager();
            String mergeCMD = manager.getExternalMergeCommand(); // NOI18N
            // The configured template is returned unchanged, whatever the type and collision are.
            String encodedParam = ParameterHandler.getParametersModification(manager.getExternalMergeParametersType(),
                                                                            manager.getExternalMergeParameters(),
                                                                            collision);
            String mergeParam;
            // With no template configured, base, active and merged files are passed and the
            // colliding file is left out.
            if (encodedParam != null && !encodedParam.equals(""))
                mergeParam = decodeParameters(encodedParam, baseVersion, activeVersion, collidingVersion, mergedVersion);
            else
                mergeParam = decodeParameters("%1 %2 %4", baseVersion, activeVersion, collidingVersion, mergedVersion); // default
                        
            return runExternalTool(mergeCMD, mergeParam, wait);
        } catch (IllegalArgumentException e) {
            Logbook.getErrorChapter().println("Error during decoding parameters: "+e.getMessage());
            LogUtil.logException(LOCATION,e); 
            return -1;
        }
    }

    /**
     * Launches external diff program for passed files.
     * @param left left file
     * @param right right file
     * @return returns exit status of diff pragram
     */
    public int executeDiff(File left, File right, boolean wait) {
        // Diff always uses the fixed template, so only the command comes from the preferences.
        try {            
            DtrPreferenceManager manager = BluebirdPlugin.getDefault().getPreferenceManager();
            String diffCMD = manager.getExternalDiffCommand();
            // For left /a and right /b this gives "/a" "/b", each path wrapped in double quotes.
            String diffParam = decodeParameters("%1 %2", left, right, null, null); // NOI18N
                        
            return runExternalTool(diffCMD, diffParam, wait);
        } catch (IllegalArgumentException e) {
            Logbook.getErrorChapter().println("Error during decoding parameters: "+e.getMessage());
            LogUtil.logException(LOCATION,e); 
            return -1;
        }
    }
    
    /**
     * Decodes given string with parameters and corresponding files.<br>
     * It sets proper file names at given %'th place in the given string.<br>
     * @param paramEncoded encoded parameters with place holders
     * @param param1 file for setting at %1 place in paramEncoded 
     * @param param2 file for setting at %2 place in paramEncoded 
     * @param param3 file for setting at %3 place in paramEncoded 
     * @param param4 file for setting at %4 place in paramEncoded 
     * @return String with resolved parameters
     */
    protected String decodeParameters(String paramEncoded, 
                                      File param1, File param2, File param3, File param4) throws IllegalArgumentException {
        
        // Placeholders are %1 to %4, one digit each, standing for param1 to param4; %1 %2 with
        // files /a and /b becomes "/a" "/b".
        int paramIndex;
        StringBuffer out = new StringBuffer();
        
        // Each pass replaces the first remaining '%' pair and rescans the rebuilt string from the
        // start until no '%' is left.
        for (paramIndex = paramEncoded.indexOf('%'); paramIndex >= 0; 
             paramIndex = paramEncoded.indexOf('%')) {
            
            // The buffer is rebuilt from scratch each pass because paramEncoded itself is replaced
            // by the result.
            out.setLength(0); // clear the buffer
            
            out.append(paramEncoded.substring(0, paramIndex));
            out.append("\""); 
            // A '%' as the last character is rejected with an IllegalArgumentException, which the
            // callers catch.
            if (paramIndex + 1 >= paramEncoded.length()) throw new IllegalArgumentException("Parameter string ends with %"); // NOI18N
            int par = Integer.parseInt(new String(new char[] { paramEncoded.charAt(paramIndex + 1) }));
            switch (par) {
                case 1:
                    // A placeholder whose file is null is an error, so unused slots may be null
                    // only if the template never names them.
                    if (param1 == null) throw new IllegalArgumentException("Parameter %1 is null"); // NOI18N
                    out.append(param1.toString());
                    break;
                case 2:
                    if (param2 == null) throw new IllegalArgumentException("Parameter %2 is null"); // NOI18N
                    out.append(param2.toString());
                    break;
                case 3:
                    if (param3 == null) throw new IllegalArgumentException("Parameter %3 is null"); // NOI18N
                    out.append(param3.toString());
                    break;
                case 4:
                    if (param4 == null) throw new IllegalArgumentException("Parameter %4 is null"); // NOI18N
                    out.append(param4.toString());
                    break;
            }
            out.append("\""); 
            out.append(paramEncoded.substring(paramIndex + 2, paramEncoded.length()));
            paramEncoded = out.toString();
        }

        // A template with no '%' returns an empty string, which runExternalTool then rejects with
        // the error dialog.
        return out.toString();
    }

    /**
     * Creates a new temorary file in system temporary folder
     * and transfers content of version specified by version param to it.
     * File is deleted when app exits.
     * @param ver version to create temporary copy
     */
    public static File createTmpFile(IVfsVersion ver, String prefix) {
        
        File tempFile;
        try {
            // The display name becomes the suffix, so the copy keeps the version's file name and
            // extension. The prefix plus the leading "_" must reach three characters, or
            // createTempFile throws IllegalArgumentException, which is not caught here.
            tempFile = File.createTempFile("_"+prefix, ver.getDisplayName());
            tempFile.deleteOnExit(); //  delete when app exits
            InputStream is = RemoteFileVersionInputStream.getInputStream(ver);
            // createFile logs its own errors and never throws; it deletes the file when the copy
            // fails, so a missing file means the content could not be copied.
            createFile(is, tempFile);
            if (!tempFile.exists()) return null;
            return tempFile;
        } catch (IOException ex) {
            Logbook.getErrorChapter().println("Creating local file failed: "+ex.getMessage()); // NOI18N
            LogUtil.logException(LOCATION,ex); 
            return null;
        } 
    }
 
    /**
     * Creates a new temorary file in system temporary folder
     * and transfers content of file specified by file param to it.
     * File is deleted when app exits.
     * @param file VfsFile to create temporary copy
     */
    public static File createTmpFile(IVfsFile file, String prefix) {
        
        File tempFile;
        try {
            tempFile = File.createTempFile("_"+prefix, file.getName());
            tempFile.deleteOnExit(); //  delete when app exits
            // A VfsException from fetching content is logged and turned into null, like an
            // IOException.
            InputStream is = file.getContent();
            createFile(is, tempFile);
            if (!tempFile.exists()) return null;
            return tempFile;
        } catch (VfsException e) {
            LogUtil.logCaughtException(LOCATION, e); 
            return null;
        } catch (IOException ex) {
            Logbook.getErrorChapter().println("Creating local file failed: "+ex.getMessage()); // NOI18N
            LogUtil.logException(LOCATION,ex); 
            return null;
        }
    }

    /**
     * Reads from inputStream param and writes to file param.
     * Input stream is closed after reading from it, so you 
     * don't have to close it.
     * @param inputStream input stream for reading.
     * @param file file to write read data into
     */
    private static void createFile(InputStream inputStream, File file) {
               
        
        FileOutputStream fileOutputStream = null;
        boolean complete = false;
        try {
            fileOutputStream = new FileOutputStream(file);
            // Copies in 4 KB chunks until read returns -1.
            int size = 1024 * 4;
            byte[] buf;
            int n;
            buf = new byte[size];
            while ((n = inputStream.read(buf)) >= 0) {
                fileOutputStream.write(buf, 0, n);
            }
            fileOutputStream.close();
            complete = true;
        } catch (FileNotFoundException e) {
            Logbook.getErrorChapter().println("File " + file.toString() + 
                                               " does not exist."); // NOI18N
            LogUtil.logException(LOCATION,e); 
        } catch (IOException ex) {
            Logbook.getErrorChapter().println("IO excepion: "+ex.getMessage()); // NOI18N
            LogUtil.logException(LOCATION,ex); 
        } finally { 
            try {
                try {
                    if (inputStream != null) {
                        inputStream.close();
                    }
                } finally {
                    if (fileOutputStream != null) {
                        fileOutputStream.close(); 
                    }
                }
            } catch (IOException ex) {
                Logbook.getErrorChapter().println("IO excepion: "+ex.getMessage()); // NOI18N
                LogUtil.logException(LOCATION,ex); 
            }
            if (!complete) {
                file.delete();
            }
        }
    }

    /**
     * Refreshes resource in the workspace, that equals to file passed as parameter.
     */
    protected void refreshResource(File file) {
        IWorkspace workspace = ResourcesPlugin.getWorkspace();
        IWorkspaceRoot root = workspace.getRoot();

        Path path = new Path(file.getAbsolutePath());
        try {
            IFile res = root.getFileForLocation(path);
            // Errors are only logged; the caller is not told whether the refresh happened.
            if (res != null) res.refreshLocal(IResource.DEPTH_INFINITE, new NullProgressMonitor());
        } catch (CoreException e) {
            Logbook.getErrorChapter().println(e.getMessage());
            LogUtil.logException(LOCATION,e); 
        }
    }

    protected Shell getShell() {
        return myShell;
    }

    /**
     * Splits the command on whitespace and the parameters on whitespace outside double quotes.
     */
    private static String[] splitCommandLine(String cmd, String param) {
        ArrayList args = new ArrayList();
        StringTokenizer st = new StringTokenizer(cmd);
        while (st.hasMoreTokens()) args.add(st.nextToken());
        StringBuffer arg = new StringBuffer();
        boolean quoted = false;
        boolean inArg = false;
        for (int i = 0; i < param.length(); i++) {
            char c = param.charAt(i);
            if (c == '"') {
                quoted = !quoted;
                inArg = true;
            } else if (!quoted && Character.isWhitespace(c)) {
                if (inArg) {
                    args.add(arg.toString());
                    arg.setLength(0);
                    inArg = false;
                }
            } else {
                arg.append(c);
                inArg = true;
            }
        }
        if (inArg) args.add(arg.toString());
        return (String[]) args.toArray(new String[args.size()]);
    }
    
    /**
     * Runs external tool.
     * @param cmd command of the tool being executed.
     * @param param parameters that are passed to the tool.
     * @return exit status of executed tool.
     */
    protected int runExternalTool(String cmd, String param, boolean wait) {
        // An empty command or empty argument string is reported to the user in a dialog and
        // returns -1 without starting a process.
        if (cmd.equals("") || param.equals("")) {
            MessageDialog errorDialog = new MessageDialog(getShell(), "External Diff/Merge command/parameters not specified.", 
                null, "Specify Diff/Merge command/parameters in preference page.\nYou can find it via: "+ 
                "Window -> Preferences -> Team -> DTR Preferences", MessageDialog.ERROR, new String[] { "OK" }, 0);
            errorDialog.create();
            errorDialog.open();
            return -1;
        }   
                
        try {
            Process process = Runtime.getRuntime().exec(splitCommandLine(cmd, param));
            
            // Both output streams are drained on their own threads so the tool cannot block once a
            // pipe buffer fills, which would also stall waitFor.
            InputStreamConsumer error = new InputStreamConsumer(process.getErrorStream());
            InputStreamConsumer stdout = new InputStreamConsumer(process.getInputStream());
            error.runConsumer();
            stdout.runConsumer();
            
            // Without waiting, 0 only means the process started, not that the tool finished or
            // succeeded.
            if (wait) {
                try {                    
                    return process.waitFor();
                } catch (InterruptedException e) {
                    Logbook.getErrorChapter().println("Problem occurred during external merge command: "+e.getMessage());
                    LogUtil.logException(LOCATION,e);
                    return -1;
                }
            } else {
                return 0;
            }
        } catch (IOException e) {
            Logbook.getErrorChapter().println("Problem occurred during external merge command: "+e.getMessage());
            LogUtil.logException(LOCATION,e);
            return -1;
        }
    }

    /**
     * Drains a stream (output or error) of an executed external command.
     */
    class InputStreamConsumer {
         
        /**
         * The stream is read to its end and the content is discarded.
         */
        InputStream fInputStream;
        
        InputStreamConsumer(InputStream stream) {
            fInputStream = stream;
        }
         
        public void runConsumer() {            
            if (fInputStream == null)
                return;
            // create and start consumer thread
            Thread consumerThread = new Thread() {
                
                // Read errors end the thread silently; nothing waits for it.
                public void run() {
                    try {                        
                        while ((fInputStream.read()) != -1);
                    } catch (IOException e) {
                    }
                }
            };
            consumerThread.start();
        }
    }    
}
