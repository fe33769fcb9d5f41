package com.dranero.dtr.client.lib.deltavlib;

/**
 * Tells whether a path is given encoded or decoded.
 */
public final class PathEncodingFlag {
   /**
    * Only these two instances can exist, so compare flags with ==.
    */
   public static final PathEncodingFlag ENCODED = new PathEncodingFlag(); 
   public static final PathEncodingFlag DECODED = new PathEncodingFlag(); 
   
   /**
    * Hidden constructor
    */
   private PathEncodingFlag() {
       // hidden
   }
}
