/*
 * Provides a compare editor input that shows one local file against several repository versions at
 * once. The constructor wraps each version that is not open in its own single-version
 * DiffEditorInput. prepareInput runs each wrapped input and collects the results under one root
 * DiffNode, renaming each node to its input's title. DTRDiffTreeViewer lists those nodes, and
 * findContentViewer shows the chosen one, reusing a text merge viewer for text content. Right
 * after the UI is built, createContents opens the selected item so that a comparison appears
 * immediately.
 */
package com.dranero.dtr.client.eclipse.ui.actions.compare;

import com.dranero.dtr.client.eclipse.ui.conflict.ConflictUtility;
import com.dranero.dtr.client.eclipse.ui.conflict.DAVTextMergeViewer;
import com.dranero.dtr.client.eclipse.ui.conflict.DiffEditorInput;
import com.dranero.dtr.client.lib.vfs.IVfsVersion;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;

import org.eclipse.compare.CompareConfiguration;
import org.eclipse.compare.CompareEditorInput;
import org.eclipse.compare.ITypedElement;
import org.eclipse.compare.structuremergeviewer.DiffNode;
import org.eclipse.compare.structuremergeviewer.DiffTreeViewer;
import org.eclipse.compare.structuremergeviewer.ICompareInput;
import org.eclipse.compare.structuremergeviewer.IDiffContainer;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;

public class DiffEditorVersionsInput extends CompareEditorInput
{

    /**
     * Holds one input per non-open version, in the same order as the versions array given to the
     * constructor.
     */
    private DiffEditorInput[] myInputs;

    public DiffEditorVersionsInput(File leftFile, IVfsVersion[] fileVersions, IVfsVersion ancestor, boolean ancestorWriteable, String[] customTitles)
    {
        super(new CompareConfiguration());
        // The right side, which always shows a repository version, is read-only for every entry.
        getCompareConfiguration().setRightEditable(false);
        ArrayList inputs = new ArrayList();
        // Open versions are skipped. For example, with three versions where the middle one is
        // open, two inputs are built. customTitles is indexed by position in fileVersions, so a
        // skipped version's title goes unused, and a null array or null entry falls back to
        // "Version " plus the location in the graph.
        for (int i = 0; i < fileVersions.length; i++) {
            if (fileVersions[i].isOpen()) {
              continue;
            }

            DiffEditorInput input = new DiffEditorInput(leftFile, new IVfsVersion[]{fileVersions[i]}, ancestor, ancestorWriteable);
            if (customTitles != null && customTitles[i] != null) {
               input.setTitle(customTitles[i]);
            } else {
               input.setTitle("Version "+fileVersions[i].getLocationInGraph());
            }
            inputs.add(input);
        }

        // When every version is skipped, the array is empty and prepareInput returns a root node
        // without children.
        myInputs = new DiffEditorInput[inputs.size()];
        myInputs = (DiffEditorInput[]) inputs.toArray(myInputs);


    }

    @Override
    public Viewer createDiffViewer(Composite parent) {
       // Setting the sorter to null keeps the nodes in the order prepareInput added them, which is
       // the order of the versions array.
       fDiffViewer = new DTRDiffTreeViewer(parent, getCompareConfiguration());
       fDiffViewer.setSorter(null);
       return fDiffViewer;
    }

    /**
     * The call has no effect before createDiffViewer has created the viewer.
     */
    public void setCustomTitle(String string) {
       if (fDiffViewer != null) {
           fDiffViewer.setTitle(string);
       }
    }

    @Override
    public Control createContents(Composite parent) {
       // The superclass builds the pane that calls createDiffViewer, so fDiffViewer is set by the
       // time the selected item is opened on the next line.
       Control out = super.createContents(parent);
       fDiffViewer.openSelectedItem();
       return out;
    }

    /**
     * This method needs fDiffViewer, so it may be called only after createDiffViewer has run.
     */
    public void tmpOpen() {
       fDiffViewer.openSelectedItem();
    }

    @Override
    protected Object prepareInput(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException
    {
        // The root is created with kind 0, which is DiffNode's no-change kind, and acts only as a
        // container for the per-version nodes.
        DiffNode diffRoot = new DiffNode(0);
        for (int i=0; i<myInputs.length; ++i) {
            // Every wrapped input runs with the same monitor, and an input whose compare result is
            // null adds no node.
            myInputs[i].run(monitor);
            if (myInputs[i].getCompareResult() != null) {
                DiffNode diffNode = (DiffNode) myInputs[i].getCompareResult();
                // The node is copied into MyDiffNode so that it can carry the input's title as its
                // name while keeping the original's parent, kind, ancestor, left and right.
                MyDiffNode newDiffNode = new MyDiffNode(diffNode.getParent(), diffNode.getKind(),
                                    diffNode.getAncestor(), diffNode.getLeft(), diffNode.getRight());
                newDiffNode.setName(myInputs[i].getTitle());
                diffRoot.add(newDiffNode);
            }
        }
        return diffRoot;
    }

    @Override
    public Viewer findContentViewer(Viewer oldViewer, ICompareInput input, Composite parent) {
        // The right label is taken from the selected node's name, which is the version title set
        // in the constructor.
        getCompareConfiguration().setRightLabel(input.getName());

        // Only content that guessType reports as "txt" gets the DAV text viewer, and all other
        // content falls back to the superclass's viewer choice.
        String type = ConflictUtility.guessType(input.getLeft());
        boolean isText = "txt".equals(type);

        if (!isText)
        {
            myContentViewer = super.findContentViewer(oldViewer, input, parent);
        }
        else
        {
            // An existing text viewer is reused only when the old viewer is a DAVTextMergeViewer.
            // Otherwise a new one is built, with a dispose listener that frees its resources when
            // its control is disposed.
            if (myContentViewer == null || (!(oldViewer instanceof DAVTextMergeViewer)))
            {
                final DAVTextMergeViewer textViewer = new DAVTextMergeViewer(parent, SWT.NULL,
                    getCompareConfiguration());
                myContentViewer = textViewer;
                Control c = textViewer.getControl();
                c.addDisposeListener(new DisposeListener()
                {
                    public void widgetDisposed(DisposeEvent e)
                    {
                        textViewer.disposeResources();
                    }
                  });
            }
          }
          return myContentViewer;

    }
    /**
     * Keeps the viewer last returned by findContentViewer so that a text viewer can be reused
     * across selections.
     */
    private Viewer myContentViewer = null;
    private DTRDiffTreeViewer fDiffViewer;

    /**
     * Overrides the displayed name with the version title, and falls back to the superclass's name
     * while no name is set.
     */
    static class MyDiffNode extends DiffNode {

        private String myName;

        public MyDiffNode(IDiffContainer parent, int description,
                ITypedElement ancestor, ITypedElement left, ITypedElement right)
        {
            super(parent, description, ancestor, left, right);
            myName = null;
        }

        public void setName(String name) {
           myName = name;
        }

        @Override
        public String getName() {
           return myName == null ? super.getName() : myName;

        }
    }



   /**
    * Shows the per-version nodes under a title that defaults to "Compare Local File with:" until
    * setTitle supplies another one.
    */
   static class DTRDiffTreeViewer extends DiffTreeViewer {
       private String fCustomTitle;

       public DTRDiffTreeViewer(Composite parent, CompareConfiguration configuration) {
          super(parent, configuration);
       }

       @Override
       public String getTitle() {
          if (fCustomTitle == null) {
              return "Compare Local File with:";
          } else {
              return fCustomTitle;
          }
       }

       public void setTitle(String customTitle) {
          fCustomTitle = customTitle;
       }

       /**
        * Acts as if the current selection were double-clicked and opened, by an event without an item.
        */
       public void openSelectedItem() {
          Event event = new Event();
          event.widget = getControl();
          this.handleDoubleSelect(new SelectionEvent(event));
          this.handleOpen(new SelectionEvent(event));
       }

   }
}
