package com.dranero.dtr.client.lib.util;

public class URLUtilities {
  
  /**
   * Will return the constituent parts of a URL:
   * 
   *  protocol, hostname, portname, filepart
   *  http://host.example:8080/some-path
   *   
   *   @returns null for incorrectly formatted URLs
   */
  public static String[] chopURL(String url)
  {
            
      String[] output = new String[4];
      int lastindex=0;
      
      if (url == null)
          return null;
  
      // look for ':''
      int i;
      for ( i=0; i<url.length() && url.charAt(i) != ':'; ++i);
          
      // A scheme must exist and be non-empty.
      if (i >= url.length() || i == 0)
          return null;
          
      output[0] = url.substring(0, i);
          
      ++i; // skip the ':'
      if (i >= url.length() || url.charAt(i) != '/')
          return null;
          
      ++i; // skip first '/'
      if (i >= url.length() || url.charAt(i) != '/')
          return null;
          
      // get hostname
      lastindex = ++i;
      
      // A port is required: a URL without ':' after the host returns null.
      for(  ; i<url.length() && url.charAt(i) != ':'; ++i);
      
      if (i >= url.length())
          return null;
      
      output[1] = url.substring(lastindex, i);
      
      // get portname
      lastindex = ++i;
      
      for( ; i<url.length() && url.charAt(i) != '/'; ++i);
          
      // A path is required; the fourth part keeps its leading '/'.
      if (i >= url.length())
          return null;
      
      output[2] = url.substring(lastindex, i);
          
      // last chunk is filetag
      output[3] = url.substring(i, url.length());
          
      return output;
  }

  
}
