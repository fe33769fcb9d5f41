package com.dranero.dtr.client.lib.propagation.clientapi;

import com.dranero.dtr.client.lib.deltavlib.xcm.EIntegrateOption;

/**
 * A propagation item that can be exported and integrated into a repository.
 */
public interface IPropagatable {

	/**
	 * Normal export.
	 */
	public static final int EXPORT_MODE_NORMAL = 1;

	/**
	 * Includes the history of the resources versioned by <i>DTR</i>.
	 */
	public static final int EXPORT_MODE_INCLDING_HISTORY = 2;

	/** Includes snapshot and qualifier information. */
	public static final int EXPORT_MODE_INCLUDING_SNAPSHOTS = 4;

	/** Relocates the development line. */
	public static final int EXPORT_MODE_RELOCATE_DEVLINE = 8;

	/** Relocate the development line and include snapshots*/
	public static final int EXPORT_MODE_RELOCATE_DEVLINE_INCLUDING_SNAPSHOTS = EXPORT_MODE_RELOCATE_DEVLINE | EXPORT_MODE_INCLUDING_SNAPSHOTS;

	/**
	 * Returns the id of this propagation item.
	 * 
	 * @return propagatable ID
	 */
	public String getId();

	/**
	 * Exports the current work on the development line (as defined by
	 * {@link IPropagationSource}) on which this
	 * {@link IPropagatable} has been created.
	 * 
	 * @param exportMode The export mode constants
	 *           to be applied.
	 * @return the export result
	 * @throws PropagationException In case of errors
	 * @see #EXPORT_MODE_NORMAL
	 * @see #EXPORT_MODE_INCLDING_HISTORY
	 * @see #EXPORT_MODE_RELOCATE_DEVLINE
	 * @see #export()
	 */
	public IExportable export(int exportMode) throws PropagationException;

	/**
	 * Exports the current work on the development line (as defined by
	 * {@link IPropagationSource}) on which this
	 * {@link IPropagatable} has been created.
	 * 
	 * @return Export result
	 * @throws PropagationException In case of errors
	 * @see #export(int)
	 */
	public IExportable export() throws PropagationException;

	/**
	 * Exports the current work to be used as initial content on a newly created
	 * development line.
	 * 
	 * @param devLinePath The path of the development line to which the results of
	 *           the export will be imported.
	 * @param exportMode The export mode constants
	 *           to be applied to the resulting export stream.
	 * @return The result export.
	 * @throws PropagationException
	 * @see #export(int)
	 */
	public IExportable exportForRelocation(String devLinePath, int exportMode) throws PropagationException;

	/**
	 * Integrates the current work on the development line (as defined by
	 * {@link IPropagationSource}) on which this
	 * {@link IPropagatable} has been created.
	 * 
	 * @param target The target on which the current work should be integrated to.
	 * @param option Specifies the way colliding modifications should be handled.
	 * @return the integration data
	 * @throws PropagationException In case of errors
	 */
	public IIntegration integrate(IPropagationTarget target, EIntegrateOption option)
			throws PropagationException;

	/**
	 * Gets the request id of the currently running
	 * integrate-or-export-thread-operation. This Id can be used for
	 * {@link IPropagator#closeWorkspace(String, String)} and
	 * {@link IPropagator#reopenWorkspace(String, boolean, String)}.
	 * 
	 * @return propagation request id
	 * @throws PropagationException
	 */
	public String getPropagationRequestId() throws PropagationException;

	/**
	 * Sets the request id of the currently running
	 * integrate-or-export-thread-operation.
	 * 
	 * @param requestId The new ID for this request.
	 * @throws PropagationException
	 */
	public void setPropagationRequestId(String requestId) throws PropagationException;
}
