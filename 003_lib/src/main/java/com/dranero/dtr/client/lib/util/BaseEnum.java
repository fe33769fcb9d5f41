package com.dranero.dtr.client.lib.util;

/**
 * Superclass for enum types.
 * 
 * toString() returns the internal name to reduce complexity of the client code.
 */
public abstract class BaseEnum {
    private String m_name;
    private String m_text;
    
    /** creates an BaseEnum with the given internal name. */
    public BaseEnum(String name) {
        // Leaves m_text null, so getText falls back to the name.
        m_name = name;
    }
    
    /** creates an BaseEnum. use for translated enums. */
    public BaseEnum(String name, String text) {
        m_name = name;
        m_text = text;
    }
   
    /** Get the enum type as a string: returns the internal name 
     * the public constructor sets.
     */
    public String toString () {
        return m_name;
    }

    /** 
     * @return the translated text for gui purposes, or the internal name if there is no text.
     */
    public String getText() {
        // An empty text also falls back to the internal name, not only a null one.
        return (m_text != null && m_text.length() > 0 ? m_text : m_name);
    }
}
