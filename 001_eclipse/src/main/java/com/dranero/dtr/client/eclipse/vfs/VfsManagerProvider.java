/*
 * Hands out versioned file system managers for an IVfsContext, but only after the context's client
 * filter is checked and each of its root servers answers a ping. The outcome is cached per context
 * in a map. When the optional IDE login plug-in can be loaded, it is used only through reflection.
 * A dynamic proxy is registered as its login listener, and the user, password and key store read
 * from its user data are set as the master login in the global Configuration before managers are
 * created. Each login or logout event from the plug-in clears the cached state or notifies the
 * registered IIDELoginListeners.
 */
package com.dranero.dtr.client.eclipse.vfs;

import com.dranero.dtr.client.lib.protocol.util.LogUtil;
import com.sap.tc.logging.Location;
import com.dranero.dtr.client.eclipse.internal.IIDELoginListener;
import com.dranero.dtr.client.lib.util.EnvironmentVariables;
import com.dranero.dtr.client.lib.util.Logbook;
import com.dranero.dtr.client.lib.vfs.IVersionedFileSystemManager;
import com.dranero.dtr.client.lib.vfs.IVfsContext;
import com.dranero.dtr.client.lib.vfs.IVfsRemoteLocator;
import com.dranero.dtr.client.lib.vfs.VersionedFileSystemFactory;
import com.dranero.dtr.client.lib.vfs.VfsException;
import com.dranero.dtr.client.lib.vfs.config.Configuration;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;

/**
 * Central point of access to a versioned file system manager instance. 
 */
public class VfsManagerProvider {
  private static final Location LOCATION = Location.getLocation (VfsManagerProvider.class);

  /**
   * Created lazily and only inside the synchronized getInstance, so the listener registration is
   * attempted once per instance.
   */
  private static VfsManagerProvider m_ourInstance;

  /**
   * Set when any reflective step of the listener registration throws; isSapIDELoginAvailable
   * returns its negation, and nothing resets it.
   */
  private boolean m_failedViaReflection;
  /**
   * True once the LoginListener class has loaded, so a plug-in that is missing altogether is only
   * logged through LogUtil, while a later failure also goes to the error chapter.
   */
  private boolean m_firstReflectionSuccessful;

  private Set m_loginListeners = new HashSet ();

  /**
   * Both classes are resolved during registration and read by getLoginData; getLoginData uses them
   * only while the plug-in counts as available.
   */
  private Class userValidatorClass;
  private Class userDataClass;

  /**
   * Maps a context to Boolean.TRUE, Boolean.FALSE or UNAUTHORIZED, and no entry means no ping yet;
   * values are compared with ==, so only these exact objects count.
   */
  private Map _loginSucceededForContext = new HashMap ();

  /**
   * Contexts whose missing-filter warning the user accepted, so the dialog appears once per
   * context until onLoggedOut clears the set.
   */
  private Set m_warnedClients = new HashSet();

  /**
   * A sentinel object that can't equal either Boolean, marking a context whose server answered
   * 401.
   */
  private static final Object UNAUTHORIZED = new Object ();

  /**
   * getLoginData maps these modes to the plug-in's USER_LOGIN, FORCE_LOGIN and LAZY_LOGIN
   * constants.
   */
  private static final int FORCE_POPUP = 0;
  private static final int POPUP_IF_NOT_LOGGED_IN = 1;
  private static final int NO_POPUP = 2;

  public synchronized static VfsManagerProvider getInstance () {
    if (m_ourInstance == null) {
      m_ourInstance = new VfsManagerProvider ();
      m_ourInstance.registerSapIDELoginListerner ();
    }

    return m_ourInstance;
  }

  private VfsManagerProvider () {
  }

  /**
   * Loads the plug-in classes by name, builds a proxy implementing its LoginListener, and passes
   * the proxy to the static addLoginListener; any exception marks the plug-in unavailable.
   */
  private void registerSapIDELoginListerner () {

    try {
      Class loginListenerClass = Class.forName ("com.sap.ide.login.LoginListener");
      m_firstReflectionSuccessful = true;

      userDataClass = Class.forName ("com.sap.ide.login.UserValidator$Data");

      final Method loginPerformedMethod = loginListenerClass.getMethod ("loginPerformed", new Class[] {userDataClass});

      InvocationHandler handler = new InvocationHandler () {
        public Object invoke (Object proxy, Method method, Object[] args) throws Throwable {
          // Only loginPerformed triggers the notification, and the finally block logs its duration
          // even if it throws.
          if (method.equals (loginPerformedMethod)) {
            long start = System.currentTimeMillis ();

            try {
              fireLoginOrLogoutPerformed ();
            }
            finally {
              long elapsed = System.currentTimeMillis () - start;
              LogUtil.logElapsedTime (elapsed, "VfsManagerProvider.fireLoginOrLogoutPerformed");
            }
          }

          return null;
        }
      };

      Object loginListenerProxy = Proxy.newProxyInstance (loginListenerClass.getClassLoader (),
                                                          new Class[] {loginListenerClass},
                                                          handler);

      userValidatorClass = Class.forName ("com.sap.ide.login.UserValidator");

      Method addLoginListenerMethod = userValidatorClass.getMethod ("addLoginListener",
                                                                    new Class[] {loginListenerClass});

      // The receiver is null because addLoginListener is invoked as a static method.
      addLoginListenerMethod.invoke (null, new Object[] {loginListenerProxy});
    }
    catch (Exception x) {
      m_failedViaReflection = true;

      if (m_firstReflectionSuccessful) {
        Logbook.getErrorChapter ().println ("Reflection failed: " + x.getLocalizedMessage ());
      }

      LogUtil.logException (LOCATION, x);
    }
  }

  private void fireLoginOrLogoutPerformed () {
    // Queries the plug-in without a popup, so when nobody is logged in the array holds nulls and
    // those nulls are passed to setMasterLogin.
    Object[] userData = getLoginData (NO_POPUP, null);

    try {
      Configuration.getConfiguration ().setMasterLogin ((String) userData[0], (String) userData[1],
                                                        (KeyStore) userData[2], (KeyStore) userData[3]);
    }
    catch (KeyStoreException x) {
      Logbook.getErrorChapter ().println ("Setting master login failed: " + x.getMessage ());
      LogUtil.logException (LOCATION, x);
      return;
    }

    Iterator iter = m_loginListeners.iterator ();

    // Asks the plug-in a second time, through isUserLoggedinInSapIDE, to decide between the logout
    // and the login path.
    if (!isUserLoggedinInSapIDE ()) {
      // Clears the cached ping results and the accepted warnings before listeners hear of the
      // logout, so later lookups ping again and warn again.
      onLoggedOut ();
      while (iter.hasNext ()) {
        ((IIDELoginListener) iter.next ()).onUserLoggedOut ();
      }

      return;
    }

    onLoggedIn ();

    String[] userAndPwd = {(String) userData[0], (String) userData[1]};
    // The client key store is always null, because getLoginData fills only the first three slots.
    KeyStore[] serverAndClientCerts = {(KeyStore) userData[2], (KeyStore) userData[3]};

    while (iter.hasNext ()) {
      long start = System.currentTimeMillis ();

      IIDELoginListener listener = (IIDELoginListener) iter.next ();

      try {
        listener.onUserLoggedIn (userAndPwd, serverAndClientCerts);
      }
      finally {
        // An exception from a listener still gets its time logged, but it leaves this method, so
        // the listeners after it aren't called.
        long elapsed = System.currentTimeMillis () - start;
        LogUtil.logElapsedTime (elapsed, "IIDELoginListener.onUserLoggedIn called on " + listener);
      }
    }
  }

  /**
   * Shows the logger view and opens it first if the active page doesn't have it yet.
   */
  private void onLoggedIn () {
    IWorkbenchPage page = PlatformUI.getWorkbench ().getActiveWorkbenchWindow ().getActivePage ();
    if (page != null) {
      IViewPart loggerView = page.findView ("com.dranero.dtr.client.eclipse.ui.loggerview");
      if (loggerView == null) {
        try{
          loggerView = page.showView ("com.dranero.dtr.client.eclipse.ui.loggerview");
        }
        catch (PartInitException x) {
          LogUtil.logException (LOCATION, x);
        }
      }
      if (loggerView != null) {
        page.activate (loggerView);
      }
      
    }
  }
  
  private void onLoggedOut() {
    _loginSucceededForContext.clear();
    m_warnedClients.clear();
  }
  
  /**
   * Returns null when the user declines the filter warning or the plug-in reports no user;
   * otherwise it throws on a cached or fresh failure, or pings every root server once and caches
   * the result.
   */
  public IVersionedFileSystemManager getVersionedFileSystemManager (IVfsContext context)
      throws VfsException {
    if(!performClientFilterCheck(context)) {
      return null;
    }

    if (isSapIDELoginAvailable ()) {
      Object[] userData = getLoginData (NO_POPUP, null);
      if(userData[0] == null) {
        return null;
      }
      try {
        Configuration.getConfiguration ().setMasterLogin ((String) userData[0], (String) userData[1],
                                                    (KeyStore) userData[2], (KeyStore) userData[3]);
      }
      catch (KeyStoreException x) {
        throw new VfsException ("Setting master login failed: " + x.getMessage ());
      }
    }


    // A cached TRUE skips pinging and goes straight to the factory.
    Object loginStateForContext = _loginSucceededForContext.get (context);

    if (loginStateForContext == UNAUTHORIZED) {
      throw new VfsException ("User not authorized.");
    }
    else if (loginStateForContext == Boolean.FALSE) {
      throw new VfsException ("Failed to log in.");
    }
    else if (loginStateForContext == null) {
      // With an empty server array the loop does nothing and TRUE is cached without any ping.
      IVfsRemoteLocator[] servers = context.getRootRemoteLocators ();


      for (int i = 0; i < servers.length; i++) {
        IVfsRemoteLocator server = servers[i];


        long start = System.currentTimeMillis ();
        int status  = context.httpPing(server, 1, 10000, 0);
        
        // Example: 401 caches UNAUTHORIZED, so later calls throw "User not authorized." with no
        // ping until the map is cleared; 404 caches FALSE; 503 triggers one retry.
        if (status == 401) {
          _loginSucceededForContext.put (context, UNAUTHORIZED);
          throw new VfsException ("User not authorized for server " + context.getWebLocator(server.getConnectionTemplateId()) + server.getAbsoluteRemotePath());
        }
        else if (status >= 500 && status <= 599) {
          // fall back to a ping with a longer timeout
          start = System.currentTimeMillis ();
          // The retry passes only with 200; for example, 503 followed by 500 caches FALSE.
          status= context.httpPing(server, 0, EnvironmentVariables.MILLIS_FOR_LONG_PING, 0);
          if (status == 401) {
            _loginSucceededForContext.put (context, UNAUTHORIZED);
            throw new VfsException ("User not authorized for server " + context.getWebLocator(server.getConnectionTemplateId()) + server.getAbsoluteRemotePath());
          }
          else if (status != 200) {
            _loginSucceededForContext.put (context, Boolean.FALSE);
            throw new VfsException ("Failed to log in (status: " + status + ") on server " + context.getWebLocator(server.getConnectionTemplateId()) + server.getAbsoluteRemotePath());
          }
        }
        else {
          if (status != 200) {
            _loginSucceededForContext.put (context, Boolean.FALSE);
            throw new VfsException ("Failed to log in (status: " + status + ") on server " + context.getWebLocator(server.getConnectionTemplateId()) + server.getAbsoluteRemotePath());
          }
        }
        // start was reset before the retry, so the logged time covers only the last ping.
        long end = System.currentTimeMillis ();
        Logbook.getInfoChapter ().println ("Server response time for login to server " + context.getUrl(server) + " : " + (end - start) + " ms.");
      }



      // Reached only when every server answered 200.
      _loginSucceededForContext.put (context, Boolean.TRUE);
    }

    IVersionedFileSystemManager manager = VersionedFileSystemFactory.
        getVersionedFileSystemManager (context);


    return manager;
  }

  /**
   * Without the plug-in this only runs the manager lookup, whose exceptions propagate, and reports
   * true. With it, an already logged-in user is always prompted again, and a logged-out user only
   * if the plug-in needs it.
   */
  public boolean logIn (IVfsContext context) throws VfsException {
    if(!performClientFilterCheck (context)) {
      return false;
    }

  
    if (!isSapIDELoginAvailable ()) {
      getVersionedFileSystemManager (context);
      return true;
    }
    Object[] userData =
        isUserLoggedinInSapIDE () ? getLoginData (FORCE_POPUP, null) : getLoginData (POPUP_IF_NOT_LOGGED_IN, null);
    // A null user means the plug-in returned no data, went offline or threw, so nothing is cleared
    // or fired.
    if (userData[0] == null) {
      return false;
    }
    // Clears the results for all contexts so each is pinged again with the new credentials; a
    // failed lookup throws before listeners are notified.
    _loginSucceededForContext.clear();
    getVersionedFileSystemManager (context);
    fireLoginOrLogoutPerformed ();
    return true;
  }

  /**
   * Returns four slots (user, password, server key store, null), or four nulls when the plug-in is
   * unavailable, returns no data, is offline or a reflective call throws.
   */
  private Object[] getLoginData (int popupMode, String displayText) {
    if (isSapIDELoginAvailable()) {
      try {
        Method getUserMethod = userDataClass.getMethod ("getUser", null);
        Method getPasswordMethod = userDataClass.getMethod ("getPassword", null);
        Method isOnlineMethod = userDataClass.getMethod ("isOnline", null);

        Field userLoginField = userValidatorClass.getField ("USER_LOGIN");
        Field lazyLoginField = userValidatorClass.getField ("LAZY_LOGIN");
        Field forceLoginField = userValidatorClass.getField ("FORCE_LOGIN");

        int userLoginConstant = userLoginField.getInt (null);
        int lazyLoginConstant = lazyLoginField.getInt (null);
        int forceLoginConstant = forceLoginField.getInt (null);

        Method getDefaultServerDataMethod =
            userValidatorClass.getMethod ("getDefaultServerData",
                                          new Class[] {int.class, Shell.class, String.class});

        // Example: FORCE_POPUP gives USER_LOGIN, NO_POPUP gives FORCE_LOGIN, and
        // POPUP_IF_NOT_LOGGED_IN falls to LAZY_LOGIN.
        int kind = (popupMode == FORCE_POPUP) ? userLoginConstant : (popupMode == NO_POPUP) ? forceLoginConstant : lazyLoginConstant;

        // The Shell argument is null, and every caller here passes a null displayText.
        Object data = getDefaultServerDataMethod.invoke (null, new Object[] {new Integer (kind), null, displayText});

        if (data == null) {
          return new Object[4];
        }

        boolean isOnline = ((Boolean) isOnlineMethod.invoke (data, null)).booleanValue ();
        if (!isOnline) {
          return new Object[4];
        }

        // The key store comes from the static validator, not from the user data object.
        Method getKeyStoreMethod = userValidatorClass.getMethod ("getKeyStore", null);
        Object keyStoreForServer = getKeyStoreMethod.invoke (null, null);

        return new Object[] {(String) getUserMethod.invoke (data, null),
            (String) getPasswordMethod.invoke (data, null),
            (KeyStore) keyStoreForServer, null};
      }



      catch (Exception x) {
        if (m_firstReflectionSuccessful) {
          Logbook.getErrorChapter ().println ("Reflection failed: " + x.getLocalizedMessage ());
        }

        LogUtil.logException (LOCATION, x);
      }
    }

    return new Object[4];
  }

  public void addIDELoginListener (IIDELoginListener listener) {
    // A HashSet, so the same listener is stored and notified only once.
    m_loginListeners.add (listener);
  }

  public void removeIDELoginListener (IIDELoginListener listener) {
    m_loginListeners.remove (listener);
  }

  public boolean isSapIDELoginAvailable () {
    return !m_failedViaReflection;
  }

  public boolean isUserLoggedinInSapIDE () {
    if (isSapIDELoginAvailable ()) {
      Object[] userData = getLoginData (NO_POPUP, null);
      return  userData[0] != null;
    }
    else {
      // Without the plug-in a user always counts as logged in.
      return true; // no login in standalone
    }
  }
  
  /**
   * A null context fails. A context with a filter, or one whose warning was accepted before,
   * passes. Without an active shell the check passes and no warning is shown.
   */
  public boolean performClientFilterCheck(IVfsContext context) {
    if(context == null) return false;
    
    if(m_warnedClients.contains(context)) {
      return true;
    }
    
    String clientFilter = context.getClientFilter();
    if (clientFilter == null || clientFilter.equals("")) {
      Shell shell = Display.getDefault().getActiveShell();
      if (shell != null) {
        MessageDialog warnDialog = new MessageDialog(shell,
            "No Client Filter", null,
            "Caution:\n\n" +
            "The client \"" + context.getClientName() + "\" does not have a client filter. "+
            "Such a client is only intended for diagnostic purposes.\n\n"+
            "Do not SYNC, REMOVE, CHECKOUT or CHECKIN resources with this client " +
            "as these operations will result in data inconsistency and even data loss!\n\n"+
            "Continue?",
            MessageDialog.WARNING,
            new String[] { IDialogConstants.OK_LABEL,
                           IDialogConstants.CANCEL_LABEL },
                           1
        );
        // Cancel is the default button (index 1); only the OK button, index 0, accepts, so any
        // other result declines and nothing is recorded.
        boolean ok = warnDialog.open() == MessageDialog.OK;
        if(ok) {
          m_warnedClients.add(context);
        }  
        return ok;
      }
    }
    return true;
  }
}
