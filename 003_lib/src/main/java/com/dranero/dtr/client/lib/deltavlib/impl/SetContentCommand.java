package com.dranero.dtr.client.lib.deltavlib.impl;

import com.dranero.dtr.client.lib.protocol.IRequest;
import com.dranero.dtr.client.lib.protocol.IRequestEntity;
import com.dranero.dtr.client.lib.protocol.IResponse;
import com.dranero.dtr.client.lib.protocol.entities.StreamEntity;
import com.dranero.dtr.client.lib.protocol.entities.StringEntity;
import com.dranero.dtr.client.lib.protocol.requests.http.PutRequest;
import com.dranero.dtr.client.lib.protocol.util.Encoder;
import com.dranero.dtr.client.lib.deltavlib.connection.IConnectionIdentifier;
import com.dranero.dtr.client.lib.deltavlib.xcm.ICommandResponse;
import com.dranero.dtr.client.lib.deltavlib.xcm.ISetContentCommand;

import java.io.InputStream;

/**
 * A SetContentCommand is used to upload file content to the repository.
 *
 */
public class  SetContentCommand extends AbstractCommand implements ISetContentCommand {

  /**
   * Charset of the empty string body sent when no content stream is given.
   */
  private static final String CHAR_ENC = "UTF-8";
    // Decoded file path which got uploaded.
  private String decodedFilePath = null;
  // Decoded file request path.
  private String decodedFileRequestPath = null;

  /**
   * Sets the file's  content and mime type.
   *
   * @param commandID The ID by which to identify the command within
   *  an asynchronous worker.
   * @param  fileURI  URI path to the file.
   * @param  contentStream  An InputStream which provides the content.
   * @param  mimeType  MIME type (media type) of the content.
   * @param  contentLength  The content length.
   */
  public SetContentCommand(String commandID, String fileURI, InputStream contentStream, String mimeType, long contentLength) {
      
    super(commandID);
    // With this constructor the reference path and the request path are the same.
    decodedFilePath = fileURI;
    decodedFileRequestPath = fileURI;
    // The request uses the encoded path. The decoded path is kept because the response builds its
    // result objects from it.
    request = createPutRequest(Encoder.encodePath(fileURI), contentStream, mimeType, contentLength);
    
  } // end of SetContentCommand(String,String,InputStream,String,long)
  
  /**
   * Uploads file to the requestURI on the Repository.
   *
   * @param commandID The ID by which to identify the command within
   *  an asynchronous worker.
   * @param  fileURI  Path on repository to identify the file for reference
   * @param  requestURI  Target URI path on repository where the file information is to be uploaded.
   * @param  contentStream  An InputStream which provides the content.
   * @param  mimeType  MIME type (media type) of the content.
   * @param  contentLength  The content length.
   */
  public SetContentCommand(String commandID,
          String fileURI, 
          String requestURI, 
          InputStream contentStream, 
          String mimeType, 
          long contentLength) {
    super(commandID);
    decodedFilePath = fileURI;
    // fileURI identifies the file for reference, while the PUT goes to requestURI, which may
    // differ.
    decodedFileRequestPath = requestURI;
    request = createPutRequest(Encoder.encodePath(requestURI), contentStream, mimeType, contentLength);
    
  } // end of SetContentCommand(String,String,String,InputStream,String,long)

  /**
   * Factory method to create a PUT request in a HTTP protocol.
   *
   * @param  encodedPath The encoded resource path.
   * @param  contentStream  An InputStream which provides the content.
   * @param  mimeType  MIME type (media type) of the content.
   * @param  contentLength  The content length.
   */
  private IRequest createPutRequest(String encodedPath, InputStream contentStream, String mimeType, long contentLength) {
    // A null encoded path fails here, before any entity or request is built.
    if (encodedPath == null) {
      throw new NullPointerException();
    }
    
    // A missing MIME type becomes an empty string, so both entity kinds always receive a non-null
    // type.
    if (mimeType == null) {
      mimeType = "";
    }
    
    IRequestEntity entity = null;
    
    if (contentStream != null) {
      StreamEntity streamEntity = new StreamEntity(contentStream, mimeType);
      // The given length is passed on as is; it is not checked against the stream.
      streamEntity.setContentLength(contentLength);
      entity = streamEntity;
    }
    else {
      // Without a stream the PUT carries an empty body.
      entity = new StringEntity(mimeType, CHAR_ENC, "");
    }
    
    return new PutRequest(encodedPath, entity);
  } // end of createPutRequest(String,InputStream,String,long)


  /**
   * Returns the decoded file path to uploaded /updated file.
   *
   */    
  public String getDecodedFilePath() {
        return decodedFilePath;
  }
  
  /**
   * Returns the decoded file request path to uploaded /updated file.
   *
   */    
  public String getDecodedFileRequestPath() {
        return decodedFileRequestPath;
  }  

  protected ICommandResponse getCommandResponse(IResponse response, IConnectionIdentifier connectionIdentifier) {
    // The response reads the decoded paths back from this command.
    return new SetContentResponse(this, response, connectionIdentifier);
  } // end of getCommandResponse(IResponse,IConnectionIdentifier)



} // end of class SetContentCommand
