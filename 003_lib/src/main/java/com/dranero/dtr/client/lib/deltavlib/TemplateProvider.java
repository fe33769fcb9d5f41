/*
 * Keeps connection templates in a list where each template's id is its index in that list. Adding
 * appends a template, and removing sets its slot to null, so the ids of the other templates never
 * shift. Lookups by URL compare canonicalized URLs, meaning URLs with a trailing slash added, and
 * return the lowest matching index first. The replace methods first remove a template by URL, then
 * either reuse the freed slot or append. depersist hands the stream to a TemplateSerializer and
 * then copies a user and password from the matching session context into each template held. Every
 * public method synchronizes on the provider, so nested calls such as replace → remove → search
 * re-enter the same lock.
 */
package com.dranero.dtr.client.lib.deltavlib;

import com.dranero.dtr.client.lib.protocol.IConnectionTemplate;
import com.dranero.dtr.client.lib.protocol.ISessionContext;
import com.dranero.dtr.client.lib.protocol.session.SessionContext;
import com.dranero.dtr.client.lib.protocol.templates.ITemplateProvider;
import com.dranero.dtr.client.lib.protocol.templates.InvalidTemplateIDException;
import com.dranero.dtr.client.lib.protocol.templates.TemplateException;
import com.dranero.dtr.client.lib.protocol.templates.TemplateSerializer;
import com.dranero.dtr.client.lib.protocol.util.LogUtil;
import com.sap.tc.logging.Location;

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
 *  The <code>TemplateProvider</code> implements all features of a <code>ServerTemplate</code> provider
 *  and additionally provides the transportation capabilities of
 *  <code>ServerTemplate</code>s as well as a search feature.
 */
public final class TemplateProvider implements ITemplateProvider {



    /**
     *  Creates a new object.
     */
    public TemplateProvider() {
        final String METHOD = "TemplateProvider";
        LOCATION.debugT(METHOD, "Constructing \'\'{0}\'\'.", new Object[]{this});
    }



    /** @see TemplateProvider */
    public synchronized int addConnectionTemplate(IConnectionTemplate connectionTemplate){
        final String METHOD = "addConnectionTemplate";

        LOCATION.infoT(METHOD,"ADDING TEMPLATE \'\'{0}\'\'.", new Object[]{connectionTemplate});

        // The template is logged before this check, so a null argument still appears in the log
        // before it is rejected.
        if ( connectionTemplate == null ) throw new IllegalArgumentException( "Parameter \'connectionTemplate\' must be non-null." );

        _templatesById.add(connectionTemplate);

        LOCATION.infoT(METHOD,"REGISTRERED TEMPLATES:");
        if (_templatesById.size() == 0) {
            LOCATION.errorT( METHOD, "TEMPLATE PROVIDER IS EMPTY" );
            throw new IllegalStateException("TEMPLATE PROVIDER IS EMPTY");
        }

        for ( int i = 0; i < _templatesById.size(); i++ ) {
            LOCATION.infoT( METHOD, "\t{0}", new Object[]{_templatesById.get(i)} );
        }
        // The new id is the last index, and null slots are never reused. For example, with three
        // slots, one of them null, the next add returns id 3.
        return _templatesById.size() - 1;
    }



    /** @see TemplateProvider */
    public synchronized IConnectionTemplate getConnectionTemplate(int templateId)
    throws InvalidTemplateIDException {
        final String METHOD = "getConnectionTemplate(int)";
        if ( _templatesById.size() == 0 ) {
            LOCATION.warningT( METHOD, "TEMPLATE PROVIDER IS EMPTY" );
        }
        // An id outside the list makes ArrayList.get throw IndexOutOfBoundsException, and the id
        // of a removed template yields null.
        return (IConnectionTemplate) _templatesById.get(templateId);
    }



    /** @see TemplateProvider */
    public synchronized IConnectionTemplate getConnectionTemplate(String serverUrl) {
        final String METHOD = "getConnectionTemplate(String)";
        if ( _templatesById.size() == 0 ) {
            LOCATION.warningT( METHOD, "TEMPLATE PROVIDER IS EMPTY" );
        }
        // When several templates share a URL, the one with the lowest index wins.
        final int matches[] = searchTemplate(serverUrl);
        return matches.length > 0? (IConnectionTemplate) _templatesById.get(matches[0])
                                 : null;
    }



    /** @see TemplateProvider */
    public synchronized int[] searchTemplate(String url){
        final String urlToFind = canonicalizeUrl(url);
        int count = 0;
        final int n = _templatesById.size();
        final BitSet resultSet = new BitSet(n);
        for (int i=0; i<n; i++){
            IConnectionTemplate template = (IConnectionTemplate) _templatesById.get(i);
            // Null slots left by removed templates are skipped.
            if (template != null
             && canonicalizeUrl(template.getUrl()).equals(urlToFind) ){
                resultSet.set(i);
                count++;
            }
        }
        final int[] result = new int[count];
        // With exactly one bit set, BitSet.length() is that bit's index plus one. For example,
        // only bit 4 set gives a length of 5, and 5 − 1 = 4.
        if (count == 1){
            result[0] = resultSet.length() - 1;
        }else if (count > 1){
            // Collects all set bits in ascending order, so the result is sorted by id.
            for (int i=0, j=0; i<n; i++){
                if ( resultSet.get(i) ){
                    result[j++] = i;
                }
            }
        }
        return result;
    }



/** @see TemplateProvider */
    public synchronized int replaceConnectionTemplate(IConnectionTemplate newConnectionTemplate) {
        final String METHOD = "replaceConnectionTemplate";
        LOCATION.warningT(METHOD,"REPLACING TEMPLATE \'\'{0}\'\'.", new Object[]{newConnectionTemplate});
        int result = 0;
        // The slot is found by the new template's URL, so it only matches an existing template
        // with the same canonical URL.
        final int oldId = removeConnectionTemplate(newConnectionTemplate);
        if (oldId >= 0) {
            // replace the old template
            _templatesById.set(oldId, newConnectionTemplate);
            result = oldId;
        } else {
            // append if template was not contained yet
            _templatesById.add(newConnectionTemplate);
            // No unique match was found, so the template gets a fresh id at the end of the list.
            result = (_templatesById.size() - 1);
        }

        LOCATION.infoT( METHOD, "REGISTRERED TEMPLATES:" );
        if (_templatesById.size() == 0) {
            LOCATION.errorT(METHOD, "TEMPLATE PROVIDER IS EMPTY");
            throw new IllegalStateException("TEMPLATE PROVIDER IS EMPTY");
        }

        for ( int i = 0; i < _templatesById.size(); i++ ) {
            LOCATION.infoT(METHOD, "\t{0}", new Object[]{_templatesById.get(i)} );
        }
        return result;
    }



/** @see TemplateProvider */
    public synchronized int replaceConnectionTemplate(IConnectionTemplate oldTemplate,
                                                      IConnectionTemplate newConnectionTemplate){
        final String METHOD = "replaceConnectionTemplate(old,new)";
        LOCATION.warningT(METHOD,"REPLACING TEMPLATE \'\'{0}\'\' by \'\'{1}\'\'.", new Object[]{oldTemplate, newConnectionTemplate});
        int result = 0;
        // The old template's URL picks the slot; the new template keeps that id even if its own
        // URL differs.
        final int oldId = removeConnectionTemplate(oldTemplate);
        if (oldId >= 0) {
            // replace the old template
            _templatesById.set(oldId, newConnectionTemplate);
            result = oldId;
        } else {
            // append if template was not contained yet
            _templatesById.add(newConnectionTemplate);
            result = (_templatesById.size() - 1);
        }

        LOCATION.infoT( METHOD, "REGISTRERED TEMPLATES:" );
        if (_templatesById.size() == 0) {
            LOCATION.errorT(METHOD, "TEMPLATE PROVIDER IS EMPTY");
            throw new IllegalStateException("TEMPLATE PROVIDER IS EMPTY");
        }

        for ( int i = 0; i < _templatesById.size(); i++ ) {
            LOCATION.infoT(METHOD, "\t{0}", new Object[]{_templatesById.get(i)} );
        }
        return result;
    }



    /** @see TemplateProvider */
    public synchronized int removeConnectionTemplate(IConnectionTemplate connectionTemplate) {
        final String METHOD = "removeConnectionTemplate";
        LOCATION.warningT( METHOD, "REMOVING TEMPLATE \'\'{0}\'\'.", new Object[]{connectionTemplate} );
        if(   connectionTemplate == null) return -1;
        final String serverUrl = canonicalizeUrl(connectionTemplate.getUrl());
        // searchTemplate canonicalizes again, which is harmless because adding a trailing slash
        // twice gives the same string.
        final int[] ids = searchTemplate(serverUrl);
        int result = -1;
        // Only a unique match is removed. With zero matches or several, the list stays unchanged
        // and -1 is returned, which makes the replace methods append instead.
        if(   ids != null
          && ids.length == 1) {
            // Nulling the slot instead of removing the element keeps the index of every later
            // template valid as its id.
            _templatesById.set(ids[0], null);
            result = ids[0];
        } else {
            LOCATION.warningT(METHOD, "No template ID found for template \"{0}\"", new Object[]{connectionTemplate} );
        }

        if (_templatesById.size() == 0) {
            LOCATION.warningT(METHOD, "TEMPLATE PROVIDER IS EMPTY");
        }
        return result;
    }



    /** @see TemplateProvider */
    public synchronized Iterator iterator(){
        // Returns a snapshot without null slots, so later changes to the provider don't affect the
        // iterator, and removing through the iterator doesn't alter the provider.
        final List result = new ArrayList();
        final Iterator iter = _templatesById.iterator();
        while (iter.hasNext()){
            Object o = iter.next();
            if (o != null){
                result.add(o);
            }
        }
        return result.iterator();
    }

    /* (non-Javadoc)
     * @see com.dranero.dtr.client.lib.protocol.templates.ITemplateProvider#listConnectionTemplates()
     */
    public synchronized List listConnectionTemplates(){
        // This is a read-only snapshot that includes the null slots of removed templates; later
        // changes do not show through.
        return Collections.unmodifiableList(new ArrayList(_templatesById));
    }


    /**
     *  @see TemplateProvider
     */
    public synchronized void persist(OutputStream outputStream)
    throws IOException {

        // call helper method to persist connection templates
        new TemplateSerializer(this).serialize(outputStream);
    }


    /** @see TemplateProvider */
    public synchronized void depersist(InputStream inputStream,
                                       ISessionContextBag  sessionContexts) {

    	// IOException and TemplateException are only logged and not rethrown, so the caller can't
    	// tell from this call whether loading succeeded.
    	try {
	        // call helper method to depersist connection templates
	        TemplateSerializer ts = new TemplateSerializer( this );
	        ts.initialize(inputStream);

	        for (final Iterator iter = _templatesById.iterator(); iter.hasNext();) {
	            final IConnectionTemplate template = (IConnectionTemplate) iter.next();
	            if (template == null) continue;
	            final String serverUrl = canonicalizeUrl(template.getUrl());
	            // Credentials come from the server-specific context first, then from the default
	            // context. If neither exists, a new SessionContext is created and registered for
	            // the URL.
	            ISessionContext ctx = sessionContexts.getSessionContextForServer(serverUrl);
	            if (ctx == null) {
	            	ctx = sessionContexts.getDefaultSessionContext();
	            	if (ctx == null) {
	            		ctx = new SessionContext();
	            		try {
	            			// If registration fails because of a malformed URL, the exception is
	            			// logged and the new context is still used for this template.
	            			sessionContexts.setSessionContextForServer(serverUrl, ctx);
	            		} catch (MalformedURLException e) {
	        				LogUtil.logException(LOCATION, e);
	        			}
	            	}
	            }
	            String user = ctx.getUser();
	            String pass = ctx.getPassword();
	            // Overwrites whatever credentials the template's own session context held with
	            // those of the chosen context.
	            template.getSessionContext().setUser(user);
	            template.getSessionContext().setPassword(pass);
	        }
    	} catch (IOException e) {
    		LogUtil.logException(LOCATION, e);
    	} catch (TemplateException e) {
    		LogUtil.logException(LOCATION, e);
    	}
    }


    /**
     *  Canonicalizes a provided url by adding a trailing slash if it is missing.
     *  @param url         The url to canonicalize.
     *  @return The canonicalized url, or <code>null</code> if <code>url</code> is <code>null</code>.
     */
    private String canonicalizeUrl(String url) {
        // A null URL is passed through unchanged.
        if (url == null) return url;

        while ( !url.endsWith("/") )
            url = url.concat("/");

        return url;
    }



    /**
     * Trace location used by every log call in this class.
     */
    private static final Location LOCATION = Location.getLocation(TemplateProvider.class);

    /** Holds all server templates. */
    private List _templatesById = new ArrayList();


} //class TemplateProvider
