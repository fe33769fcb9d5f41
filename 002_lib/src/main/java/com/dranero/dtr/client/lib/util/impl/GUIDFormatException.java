/*
 * Checked exception for malformed GUID input that can carry the rejected text or bytes; the getter
 * for the form not given returns null.
 */
package com.dranero.dtr.client.lib.util.impl;

public class GUIDFormatException extends Exception {
  String _guid;
  byte[] _bguid;

  public GUIDFormatException() {
    super();
  }


  public GUIDFormatException(String msg) {
    super(msg);
  }

  public GUIDFormatException(String msg, String guid) {
    super(msg);
    _guid = guid;
  }

  public GUIDFormatException(String msg, byte[] guid) {
    super(msg);
    _bguid = guid;
  }
  
  public String getGUID() {
    return _guid;
  }

  public byte[] getGUIDBinary() {
    return _bguid;
  }
}
