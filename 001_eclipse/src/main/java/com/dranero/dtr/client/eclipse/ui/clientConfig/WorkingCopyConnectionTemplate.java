/*
 * Working copy of a connection template. Its id is the pending server_url from m_changes when one
 * exists, and otherwise the template's own URL. rememberLastValue records nothing, and
 * applyChanges and getUser both return null.
 */
package com.dranero.dtr.client.eclipse.ui.clientConfig;

import com.dranero.dtr.client.lib.protocol.IConnectionTemplate;

class WorkingCopyConnectionTemplate
  extends AbstractWorkingCopyConnectionTemplate {

  private IConnectionTemplate m_connectionTemplate;
  
  
  //
  // constructors
  //
  
  protected WorkingCopyConnectionTemplate (IConnectionTemplate connectionTemplate) {
    super();
    m_connectionTemplate = connectionTemplate;
  }
  
  
  //
  // AbstractWorkingCopyObject's methods
  //
  
  public Object getOriginal () {
    return m_connectionTemplate;
  }

  protected void rememberLastValue (String propertyKey) {
  }
  
  //
  // AbstractWorkingCopyConnectionTemplate's methods
  //
  
  public String getId () {
    // A pending edit of the URL takes precedence, so the id follows the user's change before it is
    // applied.
    if (m_changes.containsKey("server_url")) {
      return (String) m_changes.get("server_url");
    }
    return m_connectionTemplate.getUrl();
  }

  public IConfigurationWorkingCopy applyChanges ()
                                   throws ConfigurationEditorException {
    return null;
  }

  public String getUser () {
    return null;
  }
}
