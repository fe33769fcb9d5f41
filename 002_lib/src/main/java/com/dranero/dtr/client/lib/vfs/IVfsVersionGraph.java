package com.dranero.dtr.client.lib.vfs;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Graph of version source and change history, organized in lines of descent.
 */
public interface IVfsVersionGraph
{

  /**
   * Iteration interface for the elements of the graph.
   */
  public interface IVfsVersionElement
  {
    /**
     * Get the version referenced by the element.
     */
    public IVfsVersion getVersion();

    /**
     * Get the versions that depend on this one.
     */
    public ArrayList getSuccessors();

    /**
     * Get the predecesssors of the version.
     */
    public ArrayList getPredecessors();

    /**
     * Returns an {@link ArrayList} of {@link IVfsVersionElement}s which successors are on the same {@link IVfsLineOfDescent}
     */
    public ArrayList getLineSuccessors();

    /**
     * Get the UI representation for the version element. This is to determine objects that are related (e.g. SWING tree nodes).
     * Implementing classes can use this to determine the UI representation for a given version element.
     */
    public Object getUIElement();

    /**
     * Set the UI representation of the version element.
     */
    public void setUIElement( Object m_uiElement );

    /**
     * Set the vertical position of the element within the vertical space of the versions in the graph.
     */
    public void setDisplacement( int position );

    /**
     * Set the position of this item in the horizontal direction.
     */
    public void setLevel( int level );

  }

  /**
   * Interface for iteration through the levels of a line of descent
   */
  public interface IVfsLevelIterator
  {
    /**
     * Returns the next level
     */
    public IVfsVersionElement[] nextLevel();

    /**
     * Returns true, if the iterator has elements
     */
    public boolean hasNextLevel();

    /**
     * Returns the number of the current level 
     */
    public int getCurrentLevel();
  }

  /**
   * This class represents the source and target versions, the line of descent and the level number of a branch point.<br>
   * Branch point means, that the given version have more then one successor versions, which will be shown in different
   * lines of descents
   */
  public interface IVfsBranchPoint
  {
    /**
     * Returns the source version of the branch
     */
    public IVfsVersion getSourceVersion();

    /**
     * Returns the level number of the version graph where the source version is located.
     */
    public int getSourceLevel();

    /**
     * Returns the target versions of the branch.
     */
    public IVfsVersion[] getTargetVersions();

    /**
     * Returns the line of descent wherein the target version of the branch is located.
     */
    public IVfsLineOfDescent getTargetLineOfDescent();
  }

  /**
   * Callback for walking the links of a line of descent; it is handed to
   * IVfsLineOfDescent.applyVisitor.
   */
  public interface IVfsLinkVisitor
  {
    /**
     * Receives one link at a time. Both components are typed as Object, so the visitor must cast
     * them to whatever the implementation passes in; relation carries the type, date and activity
     * of the link.
     */
    public void oneMoreLink( Object sourceComponent, Object targetComponent, IVfsVersionRelation relation );
  }

  /**
   * One line of descent within the graph. Each line has at most one parent through getParentLine.
   * Its start level and start displacement place its root in the same level and displacement
   * layout that elements receive through setLevel and setDisplacement.
   */
  public interface IVfsLineOfDescent
  {
    /**
     * Returns the level number of the line of descent where the start or the branch point of the line of descent is located 
     */
    public int getStartLevel();

    /**
     * Returns the displacement of the root element of the line of descent 
     */
    public int getStartDisplacement();

    /**
     * Returns the sum of the contained displacements 
     */
    public int getContainedDisplacements();

    /**
     * Sets the sum of the contained displacement
     */
    public void setContainedDisplacements( int containedDisplacements );

    /**
     * Returns parent line of descent of the line of descent 
     */
    public IVfsLineOfDescent getParentLine();

    /**
     * Returns the workspace name that builds the line of descent 
     */
    public String getWorkspaceName();

    /**
     * Returns all root elements of the line of descent 
     */
    public IVfsVersionElement[] getRootElements();

    /**
     * Returns the branch points of the line of descent 
     */
    public IVfsBranchPoint[] getBranchPoints();

    /**
     * Returns a level iterator for the line of descent 
     */
    public IVfsLevelIterator getLevelIterator();

    /**
     * Hands the links of this line to the given visitor through oneMoreLink.
     */
    public void applyVisitor( IVfsLinkVisitor vfsLinkVisitor );

  }

  /**
   * Get the root line of descent for the graph.
   */
  public IVfsLineOfDescent getRootLine();

  /**
   * Get the line of descent that is impacted by the workspace. If the workspace has no descent line <code>null</code> will
   * be returned
   */
  public IVfsLineOfDescent getDescentLine( String p_workspaceName );

  /**
   * Get the map of all descent lines
   */
  public HashMap getDescentLines();

}
