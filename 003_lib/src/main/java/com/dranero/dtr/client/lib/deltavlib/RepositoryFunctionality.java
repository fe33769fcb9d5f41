package com.dranero.dtr.client.lib.deltavlib;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * A <code>RepositoryFunctionality</code> provides a uniform way to
 * describe an external option or function of a repository.
 */
public class RepositoryFunctionality implements IRepositoryFunctionality {


    /**
     * Constructs a new <code>RepositoryFunctionality</code> with
     * specified name.
     * @param name      the name of the RepositoryFunctionality.
     */
    public RepositoryFunctionality(String name) {
        // Options are kept as keys of a HashMap that map to themselves. Duplicates collapse to one
        // entry, and insertion order is not kept.
        m_name = name;
        m_options = new HashMap();
    }



    /**
     * A constructor allowing for a more detailed specification of the
     * options supported by a particular <code>RepositoryFunctionality</code>.
     * Example: The connection option might be specified by there option
     * name &quot;Connect&quot; and the sequences
     * &quot;(exclusive-or write-lock)&quot; and &quot;(no-lock shared-lock)&quot;
     * @param name          the name of the <code>RepositoryFunctionality</code>
     * @param options       the options to be supported.
     */
    public RepositoryFunctionality(String name, String[] options) {
        this(name);
        // Null or empty options leave the map empty, so getOptions returns an empty array.
        if (options == null || options.length == 0) {
            return;
        }
        for (int i = 0; i < options.length; i++) {
            // Each option maps to itself, so containsOption can test the stored value.
            m_options.put(options[i], options[i]);
        }
    }



    /**
     * Like another constructor, this constructor is passed a list
     * of options. It may be used for convenience.
     * @param name      the name of the <code>RepositoryFunctionality</code>.
     * @param options   the options to be supported.
     * @see RepositoryFunctionality#RepositoryFunctionality(String, String[])
     */
    public RepositoryFunctionality(String name, List options) {
        this(name);
        if (options == null || options.size() == 0) {
            return;
        }
        Iterator iter = options.iterator();
        while (iter.hasNext()) {
            // Every list element must be a String, otherwise ClassCastException ends construction.
            String element = (String)iter.next();
            m_options.put(element, element);
        }
    }



    /**
     * Returns the name of this <code>RepositoryFunctionality</code>.
     * @return the name.
     */
    public String getName() {
        return m_name;
    }



    /**
     * Returns the name as well as the options, if present.
     * @return a verbose string description of the <code>RepositoryFunctionality</code>.
     * @see #getName
     * @see #getOptions
     */
    public String toString() {
        StringBuffer strBuf = new StringBuffer();
        strBuf.append(m_name);
        String[] options = getOptions();
        // With no options, only the name is printed. A null name prints as "null".
        if (options != null && options.length > 0) {
            strBuf.append("; options: ");
            for (int i = 0; i < options.length; i++) {
                if (i > 0) {
                    strBuf.append(", ");
                }
                strBuf.append(options[i]);
            }
        }
        return strBuf.toString();
    }



    /**
     * Returns all additional options.
     * @return an array of the options.
     */
    public String[] getOptions() {
        if (m_options != null) {
            // A new array is built on each call, in HashMap iteration order, which is not the
            // order the options were given in.
            return (String[])
                m_options.values().toArray(new String[m_options.size()]);
        } else {
            return null;
        }
    }



    /**
     * Checks whether the supplied option is contained in the options
     * list.
     * @param optionName    the option name to be tested.
     * @return <code>true</code> in case the specified option is supported by this
     *                          <code>RepositoryFunctionality</code> instance.
     */
    public boolean containsOption(String optionName) {
        if (m_options != null) {
            // The lookup is by exact, case-sensitive string.
            return (m_options.get(optionName) != null);
        } else {
            return false;
        }
    }



    private String m_name;
    private HashMap m_options;
}
