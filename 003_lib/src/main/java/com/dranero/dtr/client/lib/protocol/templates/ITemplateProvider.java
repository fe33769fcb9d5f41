package com.dranero.dtr.client.lib.protocol.templates;

import java.net.MalformedURLException;
import java.util.List;

import com.dranero.dtr.client.lib.protocol.IConnectionTemplate;

/**
 * Holds connection templates under integer IDs.
 */
public interface ITemplateProvider {

    /** Adds a template and returns its ID. */
    public int addConnectionTemplate(IConnectionTemplate template);

    public IConnectionTemplate getConnectionTemplate(int templateId) throws InvalidTemplateIDException;

    /** The IDs of the templates whose server and base path match the URL. */
    public int[] searchTemplate(String url) throws MalformedURLException;

    /** The templates, indexed by ID (removed templates may leave null entries). */
    public List listConnectionTemplates();
}
