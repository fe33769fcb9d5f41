/*
 * Holds the header of a propagatable: its id, creation value, repository name and id, export mode,
 * partition type and format version. An instance is filled either from given values or by parsing
 * header XML with a DOM builder whose external entities and external DTD loading are switched off.
 * Each value is the first attribute of the first element with a fixed tag name; versionSet,
 * format, export and creation must be present, while partitionType, repositoryID and
 * repositoryName are optional and stay null when missing. The class is final and offers only
 * getters.
 */
package com.dranero.dtr.client.lib.deltavlib.impl;

import com.sap.tc.logging.Location;
import com.dranero.dtr.client.lib.deltavlib.xcm.IPropagatableHeaderInfo;
import com.dranero.dtr.client.lib.deltavlib.xcm.PropagationException;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public final class PropagatableHeaderInfo implements IPropagatableHeaderInfo {

  private final static Location loc =
    Location.getLocation(PropagatableHeaderInfo.class);

  private String   propagatableID;
  private String   creationDate;
  private String   repositoryName;
  private String   repositoryID;
  private String   exportMode;
  private String   partitionType;
  private String   formatVersion;


  /**
   * Creates a new header information object from the given values
   * 
   */
  public PropagatableHeaderInfo(String propagatableID, String creationDate, String repositoryName, String repositoryID, String exportMode, 
				String partitionType, String formatVersion) {
    fillHeaderInformation(propagatableID, creationDate, repositoryName, repositoryID, exportMode, partitionType, formatVersion);
  }

  /**
   * Parses the stream at once; a failed parse throws PropagationException and no instance is
   * created.
   */
  public PropagatableHeaderInfo(InputStream headerXML) throws PropagationException {
    parseHeaderXML(headerXML);
  }


  /**
   * Uses a DOM DocumentBuilder to parse the propagation header XML. Starts the load
   * of the header information
   *
   * @param headerXML an InputStream for the header XML file
   *
   * @exception PropagationException
   */
  private void parseHeaderXML(InputStream headerXML) throws PropagationException {

    DocumentBuilder documentBuilder = null;
    Document document = null;
      
    try {
      // setFeature throws ParserConfigurationException when the parser does not know a feature,
      // which is then wrapped below like any parse failure.
      DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
      // external entities and DTDs are not resolved
      factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
      factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
      factory.setExpandEntityReferences(false);
      documentBuilder = factory.newDocumentBuilder();
      document = documentBuilder.parse(headerXML);
    }
    catch (SAXException e) {
      // Parsing, I/O and configuration errors are all rethrown as PropagationException carrying
      // the cause.
      throw new PropagationException(e);
    }
    catch (IOException e) {
      throw new PropagationException(e);
    }
    catch (ParserConfigurationException e) {
      throw new PropagationException(e);
    }

    // Extraction runs only after a successful parse, so document is non-null here.
    extractHeaderInformation(document);
  }
    
  /**
   * Extracts all needed Information of the parsed propagation header XML
   * 
   */
  protected void extractHeaderInformation(Document document){

    NodeList tag = document.getElementsByTagName("versionSet");
    // The attribute's name is not checked, so the element's first attribute is taken whatever it
    // is called. item(0) returns null when no versionSet element exists, and the chained call then
    // throws a NullPointerException; the same holds for format, export and creation below.
    this.propagatableID = tag.item(0).getAttributes().item(0).getNodeValue();
        
    tag = document.getElementsByTagName("format");
    this.formatVersion = tag.item(0).getAttributes().item(0).getNodeValue();
        
    tag = document.getElementsByTagName("export");
    this.exportMode = tag.item(0).getAttributes().item(0).getNodeValue();
        
    tag = document.getElementsByTagName("creation");
    this.creationDate = tag.item(0).getAttributes().item(0).getNodeValue();
        
    tag = document.getElementsByTagName("partitionType");
    // The optional elements are read only when a first match exists, leaving the field null
    // otherwise.
    if (tag != null && tag.item(0)!= null)
      if (tag.item(0) != null)
	this.partitionType = tag.item(0).getAttributes().item(0).getNodeValue();
        
    tag = document.getElementsByTagName("repositoryID");
    if(tag != null && tag.item(0) != null)
      this.repositoryID = tag.item(0).getAttributes().item(0).getNodeValue();
    
    tag = document.getElementsByTagName("repositoryName");
    if(tag != null && tag.item(0) != null)
      this.repositoryName = tag.item(0).getAttributes().item(0).getNodeValue();
    
  }

  private void fillHeaderInformation(String propagatableID, String creationDate, String repositoryName, String repositoryID, String exportMode, 
				     String partitionType, String formatVersion){
    
    this.propagatableID = propagatableID;
    this.creationDate = creationDate;
    this.repositoryID = repositoryID;
    this.repositoryName = repositoryName;
    this.exportMode = exportMode;
    this.partitionType = partitionType;
    this.formatVersion = formatVersion;
  }


  public String getPropagatableID() {
    return this.propagatableID;
  }

  public String getCreationDate(){
    return this.creationDate;
  }

  public String getExportMode(){
    return this.exportMode;
  }

  public String getFormatVersion(){
    return this.formatVersion;
  }
    
  /**
   * Returns the partition type read from the partitionType element or passed to the constructor.
   */
  public String getRepositoryPartitionType(){
    return this.partitionType;
  }
    
  public String getRepositoryName(){
    return this.repositoryName;
  }
    
  public String getRepositoryID(){
    return this.repositoryID;
  }
}
