/*
 * Command that sets file content, exposing decoded file and request paths.
 */
package com.dranero.dtr.client.lib.deltavlib.xcm;

public interface ISetContentCommand extends ICommand {
    
    public String getDecodedFilePath();
    
    public String getDecodedFileRequestPath();
}
