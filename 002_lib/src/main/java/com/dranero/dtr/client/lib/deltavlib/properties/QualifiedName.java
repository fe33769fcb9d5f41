package com.dranero.dtr.client.lib.deltavlib.properties;

/**
 * An immutable representation of xml-qualified name, i.e. a pair (Namespace URI, name)
 */
public class QualifiedName {
    public final String namespaceUri;
    public final String localName;

    public QualifiedName(String namespaceUri, String localName) {
        // Nulls are rejected so equals and hashCode can use both fields without null checks.
        if (localName == null || namespaceUri == null) {
            throw new NullPointerException();
        }
        this.localName = localName;
        this.namespaceUri = namespaceUri;
    }

    /**
     * Compares this object with the specified one.
     *
     * @param obj object to compare with
     * @return true if and only if the argument is a QualifiedName with
     *               the same namespace uri and local name. and false otherwise.
     */
    public boolean equals(Object obj) {
        if (obj instanceof QualifiedName) {
            QualifiedName qn = (QualifiedName)obj;

            // Exact, case-sensitive comparison of both parts. The URI is not normalized.
            return namespaceUri.equals(qn.namespaceUri) && localName.equals(qn.localName);
        }
        return false;
    }

    /**
     * Computes a hash code for the receiver. If two objects are
     * equal according to the equals() method, then calling the
     * hashCode() method on each of the two objects should produce
     * the same result.
     *
     * @return an integer hash code for the receiver

     * @see #equals
     */
    public int hashCode() {
        // Combines the same two fields that equals compares, so equal names hash alike.
        int result = 17;
        result = 37 * result + namespaceUri.hashCode();
        result = 37 * result + localName.hashCode();
        return result;
    }

    /**
     * @return a string representation of this object.
     */
    public String toString() {
        StringBuffer sb = new StringBuffer();

        sb.append("uri=").append(this.namespaceUri).append(' ');
        sb.append("local-name=").append(this.localName);
        return sb.toString();
    }
}
