package com.dranero.dtr.client.lib.protocol.requests.dav;

/**
 * One DAV:property element of a DAV:expand-property report (RFC 3253): a property
 * whose value (a list of DAV:href) is replaced by the given properties of the resources it
 * refers to. The nested properties are the children, linked through firstChild and next.
 *
 * name is the local name; a qualified "prefix:local" name given to the constructor is cut
 * to its local part. namespaceURI is the namespace of the property, null meaning "DAV:".
 * Two definitions are equal when name and namespace are equal.
 */
public class ExpandPropertyDef implements Cloneable {

    public final String name;
    public final String namespaceURI;
    public ExpandPropertyDef firstChild;
    public ExpandPropertyDef next;

    public ExpandPropertyDef(String name, String namespaceURI) {
        int colon = name.indexOf(':');
        this.name = colon >= 0 ? name.substring(colon + 1) : name;
        this.namespaceURI = namespaceURI;
    }

    /**
     * A property in the DAV: namespace.
     */
    public ExpandPropertyDef(String name) {
        this(name, "DAV:");
    }

    /**
     * Appends child as last child unless an equal child is already present.
     *
     * @return the child now held for that name: the existing equal one or child itself
     */
    public ExpandPropertyDef addChild(ExpandPropertyDef child) {
        if (firstChild == null) {
            firstChild = child;
            return child;
        }
        ExpandPropertyDef last = null;
        for (ExpandPropertyDef c = firstChild; c != null; c = c.next) {
            if (c.equals(child)) {
                return c;
            }
            last = c;
        }
        last.next = child;
        return child;
    }

    /**
     * Copies the definition with copies of all its children; the copy has no next sibling.
     */
    public Object clone() {
        ExpandPropertyDef copy;
        try {
            copy = (ExpandPropertyDef) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e.toString());
        }
        copy.next = null;
        copy.firstChild = null;
        ExpandPropertyDef last = null;
        for (ExpandPropertyDef child = firstChild; child != null; child = child.next) {
            ExpandPropertyDef childCopy = (ExpandPropertyDef) child.clone();
            if (last == null) {
                copy.firstChild = childCopy;
            } else {
                last.next = childCopy;
            }
            last = childCopy;
        }
        return copy;
    }

    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof ExpandPropertyDef)) {
            return false;
        }
        ExpandPropertyDef def = (ExpandPropertyDef) other;
        return name.equals(def.name) && namespace().equals(def.namespace());
    }

    public int hashCode() {
        return name.hashCode() * 31 + namespace().hashCode();
    }

    private String namespace() {
        return namespaceURI == null ? "DAV:" : namespaceURI;
    }
}
