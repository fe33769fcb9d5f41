/*
 * Loads, holds and saves the client-side configuration of a versioned file system: clients with
 * their mount points, logical systems with repository servers, build servers and filters, session
 * credentials, connection templates and the last used client. All of these live as files in one
 * configuration folder and are read and written through that folder's file service. The
 * constructor reads user.xml, then servers.xml, then every *.system file, then clients.xml and
 * lastused.client, because each later step looks up what an earlier one loaded; saveAll writes the
 * same files back. Two nested persistence classes write clients and logical systems as hand-built
 * XML and read them back with SAX handlers that each walk a small state machine. Active and
 * default client, listeners and master-login credentials are shared instance state, and a JVM
 * shutdown hook records the active client's name.
 */
package com.dranero.dtr.client.lib.vfs.config.impl;

import com.sap.tc.logging.Location;
import com.sap.tc.logging.Severity;
import com.sap.tc.logging.PropertiesConfigurator;
import com.dranero.dtr.client.lib.deltavlib.ConnectionPool;
import com.dranero.dtr.client.lib.deltavlib.ISessionContextBag;
import com.dranero.dtr.client.lib.deltavlib.TemplateProvider;
import com.dranero.dtr.client.lib.deltavlib.VcmFailure;
import com.dranero.dtr.client.lib.protocol.IConnectionTemplate;
import com.dranero.dtr.client.lib.protocol.util.Encoder;
import com.dranero.dtr.client.lib.protocol.ISessionContext;
import com.dranero.dtr.client.lib.protocol.util.LogUtil;
import com.dranero.dtr.client.lib.util.EnvironmentVariables;
import com.dranero.dtr.client.lib.util.Logbook;
import com.dranero.dtr.client.lib.vfs.IVersionedFileSystemManager;
import com.dranero.dtr.client.lib.vfs.VersionedFileSystemFactory;
import com.dranero.dtr.client.lib.vfs.VfsException;
import com.dranero.dtr.client.lib.vfs.VfsExceptionCategory;
import com.dranero.dtr.client.lib.vfs.VfsFilterType;
import com.dranero.dtr.client.lib.vfs.VfsRuntimeException;
import com.dranero.dtr.client.lib.vfs.config.ConfigurationException;
import com.dranero.dtr.client.lib.vfs.config.IBuildServer;
import com.dranero.dtr.client.lib.vfs.config.IClient;
import com.dranero.dtr.client.lib.vfs.config.IConfiguration;
import com.dranero.dtr.client.lib.vfs.config.IConfigurationListener;
import com.dranero.dtr.client.lib.vfs.config.IFilter;
import com.dranero.dtr.client.lib.vfs.config.ILogicalSystem;
import com.dranero.dtr.client.lib.vfs.config.IMountPoint;
import com.dranero.dtr.client.lib.vfs.config.IRepositoryServer;
import com.dranero.dtr.client.lib.vfs.config.ISettings;
import com.dranero.dtr.client.lib.vfs.fileservice.IFileService;
import com.dranero.dtr.client.lib.vfs.fileservice.IVirtualFile;
import com.dranero.dtr.client.lib.vfs.fileservice.LocalFileService;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.net.MalformedURLException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Implements the configuration data of the administration API.
 * <p>
 * The configuration is normally stored in files in a specific folder known as
 * the "configuration folder".
 * <p>
 * To depersist data from the configuration folder correctly, the IFileService
 * associated with that folder has to be used for I/O operations. The methods
 * and constructors that take an IVirtualFile as argument thus determine the
 * IFileService to be used for file operations by calling <code>{@link IVirtualFile#getFileService()}</code>. 
 *
 */
public final class Configuration implements IConfiguration {

  /**
   * Shared logging location for this class and its nested persistence classes. The static block
   * also configures logging from a properties file when
   * EnvironmentVariables.LOGGING_PROPERTIES_FILE names an existing regular file.
   */
  static final Location LOCATION;
  static {
    LOCATION = Location.getLocation(Configuration.class);
    String propsfilename = EnvironmentVariables.LOGGING_PROPERTIES_FILE;
    // A null path, a missing file or a directory skips configuration without any message; this
    // runs once, when the class is first loaded.
    if (propsfilename != null) {
      File propsFileObj = new File(propsfilename);
      if (propsFileObj.exists() && (propsFileObj.isFile())) {
        PropertiesConfigurator p = new PropertiesConfigurator(new File(propsfilename));
        p.configure();
      }
    }
  }
  
  /**
   * Typed empty array handed to toArray so that getClients returns an IClient[] rather than
   * Object[]; when clients exist, toArray allocates a new array of the right size.
   */
  private static final IClient [] EMPTY_CLIENT_ARRAY = new IClient [] { };
  
  /**
   * Starts as a local file service but is replaced in _initConfigFolder by the config folder's own
   * service before any file is read, so every later constructFile and stream call goes through the
   * folder's service.
   */
  IFileService _fileService = new LocalFileService();
  
  /**
   * The only context bag of this configuration.
   */
  private SessionContextBag _sessionContextBag = new SessionContextBag();

  /**
   * Configuration folder.
   */
  private IVirtualFile m_configFolder;
  
  /**
   * Current active client.
   */
  IClient m_activeClient = null;
  
  /**
   * Current default client.
   */
  private IClient m_defaultClient = null;
  
  /**
   * Clients by name. Name -> Client Map.
   */
  private Map m_clientsByName = new HashMap();
  
  /**
   * Logical systems by name. Name -> Logical system Map.
   */
  private Map m_logicalSystemsByName = new HashMap();
  
  /**
   * Configuration settings.
   */
  private ISettings m_settings = null;
  
  /**
   * Master login is activated and will be used.
   */
  private boolean m_isMasterLoginMode = false;
  
  /**
   * Client login is activated 
   */
  boolean m_isClientLoginMode  = false;
  
  /**
   * If master login mode is switched on, this is the system-wide master username.
   */
  private String m_masterUsername;
  
  /**
   * If master login mode is switched on, this is the system-wide master password.
   */
  private String m_masterPassword;
  
  /**
   * Server certificate store from the last setMasterLogin call. It is compared with equals there
   * to decide whether the credentials changed, and KeyStore keeps Object's equals, so only the
   * very same instance counts as unchanged.
   */
  private KeyStore m_serverCerts;
  
  /**
   * Registered configuration listeners.
   */
  private Set m_listeners = new HashSet();

  
  /**
   * Package-visible read access to the master-login state. The user name and password stay null
   * until setMasterLogin stores them, even after setDontUseUserXml has switched the mode on.
   */
  String getMasterUsername() {
    return m_masterUsername;
  }
  
  String getMasterPassword() {
    return m_masterPassword;
  }
  
  boolean isMasterLoginMode() {
    return m_isMasterLoginMode;
  }

  KeyStore getServerCerts() {
    return this.m_serverCerts;
  }
  
  /** 
   * Returns the provider for templates from servers.xml.
   */
  public static TemplateProvider getTemplateProvider() {
    // delegates to the VM-wide template provider of the connection pool
    return ConnectionPool.getTemplateProvider();
  }

  /**
   * Returns the SessionContextBag hosted by this configuration.
   *
   * @return a SessionContextBag, possibly 
   *         <strong>not</strong> existing in persistent form.
   */
  public SessionContextBag getSessionContexts() {
    return _sessionContextBag;
  }
  
  /**
   * Returns the same bag object as getSessionContexts, typed as the interface, so entries added
   * through either view are the ones written to user.xml by saveAll.
   */
  public ISessionContextBag getSessionContextBag() {
    return _sessionContextBag;
  }
  
  
  
  /**
   * Constructs a configuration object for the given configuration folder. 
   * Depersists as much information as possible from the configuration folder.<br>
   * Note an installed sessioncontextbag is only depersisted when the "user.xml"
   * file is accessible. This same file is written when <code>{@link #saveAll()}</code>
   * is called.
   *
   * @param configFolder the configuration folder.  Configuration will use
   *  the same IFileService that the IVirtualFile object configFolder refers to for persisting.
   *  Must not be <code>null</code>.
   *
   * @throws IllegalArgumentException if <code>configFolder</code> is <code>null</code> or does not exist or is not a folder.
   *
   * @see #getConfigFolder()
   * @see IVirtualFile#getFileService()
   */
  public Configuration (final IVirtualFile configFolder) {
    // The folder must be validated and the file service switched first, because _depersistAll
    // below reads every file through _fileService and m_configFolder.
    _initConfigFolder(configFolder);
    final String METHOD = "<init>";
    
    LOCATION.debugT(METHOD, "Creating new configuration instance ''{0}'' using config folder ''{1}''.", new Object[] { this, configFolder });
    
    // Loading runs inside the constructor. A missing user.xml, servers.xml, clients.xml or
    // lastused.client only produces a log entry and leaves that part of the configuration empty,
    // so the constructor does not fail for it.
    _depersistAll();
    
    // Register a shutdown hook that will be called by
    // the JVM at shutdown time. This hook saves
    // the name of the current active client to
    // the config folder.


    final BufferedOutputStream bufferedOutputStream =
        new BufferedOutputStream (new ByteArrayOutputStream (1));

    // Each constructed Configuration adds its own hook, which stays registered until the JVM
    // exits. The hook reads m_activeClient at shutdown, not now, so the client active at exit is
    // saved. With no active client it deletes lastused.client, and the next start then falls back
    // to the default-client choice in getActiveClient.
    Runtime.getRuntime ().addShutdownHook (new Thread () {public void run () {
      bufferedOutputStream.equals (null);

      IClient activeClient = m_activeClient;

      try {
        IVirtualFile file = _fileService.constructFile (configFolder, LAST_USED_CLIENT_FILENAME);

        if (activeClient != null) {
          BufferedOutputStream bufferedOutputStream = new BufferedOutputStream (_fileService.constructFileOutputStream (file));
          // The bare name is written in the platform default charset, matching the new
          // String(bytes) decoding that _depersistAll uses when it reads the file back.
          bufferedOutputStream.write (activeClient.getName ().getBytes ());
          bufferedOutputStream.flush ();
        }
        else {
          file.delete ();
        }
      } catch (IOException e) {
        // An I/O failure at shutdown is only logged as an error, so the hook does not throw an
        // IOException.
        Configuration.LOCATION.errorT ("<init>", "Failed to persist last used client (only name) using config folder ''{0}''.", new Object [] {configFolder});
      }
    }});
  }
  
  /**
   * Depersists the configuration from the config folder
   */
  private void _depersistAll () {
    
    SessionContextBag sessionContexts = _sessionContextBag;
    
    // our own persistence format is used: first all
    // session contexts are depersisted, then all
    // connection templates are depersisted, then all
    // logical systems are depersisted, and finally
    // all clients are depersisted.
    depersistSessionContexts(sessionContexts);
    // servers.xml is read after user.xml because the template provider receives the session
    // context bag that was just filled.
    depersistConnectionTemplates();
    // Logical systems come next: their repository and build servers take credentials from the
    // session context bag, and clients.xml refers to logical systems by name, so the systems must
    // exist before the clients are read.
    depersistLogicalSystems(sessionContexts);
    
    // Clients are registered in this configuration through createClient while clients.xml is
    // parsed, and the loop below reads them back from m_clientsByName.
    ClientPersistance clientPersistance = new ClientPersistance (this, m_configFolder);
    
    clientPersistance.depersist ();
    
    // Iterating a snapshot array lets deleteClient remove entries from m_clientsByName while the
    // loop is still running.
    IClient [] depersistedClients = getClients ();
    for (int i = 0; i < depersistedClients.length; i++) {
      IClient client = depersistedClients [i];
      try {
        // A client whose stored filter fails Client.checkClientFilter is removed through
        // deleteClient, which also clears it as active or default client; the remaining clients
        // are still checked.
        Client.checkClientFilter (client.getClientFilter ());
      } catch (ConfigurationException e) {
        new VfsRuntimeException (VfsExceptionCategory.CLIENT_FILTER_TOO_LONG,
                                 new Object [] {
                                   new Integer (client.getClientFilter ().length ()),
                                   client.getName (),
                                   new Integer (255)
                                 },
                                 new Throwable [] {e});
        deleteClient(client.getName());
      }
    }
      
    // Restores the client that was active when the JVM last exited. A missing file raises an
    // IOException, which only logs a warning.
    try {
      BufferedInputStream bufferedInputStream =
          new BufferedInputStream (_fileService.constructFileInputStream (_fileService.constructFile (m_configFolder, LAST_USED_CLIENT_FILENAME)));

      // At most 1024 bytes are read in one call, so a longer stored name is cut at that length
      // before the lookup.
      byte [] clientNameAsBytes = new byte [1024];
      
      int length;
      try {
        length = bufferedInputStream.read (clientNameAsBytes);
      } finally {
        bufferedInputStream.close ();
      }
      // read returns -1 for an empty file, so length > 0 skips empty files. trim removes a
      // trailing newline or spaces around the name. A name that no longer exists, for example a
      // client just deleted by the filter check, leaves the active client unset.
      if (length >0) {
        String clientName = new String (clientNameAsBytes, 0, length).trim();
        IClient client = getClient (clientName);
        if (client != null) {
          setActiveClient (client);
        }
      }
      
    } catch (IOException ignore) {
      
      final String METHOD = "_depersistAll";
      LOCATION.warningT (METHOD, "Could not depersist last used client name (only name)");
    }
  }

  /**
   * Initializes this object's config folder.
   * 
   * @param configFolder the config folder.
   * @throws IllegalArgumentException if configFolder is null
   */
  private void _initConfigFolder(final IVirtualFile configFolder) {
    // Example: a null folder, a missing path or a plain file each throw IllegalArgumentException
    // before any field changes. On success, _fileService is taken from the folder, so every file
    // the configuration touches is resolved by the same service as the folder itself.
    if (configFolder == null) {
      throw new IllegalArgumentException("Parameter 'configFolder' must be non-null.");
    }
    if (configFolder.exists() && configFolder.isDirectory()) {
      m_configFolder = configFolder;
      this._fileService = configFolder.getFileService ();
    } else {
      throw new IllegalArgumentException("Parameter 'configFolder' must be an existing folder.");
    }
  }

  public String toString() {
    // Used as the argument in this class's log messages, giving text such as
    // Configuration<folder>.
    return "Configuration<" + getConfigFolder() + ">";
  }

  /**
   * Switches off the resolving of external entities, where the parser supports it.
   */
  private static void disableExternalEntities(XMLReader parser) {
    // Both features are switched off so that the parser does not include the contents of external
    // general or parameter entities from the configuration XML. A parser that does not know a
    // feature throws a SAXException subtype, which is swallowed so that parsing proceeds with that
    // parser's default.
    try {
      parser.setFeature("http://xml.org/sax/features/external-general-entities", false);
    } catch (SAXException e) {
      // feature not supported by this parser, keep its default
    }
    try {
      parser.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
    } catch (SAXException e) {
      // feature not supported by this parser, keep its default
    }
  }
  
//
//
// Persistency
//
//

  /**
   * Depersists the logical systems from persistent storage in the specified config folder,
   * using the specified context bag for password sharing.
   * 
   * @param sessionContexts the session context bag. This is needed for password sharing.
   * @see SessionContextBag#getSessionContextForServerWithFallback(String)
   */
  private void depersistLogicalSystems (SessionContextBag sessionContexts) {
    // The handler has already registered each system through createLogicalSystem, so this put
    // stores each returned object under its name once more.
    LogicalSystemPersistance logicalSystemPersistance =
            new LogicalSystemPersistance(this, m_configFolder, sessionContexts);
    ILogicalSystem[] logicalSystems = logicalSystemPersistance.depersist();
    for (int i = 0; i < logicalSystems.length; i++) {
      ILogicalSystem logicalSystem = logicalSystems[i];
      m_logicalSystemsByName.put(logicalSystem.getName(), logicalSystem);
    }
  }

  /**
   * Depersits the connection templates from the "servers.xml" file.
   */
  private void depersistConnectionTemplates() {
    // Reads servers.xml into the provider returned by getTemplateProvider, passing the session
    // context bag loaded just before. Only a missing file is caught, and it is reported at info
    // level.
    IVirtualFile persistedConnectionTemplates =
      _fileService.constructFile(m_configFolder, "servers.xml");
    try {
      LOCATION.pathT("Depersisting connection templates using file ''{0}''.", new Object[] {persistedConnectionTemplates});
      
      getTemplateProvider().
        depersist(_fileService.constructFileInputStream(persistedConnectionTemplates),
                  getSessionContexts());
      
    } catch (FileNotFoundException e) {
      LOCATION.infoT("No servers.xml found.");
    }
  }

  /**
   * Depersists all session contexts from the "user.xml" file.
   */
  private void depersistSessionContexts(SessionContextBag sessionContexts) {
    // A missing user.xml is expected in master-login mode, where _persistSessionContexts never
    // writes it. The bag then stays empty, and connection templates get their credentials from
    // setMasterLogin.
    IVirtualFile persistedSessionContexts =
            _fileService.constructFile(m_configFolder, "user.xml");
    try {
      LOCATION.pathT("Depersisting session contexts using file ''{0}''.", new Object[] {persistedSessionContexts});
      sessionContexts.depersist(_fileService.constructFileInputStream(persistedSessionContexts));
    } catch (FileNotFoundException e) {
      LOCATION.infoT("No user.xml found. OK, when working with master login.");
    }
  }
  
  /* (non-Javadoc)
   * @see com.dranero.dtr.client.lib.vfs.config.IConfiguration#getConfigFolder()
   */
  public IVirtualFile getConfigFolder () {
    return m_configFolder;
  }
  
  /**
   * The iterator runs over an unmodifiable view, so remove() throws UnsupportedOperationException.
   * The view is backed by the live HashMap, so adding or deleting a client while iterating can
   * make next() throw ConcurrentModificationException.
   */
  public Iterator clients() {
    return Collections.unmodifiableMap(m_clientsByName).values().iterator();
  }
  
  private IClient[] getClients() {
    return (IClient[]) m_clientsByName.values().toArray(EMPTY_CLIENT_ARRAY);
  }
  
  /**
   * Synchronized with the other mutators, so the containsKey check and the put cannot interleave
   * with another creation. Names are compared exactly, so 'Dev' and 'dev' are two clients. The new
   * client reaches clients.xml only when saveAll runs.
   */
  public synchronized IClient createClient(String name, String absoluteLocalRoot, ILogicalSystem logicalSystem) {
    LOCATION.debugT("Creating client with name ''{0}'' using local root ''{1}'' and logical system ''{2}''.", new Object[] {name, absoluteLocalRoot, logicalSystem});
    
    if (m_clientsByName.containsKey(name)) {
      throw new IllegalStateException("Cannot create client, another client with the same name '" + name + "' already exists.");
    }
    
    IClient client = new Client(this, name, absoluteLocalRoot, logicalSystem);
    m_clientsByName.put(name, client);
    return client;
  }

  /**
   * Removes a client together with what it uses, in three steps. First each mount point is deleted
   * on its own through deleteMountPoints with both flags true. Then the client's logical system is
   * removed from this configuration by its name. Last, deleteClient drops the client and clears it
   * as active or default. An unknown name throws IllegalArgumentException before anything changes,
   * and the cast requires a Client instance, as createClient makes.
   */
  public synchronized void deleteClientForcedWithNoMercy (String name)
      // there are no checks, no saves...
  {
    Client clientToDelete = (Client) getClient (name);
    if (clientToDelete == null) {
      throw new IllegalArgumentException ("No such client");
    }

    final String METHOD = "deleteClientForcedWithNoMercy";
    LOCATION.debugT (METHOD, "Deleting client \"{0}\".", new Object [] {name});

    {//delete mountpoints
      IMountPoint [] mountPoints = clientToDelete.getMountPoints ();
      for (int i = 0; i < mountPoints.length; i++) {
        IMountPoint mountPoint = mountPoints [i];
        clientToDelete.deleteMountPoints (new IMountPoint [] {mountPoint}, true, true);
      }
    }
    {//delete logicalSystems
      ILogicalSystem logicalSystem = clientToDelete.getLogicalSystem ();
      removeLogicalSystem (logicalSystem);
    }
    {//deleteClient
      deleteClient(name);
    }
  }


  
  /**
   * Returns the removed client, or null when no client had that name. Active and default clients
   * are matched by name, and clearing the active client notifies listeners through
   * setActiveClient(null). Mount points and the logical system are left as they are.
   */
  public synchronized IClient deleteClient(String name) {
    final String METHOD = "deleteClient";
    LOCATION.debugT(METHOD, "Deleting client \"{0}\".", new Object[] { name });
    IClient client = (IClient) m_clientsByName.remove(name);
    if (m_activeClient != null && m_activeClient.getName().equals(name)) {
      setActiveClient(null);
    }
    if (m_defaultClient != null && m_defaultClient.getName().equals(name)) {
      setDefaultClient(null);
    }
    return client;
  }
  
  /**
   * Chooses an active client lazily: the default client first, otherwise whichever client the
   * HashMap iterator yields first, which follows no defined order. The choice goes through
   * setActiveClient, so listeners are notified. Null is returned only when there is neither a
   * default nor any client.
   */
  public IClient getActiveClient() {
    // if no active client is set so far, make the default client active or an arbitrary one
    if (m_activeClient == null) {
      if (m_defaultClient != null) {
        setActiveClient(m_defaultClient);
      } else if (m_clientsByName.size() > 0) {
        setActiveClient((IClient) m_clientsByName.values().iterator().next());
      }
    }
    
    return m_activeClient;
  }
  
  public IClient getClient(String name) {
    return (IClient) m_clientsByName.get(name);
  }
  
  /**
   * The identity check means that setting the same client again notifies nobody. Listeners receive
   * the new client first and then the old one. An exception from one listener is logged and the
   * others still run. Example: switching from A to B calls onActiveClientChanged(B, A) on each
   * listener in HashSet order.
   */
  public void setActiveClient(IClient client) {
    LOCATION.debugT("Setting active client from ''{0}'' to ''{1}''.", new Object[] {m_activeClient, client});
    
    if (m_activeClient == client) {
      // Don't do anything, since nothing would change.
      return;
    }
    
    IClient oldClient = m_activeClient;
    m_activeClient = client;
    
    // Notify all listeners that active client has changed.
    Iterator iterator = m_listeners.iterator();
    while (iterator.hasNext()) {
      IConfigurationListener listener = (IConfigurationListener) iterator.next();
      try {
        listener.onActiveClientChanged(client, oldClient);
      } catch (Exception e) {
        LogUtil.logException(LOCATION, e);
      }
    }
  }
  
  /**
   * Same rule as createClient: names are unique and matched exactly. A duplicate throws
   * IllegalStateException, which the logical system SAX handler catches so that it can reuse the
   * existing system.
   */
  public synchronized ILogicalSystem createLogicalSystem(String name) {
    LOCATION.debugT("Creating logical system with name ''{0}''.", new Object[] {name});
    
    if (m_logicalSystemsByName.containsKey(name)) {
      throw new IllegalStateException("Cannot create logical system, another logical system with the same name '" + name + "' already exists.");
    }
    
    ILogicalSystem logicalSystem = new LogicalSystem(this, name);
    m_logicalSystemsByName.put(name, logicalSystem);
    return logicalSystem;
  }
  
  public ILogicalSystem getLogicalSystem(String name) {
    return (ILogicalSystem) m_logicalSystemsByName.get(name);
  }
  
  public Iterator logicalSystems() {
    return Collections.unmodifiableMap(m_logicalSystemsByName).values().iterator();
  }
  
  /**
   * Writes servers.xml, user.xml, the *.system files and clients.xml in that order. Only the
   * client step passes an IOException to the caller; the other steps log their I/O errors and
   * carry on. The elapsed time is logged even when a step throws.
   */
  public void saveAll() throws IOException {
    
    long start = System.currentTimeMillis();
    
    try {
      _persistConnectionTemplates();
      _persistSessionContexts();
      _persistLogicalSystems();
      _persistClients();
    } finally {
      long elapsed = System.currentTimeMillis() - start;
      LogUtil.logElapsedTime(elapsed, "Configuration.saveAll()");
    }
  }

  /**
   * Persists all clients to persistent storage in config folder.
   * 
   * @throws IOException if there was a problem during persisting.
   */
  private void _persistClients() throws IOException {
    // Writes every client in m_clientsByName to clients.xml, plus the default client when it is
    // not among them.
    ClientPersistance persistance = new ClientPersistance (this, getConfigFolder());
    persistance.persist (m_clientsByName.values().iterator());
  }
  
  /**
   * Persists all logical systems to persistent storage in config folder.
   */
  private void _persistLogicalSystems() {
    // Deletes the *.system files of systems that are no longer held and writes one file for each
    // current system.
    LogicalSystemPersistance persistance = new LogicalSystemPersistance(this, getConfigFolder(), getSessionContexts());
    persistance.persist(m_logicalSystemsByName.values());
  }
  
  /**
   * Persists all session contexts to persistent storage in config folder.
   */
  private void _persistSessionContexts() {
    // In master-login mode user.xml is not written, and an existing file is left as it is.
    // Otherwise an I/O error is logged and does not stop saveAll.
    if (m_isMasterLoginMode) {
      LOCATION.infoT("Master login mode switched on - skipping persisting of session contexts.");
    } else {
      try {
        getSessionContexts().persist(_fileService.constructFileOutputStream(_fileService.constructFile(getConfigFolder(),
                "user.xml")));
      } catch (IOException e) {
        LogUtil.logException(LOCATION, e);
      }
    }
  }
  
  /**
   * Persists the connection templates to the "servers.xml" file.
   */
  private void _persistConnectionTemplates() {
    try {
      // Writes the templates of the shared provider to servers.xml. An I/O error is logged, and
      // saveAll continues with user.xml.
      getTemplateProvider().persist( _fileService.constructFileOutputStream(
                            _fileService.constructFile(getConfigFolder(), "servers.xml")));
    } catch (IOException e) {
      LogUtil.logException(LOCATION, e);
    }
  }
  
  /**
   * Removes by name, so the stored system with that name goes, whichever object is passed in. The
   * stored system is returned, or null if there is none. Clients that refer to the system are not
   * changed, and a null argument throws NullPointerException at getName.
   */
  public synchronized ILogicalSystem removeLogicalSystem(ILogicalSystem logicalSystem) {
    final String METHOD = "removeLogicalSystem";
    LOCATION.debugT(METHOD, "Deleting logical system \"{0}\".", new Object[] { logicalSystem });
    return (ILogicalSystem) m_logicalSystemsByName.remove(logicalSystem.getName());
  }  

  /**
   * Created on the first call and reused for the life of this configuration.
   */
  public ISettings getSettings() {
    if (m_settings == null) {
      m_settings = new Settings(this);
    }
    return m_settings;
  }
  
  public boolean isMasterLogin() {
    return m_isMasterLoginMode;
  }
  
  public boolean isClientLogin() {
    return m_isClientLoginMode;
  }

  /**
   * Form without certificate stores: both stores are passed as null. Any KeyStoreException is
   * logged rather than thrown, while the IllegalStateException for client-login mode still reaches
   * the caller.
   */
  public void setMasterLogin(String username, String password) {
    try {
      setMasterLogin(username, password, null, null);
    } catch (KeyStoreException e) {
      LogUtil.logException(LOCATION, e);
    }
  }

  /**
   * Turns on master-login mode without storing credentials, so saveAll skips user.xml. Unlike
   * setMasterLogin, it touches no template and releases no VFS manager.
   */
  void setDontUseUserXml() {
    m_isMasterLoginMode = true;
  }
  
  /**
   * Switches on master login mode and applies the credentials to all connection templates.
   * 
   * @see IConfiguration#setMasterLogin(String, String)
   * @see IConfiguration#setMasterLogin(String, String, KeyStore, KeyStore)
   */
  public void setMasterLogin(String username, String password, KeyStore serverCerts, KeyStore clientCerts) throws KeyStoreException {
    // Master login and client login exclude each other. Once client login is on, this throws
    // before any state changes.
    if (m_isClientLoginMode == true) {
      throw new IllegalStateException("VFS currently operates in client-login mode. Use IClient.setCredentials().");
    }
    
    // The credentials count as unchanged only when master mode was already on and user, password
    // and server certificate store all match. Example: a second call with the same user and
    // password and both stores null leaves credentialsChanged false, so no VFS manager is
    // released. The client certificate store is not part of the comparison.
    boolean credentialsChanged = true;
    
    if (m_isMasterLoginMode && LogicalSystem.sameStrings(username, m_masterUsername) 
                            && LogicalSystem.sameStrings(password, m_masterPassword) 
                            && (serverCerts == null && m_serverCerts == null || 
                                serverCerts != null && serverCerts.equals(m_serverCerts))) {
      credentialsChanged = false;
    }
    
    // The fields are overwritten even when nothing changed, so the templates below are always
    // updated from the stored values.
    m_isMasterLoginMode = true;
    m_masterUsername = username;
    m_masterPassword= password;
    m_serverCerts = serverCerts;
    
    // Update all templates as well
    TemplateProvider provider = getTemplateProvider();
    // Every template of the shared provider gets the master user and password. Certificate stores
    // are applied only when they are non-null, so a null argument keeps whatever store a template
    // already had. The client store is passed the login password as its second argument.
    for (Iterator iter = provider.iterator(); iter.hasNext();) {
      ISessionContext ctx = ((IConnectionTemplate) iter.next()).getSessionContext ();
      
      ctx.setUser(this.m_masterUsername);
      ctx.setPassword(this.m_masterPassword);
      
      if (serverCerts != null) {
        ctx.certificates().setServerCertificates(serverCerts);
        ctx.certificates().setAuthenticateThem(true);
      }
      
      if (clientCerts != null) {
        ctx.certificates ().setClientCertificates (clientCerts, password);
        ctx.certificates ().setAuthenticateMe (true);
      }
    }
    
    // Only when something changed and a user name was given is each client's existing VFS manager
    // released through VersionedFileSystemFactory. Clients without a manager are skipped, and a
    // VfsException for one client is logged while the loop continues. The cast requires every
    // stored client to be a Client.
    if (credentialsChanged && (username != null)) {
      // username has been set, credentials are different:
      // release the VFS managers of all clients
      Iterator clientsIterator = this.clients();
      while (clientsIterator.hasNext()) {
        Client client = (Client) clientsIterator.next();
        try {
          if (VersionedFileSystemFactory.hasVersionedFileSystemManager (client.getContext())) {
            IVersionedFileSystemManager vfsManager =
                VersionedFileSystemFactory.getVersionedFileSystemManager (client.getContext());
            VersionedFileSystemFactory.releaseVersionedFileSystemManager (vfsManager);
          }
        } catch (VfsException whoCares) {
          LogUtil.logException(LOCATION, whoCares);
        }
      }
    }
  }
  
  // -----------------------------------------------------------------------------------
  
  /* (non-Javadoc)
   * @see com.dranero.dtr.client.lib.vfs.config.IConfiguration#getDefaultClient()
   */
  public IClient getDefaultClient() {
    return m_defaultClient;
  }
  
  /* (non-Javadoc)
   * @see com.dranero.dtr.client.lib.vfs.config.IConfiguration#setDefaultClient(com.dranero.dtr.client.lib.vfs.config.IClient)
   */
  public void setDefaultClient(IClient client) {
    // The client is not checked for registration here. ClientPersistance.persist writes a default
    // client that is missing from m_clientsByName as an extra entry.
    m_defaultClient = client;
  }

  /* (non-Javadoc)
   * @see com.dranero.dtr.client.lib.vfs.config.IConfiguration#addConfigurationListener(com.dranero.dtr.client.lib.vfs.config.IConfigurationListener)
   */
  public void addConfigurationListener(IConfigurationListener listener) {
    // Listeners are kept in a HashSet, so adding an equal listener twice has no effect and the
    // notification order is unspecified. Only setActiveClient notifies them.
    m_listeners.add(listener);
  }

  /* (non-Javadoc)
   * @see com.dranero.dtr.client.lib.vfs.config.IConfiguration#removeConfigurationListener(com.dranero.dtr.client.lib.vfs.config.IConfigurationListener)
   */
  public void removeConfigurationListener(IConfigurationListener listener) {
    m_listeners.remove(listener);
  }

  /* (non-Javadoc)
   * @see com.dranero.dtr.client.lib.vfs.config.IConfiguration#repositoryServers()
   */
  public Object repositoryServers() {
    // Always throws UnsupportedOperationException; each logical system's repositoryServers() gives
    // its repository servers.
    throw new UnsupportedOperationException();
  }

  /**
   * Holds the bare name of the last active client. The constructor's shutdown hook writes it, and
   * the end of _depersistAll reads it back.
   */
  private static final String LAST_USED_CLIENT_FILENAME = "lastused.client"; 

//-----------------------------------------------------------------------

  /**
   * ID of the SAT.
   */
  private static final String DEFAULT_SAT_ID    = "SAP-SAT";
  /**
   * Level of the SAT.
   */
  private static final String DEFAULT_SAT_LEVEL = "high";

  /**
   * Turns the single activity trace on or off for the connection template of every repository
   * server in every logical system; build servers are left out. Enabling passes the fixed trace id
   * and level constants. A VcmFailure for one server is traced with its stack, and the loop
   * continues. The casts require LogicalSystem and RepositoryServer instances.
   */
  public void setSingleActivityTrace(boolean on) {
    if (on) {
      for (Iterator logicalSystemsIterator = logicalSystems(); logicalSystemsIterator.hasNext(); ) {
        LogicalSystem logicalSystem = (LogicalSystem) logicalSystemsIterator.next();
        for (Iterator repositoryServerIterator = logicalSystem.repositoryServers(); repositoryServerIterator.hasNext(); ) {
          RepositoryServer repositoryServer = (RepositoryServer) repositoryServerIterator.next();
          
          try {
            ConnectionPool.enableSingleActivityTrace (
                repositoryServer.getConnectionTemplateId(),
                DEFAULT_SAT_ID,
                DEFAULT_SAT_LEVEL
            );
          } catch (VcmFailure e) {
            LogUtil.traceCaughtExceptionWithStackTrace (LOCATION, e, Severity.ERROR);
          }
        }
      }
    } 
    else {
      for (Iterator logicalSystemsIterator = logicalSystems(); logicalSystemsIterator.hasNext(); ) {
        LogicalSystem logicalSystem = (LogicalSystem) logicalSystemsIterator.next();
        for (Iterator repositoryServerIterator = logicalSystem.repositoryServers(); repositoryServerIterator.hasNext(); ) {
          RepositoryServer repositoryServer = (RepositoryServer) repositoryServerIterator.next();
          try {
            ConnectionPool.disableSingleActivityTrace (
              repositoryServer.getConnectionTemplateId()
            );
          } catch (VcmFailure e) {
            LogUtil.traceCaughtExceptionWithStackTrace (LOCATION, e, Severity.ERROR);
          }
        }
      }
    }
  }
  
//-----------------------------------------------------------------------

  private static class ClientPersistance {
    
    /**
     * Element and attribute names of clients.xml. persist writes exactly these spellings. The
     * handler compares element names ignoring case, but reads attributes by their exact names.
     */
    private static final String CLIENTS = "clients";
    private static final String CLIENT = "client";
    private static final String MOUNTPOINTS = "mountPoints";
    private static final String MOUNTPOINT = "mountPoint";
    private static final String NAME = "name";
    private static final String ABSOLUTE_LOCAL_ROOT = "absoluteLocalRoot";
    private static final String LOGICAL_SYSTEM = "logicalSystem";
    private static final String CLIENT_FILTER = "clientFilter";
    private static final String ACTIVE = "active";
    private static final String URL = "repositoryServerUrl";
    private static final String RELATIVE_REMOTE_ROOT = "relativeRemoteRoot";
    private static final String RELATIVE_LOCAL_ROOT = "relativeLocalRoot";
    
    private Configuration m_configuration;
    
    private IVirtualFile m_configFolder;
    
    /**
     * Both arguments are checked before they are stored; a null configuration or an invalid folder
     * throws IllegalArgumentException.
     */
    ClientPersistance(Configuration configuration, IVirtualFile configFolder) {
      _initConfiguration(configuration);
      _initConfigFolder(configFolder);
    }
    
    /**
     * Initializes this object's config folder.
     * 
     * @param configFolder the config folder.
     * @throws IllegalArgumentException if configFolder is null
     */
    private void _initConfigFolder(final IVirtualFile configFolder) {
      if (configFolder == null) {
        throw new IllegalArgumentException("Parameter 'configFolder' must be non-null.");
      }
      if (configFolder.exists() && configFolder.isDirectory()) {
        m_configFolder = configFolder;
      } else {
        throw new IllegalArgumentException("Parameter 'configFolder' must be an existing folder.");
      }
    }
    
    /**
     * Initializes this object's configuration.
     * 
     * @param configuration the configuration.
     * @throws IllegalArgumentException if configuration is null
     */
    private void _initConfiguration(final Configuration configuration) {
      if (configuration == null) {
        throw new IllegalArgumentException("Parameter 'configuration' must be non-null.");
      }
      m_configuration = configuration;
    }

    /**
     * Parses clients.xml with a namespace-aware SAX reader, which is what fills in localName for
     * the handler's element checks. Clients are created in the configuration while parsing runs. A
     * missing file is logged at info level, and any other failure is logged while the clients read
     * before it are kept. The stream is closed in every case.
     */
    IClient[] depersist() {
      IVirtualFile clientsFile =
        m_configFolder.getFileService().constructFile (m_configFolder, Configuration.ClientPersistance.CLIENTS + ".xml");
      
      DepersistHandler handler = new DepersistHandler(this, m_configuration);
      InputStream inputStream = null;
      
      try {
        inputStream = m_configFolder.getFileService().constructFileInputStream(clientsFile);
        InputSource inputSource = new InputSource (inputStream);
        
        XMLReader parser = SAXParserFactory.newInstance().newSAXParser().getXMLReader();
        parser.setContentHandler (handler);
        parser.setFeature ("http://xml.org/sax/features/namespaces", true);
        disableExternalEntities (parser);
        
        LOCATION.pathT ("Depersisting clients... from file ''{0}''.", new Object [] {clientsFile});
        parser.parse (inputSource);
        LOCATION.pathT ("Depersisting clients... done.", new Object [0]);
        
      } catch (FileNotFoundException x) {
        LogUtil.infoLogException (LOCATION, x, false);
        LOCATION.infoT ("Depersisting clients skipped (''{0}'' file not found).", new Object [] {CLIENTS + ".xml"});
        
      } catch (Exception x) {
        LogUtil.logException(LOCATION, x);
        LOCATION.pathT("Depersisting clients... done with problems.", new Object [0]);
      } finally {
        if (inputStream != null) {
          try {
            inputStream.close ();
          } catch (IOException ignore) {
            // nothing more to do
          }
        }
      }
      
      return handler.getDepersistedClients();
    }
    
    /**
     * Writes clients.xml as hand-built UTF-8 text, with every attribute value passed through
     * Encoder.encodeXml. At most one client gets active="true": the flag is threaded through
     * _persistClient and flips once the default client has been written.
     */
    void persist(Iterator clients) throws IOException {
      final IVirtualFile clientsFile =
          m_configFolder.getFileService().constructFile(m_configFolder, CLIENTS + ".xml");
      
      LOCATION.pathT("Persisting clients... from ''{0}'' to ''{1}''.", new Object[] {m_configuration, clientsFile});
      BufferedWriter bufferedWriter = null;

      try {      
        bufferedWriter = new BufferedWriter
          (new OutputStreamWriter(m_configFolder.getFileService().constructFileOutputStream(clientsFile), "UTF-8"));
        bufferedWriter.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
        bufferedWriter.newLine();
        bufferedWriter.write("<" + CLIENTS + ">");
        bufferedWriter.newLine();
        
        // We want to persist exactly one (or no) client with flag active = true.
        boolean defaultClientDone = false;
        while (clients.hasNext()) {
          IClient client = (IClient) clients.next();
          
          defaultClientDone = _persistClient(bufferedWriter, client, defaultClientDone);
          
        }
        
        // Example: clients A and B in the map with default C missing from it writes A, then B,
        // then C flagged active, so C is created again on reload.
        if (!defaultClientDone && m_configuration.getDefaultClient() != null) {
          // If we haven't saved the default client yet, and there is a default client at all, save it.
          _persistClient(bufferedWriter, m_configuration.getDefaultClient(), defaultClientDone);
        }
        
        bufferedWriter.newLine();
        bufferedWriter.write("</" + CLIENTS + ">");
        // Closing here lets a close failure surface as an IOException. The second close in finally
        // then has no effect, and it only matters when an earlier write failed.
        bufferedWriter.close();
      } finally {
        if (bufferedWriter != null) {
          try {
            bufferedWriter.close();
          } catch (IOException ignore) {
            // nothing more to do
          }
        }
        LOCATION.pathT("Persisting clients... done.", new Object [0]);
      }
    }
    
    /**
     * Persist a single client.
     * 
     * @param bufferedWriter the writer to write the client and its mount points to.
     * @param client the client to persist.
     * @param defaultClientDone flag wether the default client has been persisted already.
     * @return true, if defaultClientDone was true when method was called, or if client was the default client (which will have been persisted). 
     * @throws IOException if there was an IO problem while persisting the client.
     */
    private boolean _persistClient(BufferedWriter bufferedWriter, IClient client, boolean defaultClientDone) throws IOException {
      // Writes one client element. Name, filter, absolute root and logical system name are
      // attributes, and each mount point is a nested element with the server URL and the two
      // relative roots. A null filter is written as an empty string, which the handler turns back
      // into null. The client must have a logical system, because its name is read without a null
      // check.
      bufferedWriter.newLine(); 
      bufferedWriter.write("\t<" + CLIENT);
      bufferedWriter.newLine();
      bufferedWriter.write("\t\t" + NAME + "=\"" + Encoder.encodeXml(client.getName()) + "\"");
      bufferedWriter.newLine();
      String clientFilter = client.getClientFilter();
      if (clientFilter == null) {
        clientFilter = "";
      }
      bufferedWriter.write("\t\t" + CLIENT_FILTER + "=\"" + Encoder.encodeXml(clientFilter) + "\"");
      bufferedWriter.newLine();
      // Identity comparison with the default client. Once one client carries the flag, no later
      // client can get it.
      if (!defaultClientDone && m_configuration.getDefaultClient() == client) {
        bufferedWriter.write("\t\t" + ACTIVE + "=\"" + Boolean.TRUE + "\"");
        defaultClientDone = true;
        bufferedWriter.newLine();
      }
      bufferedWriter.write("\t\t" + ABSOLUTE_LOCAL_ROOT + "=\"" + Encoder.encodeXml(client.getAbsoluteLocalRoot()) + "\"");
      bufferedWriter.newLine();
      bufferedWriter.write("\t\t" + LOGICAL_SYSTEM + "=\"" + Encoder.encodeXml(client.getLogicalSystem().getName()) + "\" >");
      bufferedWriter.newLine();
      bufferedWriter.write("\t\t<" + MOUNTPOINTS + ">");
      bufferedWriter.newLine();
      for (Iterator mountPoints = client.mountPoints(); mountPoints.hasNext();) {
        IMountPoint mountPoint = (IMountPoint) mountPoints.next();
        
        bufferedWriter.newLine();
        bufferedWriter.write("\t\t\t<" + MOUNTPOINT);
        bufferedWriter.newLine();
        bufferedWriter.write("\t\t\t\t" + URL + "=\"" + Encoder.encodeXml(mountPoint.getRepositoryServer ().getUrl()) + "\"");
        bufferedWriter.newLine();
        bufferedWriter.write("\t\t\t\t" + RELATIVE_REMOTE_ROOT + "=\"" + Encoder.encodeXml(mountPoint.getRelativeRemoteRoot()) + "\"");
        bufferedWriter.newLine();
        bufferedWriter.write("\t\t\t\t" + RELATIVE_LOCAL_ROOT + "=\"" + Encoder.encodeXml(mountPoint.getRelativeLocalRoot()) + "\" />");
        bufferedWriter.newLine();
      }
      bufferedWriter.newLine();
      bufferedWriter.write("\t\t</" + MOUNTPOINTS + ">");
      bufferedWriter.newLine();
      bufferedWriter.write("\t</" + CLIENT + ">");
      bufferedWriter.newLine();
      return defaultClientDone;
    }
      
    /**
     * Rebuilds clients from clients.xml with a state machine. Opening tags step from START to
     * CLIENTS, CLIENT, MOUNTPOINTS and MOUNTPOINT, and each matching closing tag steps back one
     * level. A rejected element leaves the state unchanged, so its children arrive in the wrong
     * state and are skipped with warnings. Example: a client without a name keeps CLIENTS_STATE,
     * so its mountPoints and mountPoint tags each log 'expected client'.
     */
    private static class DepersistHandler extends DefaultHandler {
      
      private static final int START_STATE = 0;
      private static final int CLIENTS_STATE = 1;
      private static final int CLIENT_STATE = 2;
      private static final int MOUNTPOINTS_STATE = 3;
      private static final int MOUNTPOINT_STATE = 4;
      private static final int END_STATE = 5;
      
      /**
       * Current nesting level, one of the state constants. END_STATE is reached after the closing
       * clients tag, and from then on every element is ignored.
       */
      private int m_state;
      private Configuration m_configuration;
      private LinkedList m_depersistedClients;
      /**
       * Client whose mount points are being read. It is set when a client element is accepted and
       * only read in MOUNTPOINTS_STATE, which can only be reached after that.
       */
      private IClient m_currentlyParsedClient;
      private final ClientPersistance clientPersistance;
      
      DepersistHandler(ClientPersistance clientPersistance, Configuration configuration) {
        this.clientPersistance = clientPersistance;
        m_state = START_STATE;
        m_depersistedClients = new LinkedList();
        m_currentlyParsedClient = null;
        _initConfiguration(configuration);
      }

      /**
       * Initializes this object's configuration.
       * 
       * @param configuration the configuration.
       * @throws IllegalArgumentException if configuration is null
       */
      private void _initConfiguration(final Configuration configuration) {
        if (configuration == null) {
          throw new IllegalArgumentException("Parameter 'configuration' must be non-null.");
        }
        m_configuration = configuration;
      }

      IClient[] getDepersistedClients() {
        return (IClient[]) m_depersistedClients.toArray(new IClient[m_depersistedClients.size()]);
      }
      
      public void startElement (String namespaceURI, String localName, String rawName, Attributes attributes) {
        
        // Any exception inside one element, including the IllegalArgumentException rethrown from
        // createClient, is logged by the catch at the end, and parsing continues with the next
        // element.
        try {
          switch (m_state) {
            
            case START_STATE: {
              if (localName.equalsIgnoreCase(CLIENTS)) {
                LOCATION.pathT ("Depersisting clients... found ''{0}''.", new Object[] {CLIENTS});
                m_state = CLIENTS_STATE;
              } else {
                LOCATION.warningT ("Invalid XML detected: expected ''{0}'', found ''{1}''.", new Object[] {CLIENTS, localName});
              }
              break;
            }
            
            case CLIENTS_STATE: {
              if (localName.equalsIgnoreCase(CLIENT)) {
                // Name, absolute local root and logical system are required. A missing or empty
                // value rejects the client element with a warning and keeps CLIENTS_STATE.
                String clientName = attributes.getValue(NAME);
                
                if (clientName == null || clientName.length() == 0) {
                  LOCATION.warningT ("Invalid XML detected: no attribute ''{0}'' found.", new Object[] {NAME});
                  break;
                }
                LOCATION.pathT ("Depersisting clients... found ''{0}'' with name ''{1}''.", new Object[] {CLIENT, clientName});
                
                String absoluteLocalRoot = attributes.getValue(ABSOLUTE_LOCAL_ROOT);
                if (absoluteLocalRoot == null || absoluteLocalRoot.length() == 0) {
                  LOCATION.warningT ("Invalid XML detected: no attribute ''{0}'' found.", new Object[] {ABSOLUTE_LOCAL_ROOT});
                  break;
                }
                
                // The local root is made to end with the file service's separator. Example:
                // '/work/ws' with separator '/' becomes '/work/ws/', so the mount point lookup
                // below can append a relative local root directly.
                String separator = this.clientPersistance.m_configFolder.getFileService().getSeparator ();
                if ( absoluteLocalRoot.length () > 0 & !absoluteLocalRoot.endsWith (separator)) {
                  absoluteLocalRoot = absoluteLocalRoot + separator;
                }
                
                String logicalSystemName = attributes.getValue(LOGICAL_SYSTEM);
                if (logicalSystemName == null || logicalSystemName.length() == 0) {
                  LOCATION.warningT ("Invalid XML detected: no attribute ''{0}'' found.", new Object[] {LOGICAL_SYSTEM});
                  break;
                }
                
                // Logical systems are loaded before clients, so an unknown name means its system
                // file was absent or skipped, and the client is dropped.
                ILogicalSystem logicalSystem = m_configuration.getLogicalSystem(logicalSystemName);
                if (logicalSystem == null) {
                  LOCATION.warningT ("No logical system found with name ''{0}''.", new Object[] {logicalSystemName});
                  break;
                }
                
                // A filter that is missing, empty or only whitespace becomes null; any other value
                // is trimmed. Its length is checked later in _depersistAll, not here.
                String clientFilter = attributes.getValue (CLIENT_FILTER);
                if (clientFilter != null && clientFilter.trim ().length () != 0) {
                  clientFilter = clientFilter.trim ();
                  LOCATION.debugT ("Found clientFilter with name ''{0}''.", new Object[] {clientFilter});
                }
                else {
                  LOCATION.debugT ("No clientFilter specified, OK.");
                  clientFilter = null;
                }
                
                IClient client;
                // A duplicate name throws IllegalStateException, and the already registered client
                // is reused, so a repeated entry merges into the first. An
                // IllegalArgumentException is written to the error chapter and rethrown to the
                // outer catch, which drops the element.
                try {
                  client = m_configuration.createClient(clientName, absoluteLocalRoot, logicalSystem);                
                } catch (IllegalArgumentException e) {
                  Logbook.getErrorChapter ().println (e.getMessage ());
                  throw e;
                } catch (IllegalStateException e) {
                  Logbook.getWarnChapter ().println (e.getMessage ());
                  Logbook.getWarnChapter ().println ("Using existing client.");
                  client = m_configuration.getClient (clientName);
                }
                m_currentlyParsedClient = client;
                ((Client) client).pureSetClientFilter (clientFilter);
                
                // Boolean.valueOf treats a missing attribute as false and accepts 'true' in any
                // case. The first client read becomes default until a flagged client appears,
                // which then overrides it. Example: A without the flag followed by B with
                // active="true" makes A the default first, then B.
                String active = attributes.getValue(ACTIVE);
                if (Boolean.valueOf(active).booleanValue()) {
                  m_configuration.setDefaultClient(client);
                } else if (m_configuration.getDefaultClient() == null) {
                  // If no default is set so far, make the first client that is read the default.
                  m_configuration.setDefaultClient(client);
                }
                m_state = CLIENT_STATE;
              } else {
                LOCATION.warningT ("Invalid XML detected: expected ''{0}'', found ''{1}''.", new Object[] {CLIENT, localName});
              }
              break;
            }
            
            case CLIENT_STATE: {
              if (localName.equalsIgnoreCase(MOUNTPOINTS)) {
                LOCATION.pathT ("Depersisting clients... found ''{0}''.", new Object[] {MOUNTPOINTS});
                m_state = MOUNTPOINTS_STATE;
              } else {
                LOCATION.warningT ("Invalid XML detected: expected ''{0}'', found ''{1}''.", new Object[] {MOUNTPOINTS, localName});
              }
              break;
            }
            
            case MOUNTPOINTS_STATE: {
              if (localName.equalsIgnoreCase(MOUNTPOINT)) {
                // The URL goes through SessionContextBag.assureTrailingSlash before the
                // null-or-empty check, the same call the logical system handler applies when it
                // registers servers, so the lookup below uses the same form.
                String serverUrl = SessionContextBag.assureTrailingSlash(attributes.getValue(URL));
                if (serverUrl == null || serverUrl.length() == 0) {
                  LOCATION.warningT ("Invalid XML detected: no attribute ''{0}'' found.", new Object[] {URL});
                  break;
                }
                String relativeRemoteRoot = attributes.getValue(RELATIVE_REMOTE_ROOT);
                String relativeLocalRoot = attributes.getValue(RELATIVE_LOCAL_ROOT);
                
                // Both relative roots pass through MountPoint's canonicalisers before they are
                // logged, compared with an existing mount point and used to create one.
                relativeRemoteRoot = MountPoint.canonicalizeRelativeRemoteRoot (relativeRemoteRoot);
                relativeLocalRoot = MountPoint.canonicalizeRelativeLocalRoot (relativeLocalRoot);
                
                LOCATION.pathT (
                    "Depersisting clients... found ''{0}'' for server ''{1}'' relatively mapping remote ''{2}'' to local ''{3}''.",
                    new Object [] {MOUNTPOINT, serverUrl,relativeRemoteRoot, relativeLocalRoot}
                );
                
                ILogicalSystem logicalSystem = m_currentlyParsedClient.getLogicalSystem();
                // The server must belong to the client's logical system. Otherwise the mount point
                // is dropped and the state stays MOUNTPOINTS_STATE, so its closing tag logs a
                // mismatch warning.
                IRepositoryServer repositoryServer = logicalSystem.getRepositoryServer(serverUrl);
                if (repositoryServer == null) {
                  LOCATION.pathT (
                    "Depersisting clients... requested repository server ''{0}'' not contained in logical system ''{1}''.",
                    new Object [] {serverUrl, logicalSystem}
                  );
                  break;
                }
                // Looks for a mount point that covers the full local path: the
                // separator-terminated absolute root plus the relative local root. An existing one
                // is kept and the persisted one discarded, with a warning only when the URL or
                // either root differs; either way the state moves to MOUNTPOINT_STATE.
                IMountPoint mountPoint = m_currentlyParsedClient.getMountPointForLocalPath(m_currentlyParsedClient.getAbsoluteLocalRoot() + relativeLocalRoot);
                if (mountPoint != null) {
                  // We've already got a mountpoint which covers the same local path. Throw away the one persisted in client file.
                  if (!mountPoint.getRepositoryServer().getUrl().equals(repositoryServer.getUrl())
                      || !mountPoint.getRelativeRemoteRoot().equals(relativeRemoteRoot)
                      || !mountPoint.getRelativeLocalRoot().equals(relativeLocalRoot)) {
                    // Only display warning if existing mount point is NOT equal to new mount point
                    LOCATION.warningT("A mountpoint with different properties already exists. Cannot modify existing.", new Object [0]);
                  }
                }
                else {
                  try {
                    // createMountPoint can still refuse with IllegalStateException when another
                    // mount point covers this one. That is logged, and the state still advances.
                    m_currentlyParsedClient.createMountPoint(repositoryServer, relativeRemoteRoot, relativeLocalRoot);
                  }
                  catch (IllegalStateException e) {
                    LOCATION.warningT("Another mount point exists that covers the one to create while depersisting. Skipping creation of mount point.", new Object [0]);
                  }
                }
                m_state = MOUNTPOINT_STATE;
              } else {
                LOCATION.warningT ("Invalid XML detected: expected ''{0}'', found ''{1}''.", new Object[] {MOUNTPOINT, localName});
              }
              break;
            }
            
            default: {
              break;
            }
          }
          
        } catch (Exception e) {
          LogUtil.logException(LOCATION, e);
        }
      }
      
      /**
       * A closing tag moves up one level only when its name matches the current level; START_STATE
       * and END_STATE ignore closing tags. A mismatched closing tag, such as that of a rejected
       * element, logs a warning and keeps the state.
       */
      public void endElement (String namespaceURI, String localName, String rawName) throws SAXException {
        switch (m_state) {
          
          case CLIENTS_STATE: {
            if (localName.equalsIgnoreCase(CLIENTS)) {
              m_state = END_STATE;
            } else {
              LOCATION.warningT ("Invalid closing XML detected: expected ''{0}'', found ''{1}''.", new Object[] {CLIENTS, localName});
            }
            break;
          }
          
          case CLIENT_STATE: {
            if (localName.equalsIgnoreCase(CLIENT)) {
              m_state = CLIENTS_STATE;
            } else {
              LOCATION.warningT ("Invalid closing XML detected: expected ''{0}'', found ''{1}''.", new Object[] {CLIENT, localName});
            }
            break;
          }
          
          case MOUNTPOINTS_STATE: {
            if (localName.equalsIgnoreCase(MOUNTPOINTS)) {
              m_state = CLIENT_STATE;
            } else {
              LOCATION.warningT ("Invalid closing XML detected: expected ''{0}'', found ''{1}''.", new Object[] {MOUNTPOINTS, localName});
            }
            break;
          }
          
          case MOUNTPOINT_STATE: {
            if (localName.equalsIgnoreCase(MOUNTPOINT)) {
              m_state = MOUNTPOINTS_STATE;
            } else {
              LOCATION.warningT ("Invalid closing XML detected: expected ''{0}'', found ''{1}''.", new Object[] {MOUNTPOINT, localName});
            }
            break;
          }
          
          default: {
            break;
          }
        }
      }
    }
  }
  
  // -----------------------------------------------------------------------------------
  
  private static class LogicalSystemPersistance {
    
    /**
     * Names used in the *.system XML format: a system element with a name, repository servers that
     * each hold filters, and build servers. A filter element carries either a folder or a
     * workspace attribute, holding a path relative to the server's absolute remote root.
     */
    private static final String SYSTEM = "system";
    private static final String REPOSITORY_SERVERS = "repositoryServers";
    private static final String REPOSITORY_SERVER = "repositoryServer";
    private static final String BUILD_SERVERS = "buildServers";
    private static final String BUILD_SERVER = "buildServer";
    private static final String FILTERS = "filters";
    private static final String INCLUDE = "include";
    private static final String READONLY = "readonly";
    private static final String EXCLUDE = "exclude";
    private static final String NAME = "name";
    private static final String URL = "url";
    private static final String FOLDER = "folder";
    private static final String WORKSPACE = "workspace";
    
    private IConfiguration m_configuration;

    private IVirtualFile m_configFolder;
    
    /**
     * Used by the handler to find the user and password for each server URL read from a system
     * file.
     */
    private SessionContextBag m_sessionContexts;
    
    LogicalSystemPersistance(IConfiguration configuration, IVirtualFile configFolder,
        SessionContextBag sessionContexts) {
      _initConfiguration(configuration);
      _initConfigFolder(configFolder);
      _initSessionContexts(sessionContexts);
    }
    
    /**
     * Initializes this object's session contexts.
     * 
     * @param sessionContexts the control session contexts.
     * @throws IllegalArgumentException if sessionContexts is null
     */
    private void _initSessionContexts(SessionContextBag sessionContexts) {
      if (sessionContexts == null) {
        throw new IllegalArgumentException("Parameter 'sessionContexts' must be non-null.");
      }
      m_sessionContexts = sessionContexts; 
    }

    /**
     * Initializes this object's config folder.
     * 
     * @param configFolder the config folder.
     * @throws IllegalArgumentException if configFolder is null
     */
    private void _initConfigFolder(final IVirtualFile configFolder) {
      if (configFolder == null) {
        throw new IllegalArgumentException("Parameter 'configFolder' must be non-null.");
      }
      if (configFolder.exists() && configFolder.isDirectory()) {
        m_configFolder = configFolder;
      } else {
        throw new IllegalArgumentException("Parameter 'configFolder' must be an existing folder.");
      }
    }
    
    /**
     * Initializes this object's configuration.
     * 
     * @param configuration the configuration.
     * @throws IllegalArgumentException if configuration is null
     */
    private void _initConfiguration(final IConfiguration configuration) {
      if (configuration == null) {
        throw new IllegalArgumentException("Parameter 'configuration' must be non-null.");
      }
      m_configuration = configuration;
    }

    /**
     * Every entry whose name ends with '.system' (case-sensitive) is parsed on its own, and files
     * that yield no system are left out. The handler registers each system in the configuration
     * before it is returned here.
     */
    ILogicalSystem[] depersist() {
      LOCATION.pathT ("Depersisting all logical systems from folder ''{0}''.", new Object[] {m_configFolder});
      IVirtualFile[] files = m_configFolder.listFiles();
      List logicalSystems = new ArrayList(files.length);
      for (int i = 0; i < files.length; i++) {
        IVirtualFile systemFile = files[i];
        if (systemFile.getName().endsWith(".system")) {
          ILogicalSystem logicalSystem = depersistLogicalSystemFile(systemFile);
          if (logicalSystem != null) {
            logicalSystems.add(logicalSystem);
          }
        }
      }
      
      return (ILogicalSystem[]) logicalSystems.toArray(new ILogicalSystem[logicalSystems.size()]);
    }
    
    /**
     * Makes the folder match the given collection: stale *.system files are deleted first, then
     * every system is written. Example: the folder holds A.system and B.system and the collection
     * holds only A, so B.system is deleted and A.system is rewritten. File names are matched
     * exactly.
     */
    void persist(Collection logicalSystems) {
      LOCATION.pathT ("Persisting logical systems... from ''{0}'' to ''{1}''.", new Object[] {m_configuration, m_configFolder});
      
      // get all existing system files
      IVirtualFile[] files = m_configFolder.listFiles();
      Map persistedLogicalSystems = new HashMap(files.length);
      for (int i = 0; i < files.length; i++) {
        IVirtualFile systemFile = files[i];
        if (systemFile.getName().endsWith(".system")) {
          persistedLogicalSystems.put(systemFile.getName(), systemFile);
        }
      }
      
      // remove the ones that are also in the logicalSystems collection
      for (Iterator systems = logicalSystems.iterator(); systems.hasNext();) {
        ILogicalSystem system = (ILogicalSystem) systems.next();
        String fileName = system.getName() + ".system";
        if (persistedLogicalSystems.containsKey(fileName)) {
          persistedLogicalSystems.remove(fileName);
        }
      }
      
      // What's left are those persisted systems that are not stored internally.
      // These will be deleted.
      for (Iterator systemsToDelete = persistedLogicalSystems.values().iterator(); systemsToDelete.hasNext();) {
        IVirtualFile systemToDelete = (IVirtualFile) systemsToDelete.next();
        systemToDelete.delete();
      }
      
      // Write all logical systems
      for (Iterator systems = logicalSystems.iterator(); systems.hasNext();) {
        ILogicalSystem logicalSystem = (ILogicalSystem) systems.next();
        _persistLogicalSystem(logicalSystem);
      }
      
      LOCATION.pathT("Persisting logical systems... done.", new Object[0]);
    }
    
    /**
     * Writes one system file as UTF-8 XML, with every value escaped by Encoder.encodeXml. An
     * IOException is logged, the remaining systems are still written, and the writer is closed in
     * every case.
     */
    private void _persistLogicalSystem(ILogicalSystem logicalSystem) {
      IVirtualFile logicalSystemFile =
          m_configFolder.getFileService().constructFile(m_configFolder, logicalSystem.getName() + ".system");
      BufferedWriter bufferedWriter = null;
      
      try {
        bufferedWriter =
            new BufferedWriter(new OutputStreamWriter(m_configFolder.getFileService().constructFileOutputStream(logicalSystemFile), "UTF-8"));
        bufferedWriter.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
        bufferedWriter.newLine();
        bufferedWriter.write("<" + SYSTEM + " " + NAME + "=\"" + Encoder.encodeXml(logicalSystem.getName()) + "\">");
        
        bufferedWriter.newLine();
        bufferedWriter.write("\t<" + REPOSITORY_SERVERS + ">");
        bufferedWriter.newLine();
        for (Iterator repositoryServers = logicalSystem.repositoryServers(); repositoryServers.hasNext();) {
          IRepositoryServer repositoryServer = (IRepositoryServer) repositoryServers.next();
          
          bufferedWriter.newLine();
          bufferedWriter.write("\t\t<" + REPOSITORY_SERVER + " " + URL + "=\"" + Encoder.encodeXml(repositoryServer.getUrl()) + "\">");
          bufferedWriter.newLine();
          bufferedWriter.write("\t\t\t<" + FILTERS + ">");
          bufferedWriter.newLine();
          for (Iterator filters = repositoryServer.filters(); filters.hasNext();) {
            IFilter filter = (IFilter) filters.next();
            // Filter paths are stored relative to the server's absolute remote root by cutting off
            // that many leading characters. Example: root '/ws/' (4 characters) and filter path
            // '/ws/src/' store 'src/'.
            String relativeRemoteFilterPath = filter.getFilterPath().substring(repositoryServer.getAbsoluteRemoteRoot().length());
            // Only filters whose class is exactly WorkspaceFilter count as workspace filters;
            // every other class, subclasses included, is written with the folder attribute.
            final boolean isWorkspaceFilter = filter.getClass () == WorkspaceFilter.class;

            // Exclude filters of the workspace kind are skipped with a warning and not stored in
            // the file, so the exclude lines that are written always use the folder attribute.
            if (filter.getFilterType() == VfsFilterType.EXCLUDE) {
              if (isWorkspaceFilter) {
                LOCATION.warningT ("Skipped to persist workspace filter of type EXCLUDE ({0}).", new Object [] {filter.getFilterPath ()});
                continue;
              }
              else {
                bufferedWriter.write ("\t\t\t\t<" + EXCLUDE + " " + (isWorkspaceFilter ? WORKSPACE : FOLDER) + "=\"" + Encoder.encodeXml(relativeRemoteFilterPath) + "\" />");
              }
            }
            else if (filter.getFilterType() == VfsFilterType.READONLY) {
              bufferedWriter.write ("\t\t\t\t<" + READONLY + " " + (isWorkspaceFilter ? WORKSPACE : FOLDER) + "=\"" + Encoder.encodeXml(relativeRemoteFilterPath) + "\" />");
            }
            else if (filter.getFilterType() == VfsFilterType.INCLUDE) {
              bufferedWriter.write("\t\t\t\t<" + INCLUDE + " " + (isWorkspaceFilter ? WORKSPACE : FOLDER) + "=\"" + Encoder.encodeXml(relativeRemoteFilterPath) + "\" />");
            }
            else {
              // An unknown filter type throws IllegalStateException. The IOException catch below
              // does not take it, so it leaves this method and saveAll after the writer is closed
              // in finally.
              throw new IllegalStateException("Unknown filter type: " + filter.getFilterType());
            }
            bufferedWriter.newLine();
          }
          bufferedWriter.write("\t\t\t</" + FILTERS + ">");
          bufferedWriter.newLine();
          bufferedWriter.write("\t\t</" + REPOSITORY_SERVER + ">");
          bufferedWriter.newLine();
        }
        bufferedWriter.newLine();
        bufferedWriter.write("\t</" + REPOSITORY_SERVERS + ">");
        bufferedWriter.newLine();
        
        bufferedWriter.newLine();
        bufferedWriter.write("\t<" + BUILD_SERVERS + ">");
        bufferedWriter.newLine();
        for (Iterator buildServers = logicalSystem.buildServers(); buildServers.hasNext();) {
          IBuildServer buildServer = (IBuildServer) buildServers.next();
          
          bufferedWriter.newLine();
          bufferedWriter.write("\t\t<" + BUILD_SERVER + " " + URL + "=\"" + Encoder.encodeXml(buildServer.getUrl()) + "\"/>");
          bufferedWriter.newLine();
        }
        bufferedWriter.newLine();
        bufferedWriter.write("\t</" + BUILD_SERVERS + ">");
        
        bufferedWriter.newLine();
        bufferedWriter.write("</" + SYSTEM + ">");
        bufferedWriter.newLine();
        
        bufferedWriter.close();
      } catch (IOException e) {
        LogUtil.logException(LOCATION, e);
      } finally {
        if (bufferedWriter != null) {
          try {
            bufferedWriter.close();
          } catch (IOException ignore) {
            // nothing more to do
          }
        }
      }
    }
    
    /**
     * Parses one system file. A parse failure is logged, but a system created before the failure
     * is still returned. The name inside the file must match the file name ignoring case:
     * 'DEV.system' holding the name 'dev' is accepted, while 'old.system' holding 'dev' is
     * rejected with a warning.
     */
    private ILogicalSystem depersistLogicalSystemFile(IVirtualFile logicalSystemFile) {
      DepersistHandler handler = new DepersistHandler(m_configuration, m_sessionContexts);
      try {
        InputSource inputSource = new InputSource(m_configFolder.getFileService().constructFileInputStream(logicalSystemFile));
        
        XMLReader parser = SAXParserFactory.newInstance().newSAXParser().getXMLReader();
        parser.setContentHandler(handler);
        parser.setFeature("http://xml.org/sax/features/namespaces", true);
        disableExternalEntities(parser);
        
        LOCATION.pathT ("Depersisting logical system... from file ''{0}''.", new Object[] {logicalSystemFile});
        parser.parse(inputSource);
        LOCATION.pathT ("Depersisting logical system... done.", new Object[0]);
      } catch (Exception x) {
        LogUtil.logException(LOCATION, x);
        LOCATION.pathT ("Depersisting logical system... done with problems.", new Object[0]);
      }
      
      ILogicalSystem logicalSystem = handler.getDepersistedLogicalSystem();
      if (logicalSystem == null) {
        LOCATION.warningT("Skipped logical system file ''{0}'' (problem while depersisting, maybe invalid XML).", new Object[] {logicalSystemFile.getName()});
        return null;
      }
      
      if (!(logicalSystem.getName() + ".system").equalsIgnoreCase(logicalSystemFile.getName())) {
        LOCATION.warningT("Skipped logical system file ''{0}'' (system name in XML doesn't match filename).", new Object[] {logicalSystemFile.getName()});
        return null;
      }
      
      return handler.getDepersistedLogicalSystem();
    }
    
    /**
     * State machine for one system file. SYSTEM branches to REPOSITORY_SERVERS or BUILD_SERVERS;
     * repository servers nest FILTERS and then single filter elements, and build servers nest
     * single build server elements. A rejected element keeps the current state, so its children
     * are skipped with warnings.
     */
    private static class DepersistHandler extends DefaultHandler {
      
      private static final int START_STATE = 0;
      private static final int SYSTEM_STATE = 1;
      private static final int REPOSITORY_SERVERS_STATE = 2;
      private static final int REPOSITORY_SERVER_STATE = 3;
      private static final int FILTERS_STATE = 4;
      private static final int BUILD_SERVERS_STATE = 5;
      private static final int BUILD_SERVER_STATE = 6;
      private static final int FILTER_STATE = 7;

      private int m_state = START_STATE;
      private IConfiguration m_configuration;
      private SessionContextBag m_sessionContexts;
      /**
       * Set once the system element is accepted, either as a new system or as the existing one
       * with that name. It stays null if the file has no valid system element.
       */
      private ILogicalSystem m_depersistedLogicalSystem = null;
      /**
       * Server that the following filter elements are added to. A rejected repository server does
       * not replace it, but that server's filters then arrive in REPOSITORY_SERVERS_STATE and are
       * skipped.
       */
      private IRepositoryServer m_depersistedRepositoryServer = null;
      
      DepersistHandler(IConfiguration configuration, SessionContextBag sessionContexts) {
        _initConfiguration(configuration);
        _initSessionContexts(sessionContexts);
      }
    
      /**
       * Initializes this object's session contexts.
       * 
       * @param sessionContexts the session contexts.
       * @throws IllegalArgumentException if sessionContexts is null
       */
      private void _initSessionContexts(SessionContextBag sessionContexts) {
        if (sessionContexts == null) {
          throw new IllegalArgumentException("Parameter 'sessionContexts' must be non-null.");
        }
        m_sessionContexts = sessionContexts;
      }
      
      /**
       * Initializes this object's configuration.
       * 
       * @param configuration the configuration.
       * @throws IllegalArgumentException if configuration is null
       */
      private void _initConfiguration(final IConfiguration configuration) {
        if (configuration == null) {
          throw new IllegalArgumentException("Parameter 'configuration' must be non-null.");
        }
        m_configuration = configuration;
      }

      ILogicalSystem getDepersistedLogicalSystem() {
        return m_depersistedLogicalSystem;
      }
      
      public void startElement(String namespaceURI, String localName, String rawName, Attributes attributes) {
        try {
          switch (m_state) {
            
            case START_STATE: {
              if (localName.equalsIgnoreCase(SYSTEM)) {
                String systemName = attributes.getValue(NAME);
                
                if (systemName == null || systemName.length() == 0) {
                  LOCATION.warningT ("Invalid XML detected: no attribute ''{0}'' found.", new Object[] {NAME});
                  break;
                }
                LOCATION.pathT ("Depersisting logical system... found ''{0}'' with name ''{1}''.", new Object[] {SYSTEM, systemName});
                
                // A duplicate name reuses the system already registered, so a second file naming
                // the same system adds its servers to it; the duplicate exception is logged.
                try {
                  m_depersistedLogicalSystem = m_configuration.createLogicalSystem(systemName);
                } catch (IllegalStateException e) {
                  m_depersistedLogicalSystem = m_configuration.getLogicalSystem(systemName);
                  LogUtil.logException(LOCATION, e);
                }
                m_state = SYSTEM_STATE;
              } else {
                LOCATION.warningT ("Invalid XML detected: expected ''{0}'', found ''{1}''.", new Object[] {SYSTEM, localName});
              }
              break;
            }
            
            case SYSTEM_STATE: {
              if (localName.equalsIgnoreCase(REPOSITORY_SERVERS)) {
                LOCATION.pathT ("Depersisting logical system... found ''{0}''", new Object[] {REPOSITORY_SERVERS});
                m_state = REPOSITORY_SERVERS_STATE;
              }
              else if (localName.equalsIgnoreCase(BUILD_SERVERS)) {
                LOCATION.pathT ("Depersisting logical system... found ''{0}''", new Object[] {BUILD_SERVERS});
                m_state = BUILD_SERVERS_STATE;
              }
              else {
                LOCATION.warningT ("Invalid XML detected: expected ''{0}'' or ''{1}'', found ''{2}''.", new Object[] {REPOSITORY_SERVERS, BUILD_SERVERS, localName});
              }
              break;
            }
            
            case REPOSITORY_SERVERS_STATE: {
              if (localName.equalsIgnoreCase(REPOSITORY_SERVER)) {
                // Only a null URL is rejected here. Credentials come from the session context
                // bag's lookup with fallback for this URL, which is why user.xml is loaded before
                // the system files.
                String serverUrl = SessionContextBag.assureTrailingSlash(attributes.getValue(URL));
                
                if (serverUrl == null) {
                  LOCATION.warningT ("Invalid XML detected: no attribute ''{0}'' found.", new Object[] {URL});
                  break;
                }
                LOCATION.pathT ("Depersisting logical system... found ''{0}'' with URL ''{1}''.", new Object[] {REPOSITORY_SERVER, serverUrl});
                
                ISessionContext sessionContext = m_sessionContexts.getSessionContextForServerWithFallback (serverUrl);
                try {
                  // A malformed URL or a server already in this system keeps
                  // REPOSITORY_SERVERS_STATE and is skipped. Any other exception reaches the outer
                  // catch and is logged.
                  m_depersistedRepositoryServer = m_depersistedLogicalSystem.addRepositoryServer(serverUrl, sessionContext.getUser(), sessionContext.getPassword());
                } catch (MalformedURLException e) {
                  LOCATION.warningT("Malformed URL detected: ''{0}''.", new Object[] {serverUrl});
                  break;
                } catch (IllegalStateException e) {
                  LOCATION.warningT("Server already exists: ''{0}''.", new Object[] {serverUrl});
                  break;
                }
                m_state = REPOSITORY_SERVER_STATE;
              } else {
                LOCATION.warningT("Invalid XML detected: expected ''{0}'', found ''{1}''.", new Object[] {REPOSITORY_SERVER, localName});
              }
              break;
            }
            
            case REPOSITORY_SERVER_STATE:
              if (localName.equalsIgnoreCase(FILTERS)) {
                LOCATION.pathT("Depersisting logical system... found ''{0}''.", new Object[] {FILTERS});
                m_state = FILTERS_STATE;
              } else {
                LOCATION.warningT("Invalid XML detected: expected ''{0}'', found ''{1}''.", new Object[] {FILTERS, localName});
              }
              break;
            
            case FILTERS_STATE: {
              // The filter path is read before the element name is checked. An element with
              // neither a folder nor a workspace attribute therefore throws from
              // isWorkspaceFilter, is logged by the outer catch and keeps FILTERS_STATE.
              final String relativeRemoteFolderPath = getFilterPath(attributes);
              
              if (localName.equalsIgnoreCase(INCLUDE)) {
                LOCATION.pathT("Depersisting logical system... found ''{0}''.", new Object[] {INCLUDE});
                if (isWorkspaceFilter (attributes)) {
                  m_depersistedRepositoryServer.setWorkspaceFilter(relativeRemoteFolderPath, VfsFilterType.INCLUDE);
                }
                else {
                  m_depersistedRepositoryServer.setFilter(relativeRemoteFolderPath, VfsFilterType.INCLUDE);
                }
                m_state = FILTER_STATE;
              }
              else if (localName.equalsIgnoreCase(READONLY)) {
                LOCATION.pathT ("Depersisting logical system... found ''{0}''.", new Object[] {READONLY});
                if (isWorkspaceFilter (attributes)) {
                  m_depersistedRepositoryServer.setWorkspaceFilter(relativeRemoteFolderPath, VfsFilterType.READONLY);
                }
                else {
                  m_depersistedRepositoryServer.setFilter(relativeRemoteFolderPath, VfsFilterType.READONLY);
                }
                m_state = FILTER_STATE;
              }
              else if (localName.equalsIgnoreCase(EXCLUDE)) {
                LOCATION.pathT("Depersisting logical system... found ''{0}''.", new Object[] {EXCLUDE});
                // Exclude filters are always set as plain filters, whichever attribute held the
                // path.
                m_depersistedRepositoryServer.setFilter(relativeRemoteFolderPath, VfsFilterType.EXCLUDE);
                m_state = FILTER_STATE;
              }
              else {
                LOCATION.warningT("Invalid XML detected: found ''{0}''.", new Object[] {localName});
              }
              break;
            }
            
            // Handled like repository servers: credentials come from the session context bag,
            // duplicates and malformed URLs are skipped, and no filters follow.
            case BUILD_SERVERS_STATE: {
              if (localName.equalsIgnoreCase(BUILD_SERVER)) {
                String serverUrl = SessionContextBag.assureTrailingSlash(attributes.getValue(URL));
                
                if (serverUrl == null) {
                  LOCATION.warningT("Invalid XML detected: no attribute ''{0}'' found.", new Object[] {URL});
                  break;
                }
                LOCATION.pathT("Depersisting logical system... found ''{0}'' with URL ''{1}''.", new Object[] {BUILD_SERVER, serverUrl});
                
                ISessionContext sessionContext = m_sessionContexts.getSessionContextForServerWithFallback(serverUrl);
                try {
                  m_depersistedLogicalSystem.addBuildServer(serverUrl, sessionContext.getUser(), sessionContext.getPassword ());
                } catch (MalformedURLException e) {
                  LOCATION.warningT("Malformed URL detected: ''{0}''.", new Object[] {serverUrl});
                  break;
                } catch (IllegalStateException e) {
                  LOCATION.warningT("Server already exists: ''{0}''.", new Object[] {serverUrl});
                  break;
                }
                m_state = BUILD_SERVER_STATE;
              } else {
                LOCATION.warningT ("Invalid XML detected: expected ''{0}'', found ''{1}''.", new Object[] {BUILD_SERVER, localName});
              }
              break;
            }
            
            default: {
              break;
            }
          }
        } catch (Exception e) {
          LogUtil.logException(LOCATION, e);
        }
      }
      
      /**
       * Uses the folder attribute when both are present, the same preference as isWorkspaceFilter.
       */
      private static String getFilterPath (Attributes attributes) {
        if (isWorkspaceFilter (attributes)) {
          return attributes.getValue (WORKSPACE);
        }
        return attributes.getValue (FOLDER);
      }

      /**
       * Folder wins over workspace. With neither attribute it throws an IllegalArgumentException
       * without a message, which the caller's catch logs.
       */
      private static boolean isWorkspaceFilter (Attributes attributes) {
        if (attributes.getValue (FOLDER) != null) return false;
        if (attributes.getValue (WORKSPACE) != null) return true;
        throw new IllegalArgumentException();
      }

      /**
       * A closing tag moves one level up when its name matches. SYSTEM_STATE and START_STATE fall
       * to default, so the closing system tag leaves the state unchanged.
       */
      public void endElement (String namespaceURI, String localName, String rawName) throws SAXException {
        
        switch (m_state) {
          
          case REPOSITORY_SERVERS_STATE: {
            if (localName.equalsIgnoreCase(REPOSITORY_SERVERS)) {
              m_state = SYSTEM_STATE;
            } else {
              LOCATION.warningT ("Invalid closing XML detected: expected ''{0}'', found ''{1}''.", new Object[] {REPOSITORY_SERVERS, localName});
            }
            break;
          }
          
          case REPOSITORY_SERVER_STATE: {
            if (localName.equalsIgnoreCase(REPOSITORY_SERVER)) {
              m_state = REPOSITORY_SERVERS_STATE;
            } else {
              LOCATION.warningT ("Invalid closing XML detected: expected ''{0}'', found ''{1}''.", new Object[] {REPOSITORY_SERVER, localName});
            }
            break;
          }
          
          case FILTERS_STATE: {
            if (localName.equalsIgnoreCase(FILTERS)) {
              m_state = REPOSITORY_SERVER_STATE;
            } else {
              LOCATION.warningT ("Invalid closing XML detected: expected ''{0}'', found ''{1}''.", new Object[] {FILTERS, localName});
            }
            break;
          }
          
          case BUILD_SERVERS_STATE: {
            if (localName.equalsIgnoreCase(BUILD_SERVERS)) {
              m_state = SYSTEM_STATE;
            } else {
              LOCATION.warningT ("Invalid closing XML detected: expected ''{0}'', found ''{1}''.", new Object[] {BUILD_SERVERS, localName});
            }
            break;
          }
          
          case BUILD_SERVER_STATE: {
            if (localName.equalsIgnoreCase(BUILD_SERVER)) {
              m_state = BUILD_SERVERS_STATE;
            } else {
              LOCATION.warningT ("Invalid closing XML detected: expected ''{0}'', found ''{1}''.", new Object[] {BUILD_SERVER, localName});
            }
            break;
          }
          // Filter elements have no children, so any closing tag here returns to FILTERS_STATE
          // without a name check.
          case FILTER_STATE: {
            m_state = FILTERS_STATE;
            break;
          }
          default:
            break;
        }
      }
    }
  }
}
