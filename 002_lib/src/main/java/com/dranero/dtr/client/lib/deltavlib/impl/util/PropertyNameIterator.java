/*
 * Walks a fixed array of property names forward with one cursor. hasNext and next share the
 * position pos, which starts at 0 and moves by one per name. reset sets it back to 0 so the same
 * names can be read again.
 */
package com.dranero.dtr.client.lib.deltavlib.impl.util;

import com.dranero.dtr.client.lib.deltavlib.properties.IPropertyNameIterator;

import java.util.NoSuchElementException;

public class PropertyNameIterator implements IPropertyNameIterator {
    
    /**
     * Built over an empty array, so hasNext is false from the start and next throws
     * NoSuchElementException.
     */
    public static IPropertyNameIterator EMPTY_ITERATOR = new PropertyNameIterator(EmptyArray.STRING_ARRAY);

    private String[] propNames;
    private int pos;
    
    public PropertyNameIterator(String[] propNames) {
        super();
        
        if (propNames == null) {
            throw new NullPointerException();
        }
        
        this.propNames = propNames;
    }

    public int size() {
        return propNames.length;
    }

    public String next() {
        if (pos < propNames.length) {
            return propNames[pos++]; // post increment !
        }
        else {
            throw new NoSuchElementException();
        }
    }

    public boolean hasNext() {
        return (pos < propNames.length);
    }

    public void reset() {
        pos = 0;
    }
}
