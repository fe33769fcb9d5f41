package com.dranero.dtr.client.lib.deltavlib;

import com.sap.tc.logging.Location;
import com.dranero.dtr.client.lib.protocol.IConnectionTemplate;
import com.dranero.dtr.client.lib.protocol.ISessionContext;
import com.dranero.dtr.client.lib.protocol.session.SessionContext;
import com.dranero.dtr.client.lib.protocol.templates.ITemplateProvider;
import com.dranero.dtr.client.lib.protocol.templates.InvalidTemplateIDException;
import com.dranero.dtr.client.lib.protocol.templates.TemplateException;
import com.dranero.dtr.client.lib.protocol.templates.TemplateSerializer;
import com.dranero.dtr.client.lib.protocol.util.LogUtil;
import com.dranero.dtr.client.lib.vfs.config.impl.SessionContextBag;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * A class that provides connection templates.
 *
 * @see    com.dranero.dtr.client.lib.protocol.templates.ITemplateProvider
 */
public final class TemplateProvider
    implements ITemplateProvider
{

    private static final Location LOCATION = Location.getLocation(TemplateProvider.class);

    /**
     * A template's id is its index in this list. Removed templates leave a null slot, so the ids
     * of the other templates never shift.
     */
    private List _templatesById;

    /**
     * The only constructor.
     */
    public TemplateProvider() {
        final String METHOD = "TemplateProvider";

        _templatesById = new ArrayList();
        LOCATION.debugT(METHOD, "Constructing ''{0}''.", new Object[] {this});
    }

    /**
     * @param   connectionTemplate  non-null.
     * @return  id of template.
     * @see     com.dranero.dtr.client.lib.protocol.templates.ITemplateProvider#addConnectionTemplate(IConnectionTemplate)
     */
    public synchronized int addConnectionTemplate(IConnectionTemplate connectionTemplate) {
        final String METHOD = "addConnectionTemplate";

        LOCATION.infoT(METHOD, "ADDING TEMPLATE ''{0}''.", new Object[] {connectionTemplate});
        if ( connectionTemplate == null ) {
            throw new IllegalArgumentException("Parameter 'connectionTemplate' must be non-null.");
        }

        // The new id is the index just appended. The same URL can be added twice; the two ids then
        // match together, and removeConnectionTemplate drops neither of them.
        _templatesById.add(connectionTemplate);

        LOCATION.infoT(METHOD, "REGISTRERED TEMPLATES:");
        if(_templatesById.size()==0) {
            LOCATION.errorT(METHOD, "TEMPLATE PROVIDER IS EMPTY");
            throw new IllegalStateException("TEMPLATE PROVIDER IS EMPTY");
        }

        for (int i=0; i<_templatesById.size(); i++) {
            LOCATION.infoT(METHOD, "\t{0}", new Object[] {_templatesById.get(i)});
        }

        return (_templatesById.size()-1);
    }

    /**
     * @param  templateId  id of template to get.
     * @return the stored template.
     * @see    com.dranero.dtr.client.lib.protocol.templates.ITemplateProvider#getConnectionTemplate(int)
     */
    public synchronized IConnectionTemplate getConnectionTemplate(int templateId)
      throws InvalidTemplateIDException
    {
        final String METHOD = "getConnectionTemplate(int)";

        if(_templatesById.size()==0) {
            LOCATION.warningT(METHOD, "TEMPLATE PROVIDER IS EMPTY");
        }

        // An id outside 0..size-1 makes the list throw IndexOutOfBoundsException. A removed id
        // returns null. An empty provider only logs a warning.
        IConnectionTemplate template = (IConnectionTemplate)_templatesById.get(templateId);

        return template;
    }

    /**
     * @param  serverUrl  an URL from a server.
     * @return a connection template which has an equal serverUrl_.
     * @see    com.dranero.dtr.client.lib.protocol.templates.ITemplateProvider#getConnectionTemplate(String)
     */
    public synchronized IConnectionTemplate getConnectionTemplate(String serverUrl) {
        final String METHOD = "getConnectionTemplate(String)";

        IConnectionTemplate template = null;

        if(_templatesById.size()==0) {
            LOCATION.warningT(METHOD, "TEMPLATE PROVIDER IS EMPTY");
        }

        // Matches come back in ascending id order, so the template with the lowest id wins. The
        // result is null when nothing matches.
        int[] matches = searchTemplate(serverUrl);

        if( matches.length > 0 ) {
            template = (IConnectionTemplate)_templatesById.get(matches[0]);
        }

        return template;
    }

    // Helper methods.

    /**
     * Returns the id's of the connection templates which have an equal serverUrl_
     *
     * @param   url  URL of the server to be looking for.
     * @return  id's of the connection templates matching to parameter serverURL.
     */
    public synchronized int[] searchTemplate(String url) {
        String urlToFind = canonicalizeUrl(url);
        int count = 0;

        int n = _templatesById.size();
        BitSet resultSet = new BitSet(n);

        for( int i = 0; i < n; i++ ) {
            IConnectionTemplate template = (IConnectionTemplate)_templatesById.get(i);
            if( template != null ) {
                if( canonicalizeUrl(template.getUrl()).equals(urlToFind) ) {
                    resultSet.set(i);
                    count++;
                }
            }
        }

        int[] result = new int[count];
        if( count == 1 ) {
            // With a single bit set, length() - 1 is that bit's index. For example, only bit 3 set
            // gives length 4, so the index is 3.
            result[0] = resultSet.length() - 1;
        }
        else if( count > 1 ) {
            int j = 0;
            // Fills the result in ascending id order.
            for( int i = 0; i < n; i++ ) {
                if( resultSet.get(i) ) {
                    result[j++] = i;
                }
            }
        }

        return result;
    }

    /**
     * @param   newConnectionTemplate  the new connection template.
     * @return  id of template.
     * @see     com.dranero.dtr.client.lib.protocol.templates.ITemplateProvider#replaceConnectionTemplate(IConnectionTemplate)
     */
    public synchronized int replaceConnectionTemplate(IConnectionTemplate newConnectionTemplate) {
        final String METHOD = "replaceConnectionTemplate";

        LOCATION.warningT(METHOD, "REPLACING TEMPLATE ''{0}''.", new Object[] {newConnectionTemplate});
        int result = 0;
        // The old template is found by the new template's URL. A unique match keeps its id and
        // takes the new template in its slot.
        int oldId = removeConnectionTemplate(newConnectionTemplate);

        if( oldId >= 0 ) {
            _templatesById.set(oldId, newConnectionTemplate);
            result = oldId;
        }
        else {
            // If there is no unique match (none, or several), the new template is appended under a
            // fresh id.
            _templatesById.add(newConnectionTemplate);
            result = _templatesById.size() - 1;
        }

        LOCATION.infoT(METHOD, "REGISTRERED TEMPLATES:");
        if(_templatesById.size()==0) {
            LOCATION.errorT(METHOD, "TEMPLATE PROVIDER IS EMPTY");
            throw new IllegalStateException("TEMPLATE PROVIDER IS EMPTY");
        }

        for( int i = 0; i < _templatesById.size(); i++ ) {
            LOCATION.infoT(METHOD, "\t{0}", new Object[] {_templatesById.get(i)});
        }

        return result;
    }

    /**
     * Puts a new connection template into the storage of the provider.
     * If there is an old template with an equal server URL, the old template
     * will be removed. If there is no old template, the new template will be
     * put as a new one to the storage.
     *
     * @param   oldTemplate            the template to be replaced.
     * @param   newConnectionTemplate  the new connection template.
     * @return  the id of the new connection template.
     */
    public synchronized int replaceConnectionTemplate(IConnectionTemplate oldTemplate,
                                                         IConnectionTemplate newConnectionTemplate) {
        final String METHOD = "replaceConnectionTemplate(old,new)";

        LOCATION.warningT(METHOD, "REPLACING TEMPLATE ''{0}'' by ''{1}''.", new Object[] {oldTemplate, newConnectionTemplate});
        int result = 0;
        // The old template is found by its URL, not by identity. The new template may carry a
        // different URL.
        int oldId = removeConnectionTemplate(oldTemplate);

        if( oldId >= 0 ) {
            _templatesById.set(oldId, newConnectionTemplate);
            result = oldId;
        }
        else {
            _templatesById.add(newConnectionTemplate);
            result = _templatesById.size() - 1;
        }

        LOCATION.infoT(METHOD, "REGISTRERED TEMPLATES:");
        if(_templatesById.size()==0) {
            LOCATION.errorT(METHOD, "TEMPLATE PROVIDER IS EMPTY");
            throw new IllegalStateException("TEMPLATE PROVIDER IS EMPTY");
        }

        for( int i = 0; i < _templatesById.size(); i++ ) {
            LOCATION.infoT(METHOD, "\t{0}", new Object[] {_templatesById.get(i)});
        }

        return result;
    }

    /**
     * Removes an connection template associated with an serverUrl_.
     *
     * @param   connectionTemplate  the connection template.
     * @return  id of the removed template.
     */
    public synchronized int removeConnectionTemplate(IConnectionTemplate connectionTemplate) {
        final String METHOD = "removeConnectionTemplate";

        int result = -1;

        LOCATION.warningT(METHOD, "REMOVING TEMPLATE ''{0}''.", new Object[] {connectionTemplate});
        if( connectionTemplate == null ) {
            return result;
        }

        String serverUrl = canonicalizeUrl(connectionTemplate.getUrl());
        int templateIds[] = searchTemplate(serverUrl);

        // Only a unique match is removed. With zero or several matches the list is unchanged and
        // -1 is returned.
        if( (templateIds != null) && (templateIds.length == 1) ) {
            result = templateIds[0];
            // The slot is set to null rather than removed, so the ids of later templates stay
            // valid.
            _templatesById.set(result, null);
        }
        else {
            LOCATION.warningT(METHOD, "No template ID found for template \"{0}\"", new Object[] {connectionTemplate});
        }

        if(_templatesById.size()==0) {
            LOCATION.warningT(METHOD, "TEMPLATE PROVIDER IS EMPTY");
        }

        return result;
    }

    /**
     * Returns an iterator for iterating through the set of
     * connection templates.
     *
     * @return  iterator for iterating through the set of
     *          connection templates.
     */
    public synchronized Iterator iterator() {
        // This is a snapshot that skips null slots. Later changes to the provider don't affect an
        // iteration in progress.
        List result = new ArrayList();
        Iterator iter = _templatesById.iterator();

        while( iter.hasNext() ) {
            Object o = iter.next();
            if( o != null ) {
                result.add(o);
            }
        }
        return result.iterator();
    }

    //from ITemplateProvider interface
    public synchronized List listConnectionTemplates() {
        // A read-only snapshot of the list. It includes the null slots of removed
        // templates; later changes are not shown.
        return Collections.unmodifiableList(new ArrayList(_templatesById));
    }

    public synchronized void persist(OutputStream outputStream) throws IOException {
        new TemplateSerializer(this).serialize(outputStream);
    }

    public synchronized void depersist(InputStream inputStream, SessionContextBag sessionContexts) {
        try {
            new TemplateSerializer(this).initialize(inputStream);
            for( Iterator iter = _templatesById.iterator(); iter.hasNext(); ) {
                IConnectionTemplate template = (IConnectionTemplate)iter.next();
                // removed templates leave null slots
                if( template == null ) {
                    continue;
                }
                String serverUrl = canonicalizeUrl(template.getUrl());
                ISessionContext ctx = sessionContexts.getSessionContextForServer(serverUrl);
                // The server's own context comes first, then the default context. Otherwise a new
                // context is registered for this URL.
                if( ctx == null ) {
                    ctx = sessionContexts.getDefaultSessionContext();
                    if( ctx == null ) {
                        ctx = new SessionContext();
                        try {
                            sessionContexts.setSessionContextForServer(serverUrl, ctx);
                        }
                        catch( MalformedURLException e ) {
                            // The new context is still used for this template even when
                            // registering it fails.
                            LogUtil.logException(LOCATION, e);
                        }
                    }
                }

                String user = ctx.getUser();
                String password = ctx.getPassword();

                // User and password are copied into the template's own session context, not shared
                // with ctx.
                template.getSessionContext().setUser(user);
                template.getSessionContext().setPassword(password);
            }
        }
        catch( IOException e ) {
            // Load errors are logged and not rethrown, so the caller gets no failure signal.
            LogUtil.logException(LOCATION, e);
        }
        catch( TemplateException e ) {
            LogUtil.logException(LOCATION, e);
        }
    }

    // private helper methods...

    private String canonicalizeUrl(String url) {
        if( url == null ) {
            return url;
        }

        // This runs at most once: after one append the URL ends with "/". A null URL is returned
        // unchanged.
        while (! url.endsWith("/") ) {
            url = url.concat("/");
        }

        return url;
    }

    /**
     * Turns the checked ClassNotFoundException into an Error, so callers need no throws clause.
     */
    static Class class$(String className) {
        try {
            return Class.forName(className);
        }
        catch( ClassNotFoundException localClassNotFoundException ) {
            throw new NoClassDefFoundError(localClassNotFoundException.getMessage());
        }
    }

}
