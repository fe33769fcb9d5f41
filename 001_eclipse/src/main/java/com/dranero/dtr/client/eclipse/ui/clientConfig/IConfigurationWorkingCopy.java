/*
 * Contract for an editable copy of a configuration item, with a dirty flag, apply and revert.
 */
package com.dranero.dtr.client.eclipse.ui.clientConfig;

interface IConfigurationWorkingCopy {
  Object getOriginal();

  String getId();

  boolean isDirty();

  IConfigurationWorkingCopy applyChanges() throws ConfigurationEditorException;

  void revertChanges();
}
