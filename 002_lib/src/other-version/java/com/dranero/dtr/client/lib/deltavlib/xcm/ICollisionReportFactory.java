package com.dranero.dtr.client.lib.deltavlib.xcm;

/**
 * Creates a new ICollisionReport and returns a new ICollisionQuery to query collisions.
 *
 * Use {@link #createReport(int, String) } to retrieve a new ICollisionReport instance and {@link #createQuery() } to retrieve a
 * ICollisionQuery to query the collision set.
 *
 */
public interface ICollisionReportFactory {

    /**
     * Generate an instance of an collision report for querying a repository for collision information.
     *
     * @param aPropagationMode is used to specify the layer to query for a workspace see {@link IRepositoryLayerQuery#OBJECTS_DIRECTLY_IN_AREA_ONLY} <br/>
     * @param aWorkspacePath must contain the path of the workspace of interest, if the object should be applied
     *                once per workspace. If the object should be applied to the current workspace, this
     *                value can be <em>null</em>.
     * @return the collision report with the defined values.
     * @see IRepositoryLayerQuery
     */
    public ICollisionReport createReport(
            int aPropagationMode,
            java.lang.String aWorkspacePath);

    /**
     * @return a new collision query.
     */
    public ICollisionQuery createQuery();
}
