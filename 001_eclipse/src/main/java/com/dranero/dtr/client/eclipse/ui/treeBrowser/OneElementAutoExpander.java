package com.dranero.dtr.client.eclipse.ui.treeBrowser;

import org.eclipse.jface.viewers.AbstractTreeViewer;
import org.eclipse.jface.viewers.ContentViewer;
import org.eclipse.jface.viewers.IContentProvider;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.ITreeViewerListener;
import org.eclipse.jface.viewers.TreeExpansionEvent;
import org.eclipse.jface.viewers.TreeViewer;

/**
 * When a node is expanded, further expands the chain of nodes below it as
 * long as each node has exactly one child that itself has children.
 * 
 * In short - makes navigating down to resources that are in directories by
 * themselves much more convenient.
 */
public class OneElementAutoExpander implements ITreeViewerListener {

  private TreeViewer _treeViewer;

  public OneElementAutoExpander(TreeViewer treeViewer) {
    _treeViewer = treeViewer;
  }

  public void treeCollapsed(TreeExpansionEvent event) {}

  /**
   * This does nothing unless the viewer's content provider is an ITreeContentProvider.
   */
  public void treeExpanded(TreeExpansionEvent event) {
    ITreeContentProvider provider = getTreeContentProvider();
    if (provider != null) {

      final Object startingNode = event.getElement();
      if (provider.hasChildren(startingNode)) {

        // find lowest point we should expand to
        final Object toExpandTo = findLowestPoint(startingNode);

        // if lowest point is same as just expanded we have done
        // everything
        if (toExpandTo == startingNode) {
          // Nothing below the node qualifies, so no further expansion is needed.
          return;
        }

        // Expand asynchronously on the display thread
        _treeViewer.getControl().getDisplay().asyncExec(new Runnable() {

          // This runs later on the display thread, after the current expansion event has been
          // handled.
          public void run() {

            // Expand to the lowest point we found
            _treeViewer.expandToLevel(toExpandTo, 1);

            // Ensure the originally expanded node is visible
            _treeViewer.reveal(startingNode);
          }
        });
      }
    }
  }

  private Object findLowestPoint(Object startingNode) {
    ITreeContentProvider provider = getTreeContentProvider();
    if (provider != null) {
      if (provider.hasChildren(startingNode)) {

        // traverse downwards by repeatedly taking '[0]' as next starting
        // node until one element does not have exactly one child with
        // children, and return that element as lowest point found
        while (true) {

          // The loop ends at the first node with zero or several children, or whose only child is
          // a leaf. For example, with a→b→c and c having two children, c is returned.
          Object[] children = provider.getChildren(startingNode);

          if (children.length == 1 && provider.hasChildren(children[0])) {
            startingNode = children[0];
          } else {
            // if we get here, return this node as the lowest point
            return startingNode;
          }
        }
      } else {
        return startingNode;
      }
    }
    return startingNode;
  }

  private ITreeContentProvider getTreeContentProvider() {
    IContentProvider contentProvider = _treeViewer.getContentProvider();
    if (contentProvider instanceof ITreeContentProvider) {
      return (ITreeContentProvider)contentProvider;
    }
    return null;
  }
}
