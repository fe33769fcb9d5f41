package com.dranero.dtr.client.lib.macro;

/**
 * Status of one requirement on a used folder, used as part of <code>IOperationStatus</code>.
 *
 * @see	 IStatus
 */
public interface
  IFolderItemStatus
{
  /**
   * Returns an error message for the folder item status.
   *
   * @return the message for the folder item status
   */
  String getMessage();

  /**
   * Returns a severity status code for the <code>IFolderItemStatus</code>. These
   * are predefined severity codes as defined in {@link IStatus}:
   * <ul>
   * <li> <code>OK</code>,
   * <li> <code>WARNING</code>,
   * <li> <code>INFO</code>,
   * <li> <code>CANCEL</code>
   * <li> <code>ERROR</code>
   * </ul>
   *
   * @return the severity status code for the <code>IFolderItemStatus</code>
   */
  int getSeverity();
}
