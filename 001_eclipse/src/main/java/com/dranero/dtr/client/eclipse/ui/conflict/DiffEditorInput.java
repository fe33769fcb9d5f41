/*
 * Builds an Eclipse compare editor input that diffs a local conflicting file (left) against the
 * first given remote version (right), optionally three-way against an ancestor version.
 * prepareInput copies VFS versions to temporary files through getStructure, wraps each in a
 * FileResourceNode and runs a Differencer whose nodes are MyDiffNode instances, caching the
 * resulting tree in myRoot. findContentViewer picks a DAVTextMergeViewer for text input and
 * attaches myDirtyListener, which routes DIRTY_STATE events through setDirtyState to the listeners
 * registered on this input. saveChanges first lets the superclass save, then walks the cached tree
 * and writes every dirty FileResourceNode back to its file.
 */
package com.dranero.dtr.client.eclipse.ui.conflict;

import com.dranero.dtr.client.lib.protocol.util.LogUtil;
import com.sap.tc.logging.Location;
import com.dranero.dtr.client.eclipse.BluebirdPlugin;
import com.dranero.dtr.client.eclipse.ui.util.ImageSingletone;
import com.dranero.dtr.client.lib.util.Logbook;
import com.dranero.dtr.client.lib.vfs.IVfsFile;
import com.dranero.dtr.client.lib.vfs.IVfsVersion;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.eclipse.compare.CompareConfiguration;
import org.eclipse.compare.CompareEditorInput;
import org.eclipse.compare.IContentChangeListener;
import org.eclipse.compare.IContentChangeNotifier;
import org.eclipse.compare.IPropertyChangeNotifier;
import org.eclipse.compare.ITypedElement;
import org.eclipse.compare.ResourceNode;
import org.eclipse.compare.structuremergeviewer.DiffNode;
import org.eclipse.compare.structuremergeviewer.DiffTreeViewer;
import org.eclipse.compare.structuremergeviewer.Differencer;
import org.eclipse.compare.structuremergeviewer.ICompareInput;
import org.eclipse.compare.structuremergeviewer.IDiffContainer;
import org.eclipse.compare.structuremergeviewer.IDiffElement;
import org.eclipse.compare.structuremergeviewer.IStructureComparator;
import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

/**
 * Compare editor input that shows a local conflicting file against a remote version.
 *
 */
public class DiffEditorInput extends CompareEditorInput
{
    /**
     * Logging location passed to LogUtil when the nested node classes and the content listener log
     * exceptions.
     */
    private static final Location LOCATION = Location
        .getLocation(DiffEditorInput.class);

    /** Holds all property change listeners */
    private List myListenerList = new ArrayList();

    /** File to be compared */
    private File                 myFile;

    /** Versions */
    private IVfsVersion[]        myVersions;

    /**
     * Version used as the diff ancestor; prepareInput runs a three-way diff only when this is
     * non-null.
     */
    private IVfsVersion          myAncestor;

    /**
     * Flag that indicates whether user is allowed to make changes or not.
     */
    private boolean              myEditable;

    /**
     * Stays null until the first DIRTY_STATE event, so the first event forwarded by setDirtyState
     * carries a null old value.
     */
    private Boolean              myDirty;

    /** Image created from file.gif once and shared by all instances. */
    private static final ImageSingletone FOLDER_IMAGE = new ImageSingletone("file.gif");

    private Image                myFolderImage = FOLDER_IMAGE.getImage();

    public static final String   ACCEPT_ENABLED_PROPERTY = "Accept enabled";

    /**
     * Created in the constructor and registered on each content viewer that is an
     * IPropertyChangeNotifier, turning its DIRTY_STATE events into setDirtyState calls.
     */
    private IPropertyChangeListener myDirtyListener;

    /**
     * Set only when the superclass creates a DiffTreeViewer; it stays null otherwise, which is why
     * every refresh through it is guarded.
     */
    private DiffTreeViewer myDiffViewer;
    
    /**
     * Tree from the first prepareInput call; later calls return it unchanged instead of creating
     * new temporary files.
     */
    private Object myRoot;
    
    /**
     * Last viewer handed out by findContentViewer; for text input it is reused while the old
     * viewer is still a DAVTextMergeViewer.
     */
    private Viewer myContentViewer;
    
    /** Flag to indicate if content already saved */
    private boolean fContentSaved = false;

    /**
     * Creates a new DiffEditorInput. To resources to be compared must be passed
     * here as well as a flag that indicates whether input is editable or not.
     */
    public DiffEditorInput(File file, IVfsVersion[] versions,
        IVfsVersion activeVersion, boolean writable)
    {
        super(new CompareConfiguration());
        // The single writable flag controls both sides, so either both panes are editable or
        // neither is.
        this.getCompareConfiguration().setLeftEditable(writable);
        this.getCompareConfiguration().setRightEditable(writable);
        // Stores FALSE under the compare plug-in's internal confirm-save property key.
        this.getCompareConfiguration().setProperty(
            "org.eclipse.compare.internal.CONFIRM_SAVE_PROPERTY",
            Boolean.FALSE);
        myFile = file;
        myAncestor = activeVersion;
        setTitle(myFile.getName());
        myVersions = versions;
        myEditable = writable;
        
        myDirtyListener = new IPropertyChangeListener() {
        
        public void propertyChange(PropertyChangeEvent e) {
            String propertyName = e.getProperty();
            // Only DIRTY_STATE events are forwarded; a non-Boolean new value is treated as not
            // dirty.
            if ("DIRTY_STATE".equals(propertyName)) {
                boolean changed = false; // be pessimistic
                Object newValue = e.getNewValue();
                if (newValue instanceof Boolean) {
                    changed = (Boolean)newValue;
                }
                setDirtyState(e.getSource(), changed);
            }
        }
    };
    }

    public File getLocalFile() {
        return myFile;
    }

    protected Object prepareInput(IProgressMonitor monitor)
        throws InvocationTargetException, InterruptedException
    {
    	if ( myRoot != null ) {
    		return myRoot;
    	}
        monitor.beginTask("Preparing resources for diff operation...", -1);

        // Labels are filled in only when no left label was preset; the right label reads
        // myVersions[0], so the versions array must not be empty.
        if (getCompareConfiguration().getLeftLabel(null) == null ||
                        getCompareConfiguration().getLeftLabel(null).length() == 0) {
            getCompareConfiguration()
                        .setLeftLabel("Conflicting Version (local)");
            getCompareConfiguration()
                        .setRightLabel("Active Version (remote) #" + String.valueOf(myVersions[0].getBranchSequenceNumber())); 
        }
        
        // Subclassed so that every node in the result tree is a MyDiffNode tied to this input,
        // which lets node changes mark the editor dirty.
        Differencer differencer = new Differencer()
        {
            protected Object visit(Object data, int resultKind, Object ancestor,
                Object left, Object right)
            {
                return new MyDiffNode( DiffEditorInput.this,
                    (IDiffContainer)data, resultKind, (ITypedElement)ancestor,
                    (ITypedElement)left, (ITypedElement)right);
            }
        };

        IVfsVersion v = myVersions[0];
        FileResourceNode fr = (FileResourceNode) getStructure(v, "right");
        IStructureComparator ancestor = null;
        // When the active version is the first version, the ancestor is built from the right
        // side's temporary file through the File branch instead of copying the same version a
        // second time.
        if ( v.equals(myAncestor)) {
        	ancestor = getStructure(fr.myFile, "ancestor");
        } else {
        	 ancestor =	getStructure(myAncestor, "ancestor");
        }
        // If myAncestor is null the ancestor structure is null as well and the diff runs two-way.
        myRoot = differencer.findDifferences(
                        myAncestor != null, // 3 way diff or not
                        monitor, // progress monitor
                        null, 
                        ancestor, // ancestor
                        getStructure(myFile, "left"), // conflicting file
                        fr); // active version
        monitor.done();
        return myRoot;
    }

    public Viewer createDiffViewer(Composite parent)
    {
        // Kept so MyDiffNode.fireChange and saveChanges can refresh the tree after edits.
        Viewer viewer = super.createDiffViewer(parent);
        if (viewer instanceof DiffTreeViewer)
        {
            myDiffViewer = (DiffTreeViewer) viewer;
        }
        return viewer;
    }

    public Viewer findContentViewer(Viewer oldViewer, ICompareInput input,
        Composite parent)
    {
        // The type is guessed from the left element; only "txt" gets the custom text merge viewer,
        // all other types use the superclass lookup.
        String type = ConflictUtility.guessType(input.getLeft());
        boolean text = "txt".equals(type);
        if (!text)
        {
            myContentViewer = super.findContentViewer(oldViewer, input, parent);
        } else if (myContentViewer == null
            || !(oldViewer instanceof DAVTextMergeViewer))
        {
            // A new text viewer is made when none exists yet or when the old viewer is of another
            // kind; otherwise the current one is returned again.
            final DAVTextMergeViewer textViewer = new DAVTextMergeViewer(parent,
                0, getCompareConfiguration());
            myContentViewer = textViewer;
            final Control c = myContentViewer.getControl();
            // Frees the text viewer's own resources once its control is disposed.
            c.addDisposeListener(new DisposeListener() {
                
                public void widgetDisposed(DisposeEvent e) {
                    textViewer.disposeResources();
                    
                }
            });
        }

	// The dirty listener is removed on dispose only if the current content viewer is a
	// DAVTextMergeViewer at that moment.
	if (myContentViewer instanceof IPropertyChangeNotifier) {
	    final IPropertyChangeNotifier dsp = (IPropertyChangeNotifier) myContentViewer;
	    dsp.addPropertyChangeListener(myDirtyListener);
	    myContentViewer.getControl().addDisposeListener(new DisposeListener() {
		public void widgetDisposed(DisposeEvent arg0) {
		    if (myContentViewer instanceof DAVTextMergeViewer) {
			dsp.removePropertyChangeListener(myDirtyListener);
		    }
		}
	    });
	}
	return myContentViewer;
    }

    
    public Viewer getCurrentContentViewer() {
	return myContentViewer;
    }
    
    /**
     * Records the new state, updates the editor's dirty flag and then notifies listeners with the
     * previous value, which may be null.
     */
    protected void setDirtyState(Object source, boolean newState) {
        Boolean oldState = myDirty;
        myDirty = new Boolean(newState);
        setDirty(newState);
        firePropertyChange(source, oldState, myDirty);
    }

    /**
     * Each listener in myListenerList gets a fresh DIRTY_STATE event carrying the viewer that
     * reported the change as its source.
     */
    protected void firePropertyChange(Object source, Boolean oldState,
        Boolean newState)
    {
        Iterator it = myListenerList.iterator();
        while (it.hasNext())
        {
            IPropertyChangeListener listener = (IPropertyChangeListener) it
                .next();
            listener.propertyChange(new PropertyChangeEvent(source,
                "DIRTY_STATE", oldState, newState));
        }
    }

    /**
     * Registering in both lists means a listener receives the superclass's own events and the
     * DIRTY_STATE events fired here.
     */
    public void addPropertyChangeListener(IPropertyChangeListener listener)
    {
        super.addPropertyChangeListener(listener);
        myListenerList.add(listener);
    }

    public void removePropertyChangeListener(IPropertyChangeListener listener)
    {
        super.removePropertyChangeListener(listener);
        myListenerList.remove(listener);
    }

    
    /**
     * VFS versions and files are copied to a temporary file tagged with the side name, an
     * IContainer becomes a plain ResourceNode, a File is used directly, and any other or null
     * input yields null.
     */
    private IStructureComparator getStructure(Object input, String side)
    {
        File f = null;
        if (input instanceof IVfsVersion)
        {
            f = ExternalAction.createTmpFile((IVfsVersion) input, side);
        } else if (input instanceof IVfsFile)
        {
            f = ExternalAction.createTmpFile((IVfsFile) input, side);
        } else if (input instanceof IContainer)
        {
            return new ResourceNode((IContainer) input);
        } else if (input instanceof File)
        {
            f = (File) input;
        }

        if (input == null || f == null) return null;

        FileResourceNode n = new FileResourceNode(f);
        // Any content change on the node is committed to disk at once; a failure is logged and not
        // rethrown.
        n.addContentChangeListener(new IContentChangeListener()
		{
		     public void contentChanged(IContentChangeNotifier source)
		     {
		     	if (source instanceof FileResourceNode)
		     	{
			        try {
				         ((FileResourceNode)source).commit(new NullProgressMonitor());
			        } catch (CoreException e) {
				         Logbook.getErrorChapter()
					         .println("File save operation failed for file "
									  + ((FileResourceNode)source).getResource().getName()+ ".");
				         LogUtil.logException(LOCATION, e);
			        }			     	
		    	}
		    }
        });
        return n;
    }
    
    /**
     * @see org.eclipse.compare.CompareEditorInput#saveChanges(org.eclipse.core.runtime.IProgressMonitor)
     */
    
    public void saveChanges(IProgressMonitor pm) throws CoreException {
        // The superclass save pushes viewer edits into the nodes through setContent, which marks
        // them dirty before the commit walk below writes them.
        super.saveChanges(pm);
        if ( myRoot instanceof DiffNode ) {       
            
        	// The refresh and clean state happen even if a commit throws, so the exception still
        	// propagates but the editor no longer shows as dirty.
        	try {
                commit(pm, (DiffNode)myRoot);
            } finally {
                if (myDiffViewer != null) {
                    myDiffViewer.refresh(); 
                }
                setDirty(false);
                fContentSaved = true;
            }
        }
    }
    
    /**
     * Returns whether the content has been saved.
     */
    public boolean isContentChanged() {
        // Becomes true after the first saveChanges with a DiffNode root and is never reset.
        return fContentSaved;
    }
    
    /**
     * Depth-first walk: clears the node's label marker, commits left and right elements, then
     * recurses into DiffNode children; ancestor elements are not committed.
     */
    private static void commit(IProgressMonitor pm, DiffNode node) throws CoreException {

        if ( node instanceof MyDiffNode ) {
            ((MyDiffNode) node).clearDirty();
        }
        
        ITypedElement left= node.getLeft();
        if (left instanceof FileResourceNode)
            ((FileResourceNode) left).commit(pm);
        
        ITypedElement right= node.getRight();
        if (right instanceof FileResourceNode)
            ((FileResourceNode) right).commit(pm);
            
        IDiffElement[] children= node.getChildren();
        if (children != null) {
            for (int i= 0; i < children.length; i++) {
                IDiffElement element= children[i];
                if (element instanceof DiffNode)
                    commit(pm, (DiffNode) element);
            }
        }
    }

    /**
     * Diff node whose label is shown in angle brackets while it is dirty.
     */
    
    static class MyDiffNode extends DiffNode {

        /**
         * Set by fireChange and cleared by commit; while true getName wraps the label in angle
         * brackets.
         */
        private boolean fDirty;
        private ITypedElement fLastId;
        /**
         * Name cached on the first getName call and reused afterwards.
         */
        private String fLastName;
        private final DiffEditorInput owner;

        public MyDiffNode(DiffEditorInput owner, IDiffContainer parent, int kind, ITypedElement ancestor, ITypedElement left, ITypedElement right) {
            super(parent, kind, ancestor, left, right);
            this.owner = owner;
            fDirty= false;
        }
        
        /**
         * An edit to this node marks the whole editor dirty and refreshes only this node's label
         * in the tree.
         */
        public void fireChange() {
            super.fireChange();
            owner.setDirty(true);
            fDirty= true;
            if ( owner.myDiffViewer != null )
                owner.myDiffViewer.refresh(this);
        }
        
        void clearDirty() {
            fDirty= false;
        }
        
        /**
         * For example, a node named "a.txt" shows as "<a.txt>" after an edit until the next save.
         */
        public String getName() {
            if (fLastName == null)
                fLastName= super.getName();;
            if (fDirty)
                return '<' + fLastName + '>';
            return fLastName;
        }
        
        /**
         * Falls back to the last non-null id when the superclass returns null.
         */
        public ITypedElement getId() {
            ITypedElement id = super.getId();
            if (id == null)
                return fLastId;
            // remember the last non-null id
            fLastId = id;
            return id;
        }
    };
    
    /**
     * Resource node over a plain file: it holds a workspace file handle, but content is read from
     * and written to the java.io.File directly.
     */
    static class FileResourceNode extends ResourceNode
    {
        public FileResourceNode(File file) {
            // The workspace handle is built from the file's absolute path; createStream reads from
            // myFile rather than through that handle.
            super(ResourcesPlugin.getWorkspace().getRoot().getFile(new Path(file.getAbsolutePath())));
            myFile = file;
        }

        /**
         * Logs and returns null when the file is missing, instead of throwing.
         */
        protected InputStream createStream() throws CoreException {
            try {
                return new FileInputStream(myFile);
            } catch (FileNotFoundException e) {
                Logbook.getErrorChapter().println("File " + myFile + " not found!");
                LogUtil.logException(LOCATION, e);
            }
            return null;
        }
        
        File myFile;
        /**
         * Marking the node dirty here is what makes a later commit write the bytes.
         */
        public void setContent(byte[] contents) {
			fDirty = true;
			super.setContent(contents);
		}
		
        private boolean	fDirty = false;

        /**
         * Writes only when dirty, copying the current content into a buffer and then into the
         * file, closing the stream in a finally block and refreshing the matching workspace
         * resource at depth one if BluebirdPlugin finds one.
         */
        public void commit(IProgressMonitor pm) throws CoreException
        {
            if (fDirty)
            {
            	try {

		            ByteArrayOutputStream os = new ByteArrayOutputStream();	            
					os.write(getContent());
		            FileOutputStream out = new FileOutputStream(myFile);
		            try {
		                os.writeTo(out);
		            } finally {
		                out.close();
		            }
		            
		            // refresh via helper method
		            IResource res = BluebirdPlugin.getResource(myFile);
		            if (res != null)
		            	res.refreshLocal(IResource.DEPTH_ONE, new NullProgressMonitor());
            	} catch (IOException e) {
            		// An IOException is wrapped in a CoreException with ERROR severity so callers
            		// see one exception type.
            		throw new CoreException(new Status(IStatus.ERROR, "com.dranero.dtr.client.eclipse", IStatus.ERROR, "IOException occured during saving changes to file.", e));
            	}
            }
        }
    }
}
