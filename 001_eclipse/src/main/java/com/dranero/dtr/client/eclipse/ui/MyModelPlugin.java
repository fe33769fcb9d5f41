package com.dranero.dtr.client.eclipse.ui;

/**
 * Shared access point to the model that the command output view resolves its lines against.
 */
class MyModelPlugin {

  private static final MyModelPlugin m_default = new MyModelPlugin();

  private final MyModel m_model = new MyModel();

  static MyModelPlugin getDefault() {
    return m_default;
  }

  MyModel getModel() {
    return m_model;
  }
}
