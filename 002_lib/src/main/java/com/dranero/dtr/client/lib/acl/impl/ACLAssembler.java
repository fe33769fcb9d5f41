package com.dranero.dtr.client.lib.acl.impl;

import com.dranero.dtr.client.lib.acl.ACLException;
import com.dranero.dtr.client.lib.acl.ACLInheritanceTypes;
import com.dranero.dtr.client.lib.acl.IACE;
import com.dranero.dtr.client.lib.acl.PrivilegeTypes;
import com.dranero.dtr.client.lib.um.IPrincipal;
import com.dranero.dtr.client.lib.vfs.VfsException;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

/**
 * Writes one ACL as UTF-8 XML inside an acls root. The indentation is built into the start-tag
 * constants. For one-line elements the end tag has no indent, because the text sits on the same
 * line as its start tag. This layout has to stay in step with what ACLContentHandler accepts when
 * reading the file back.
 */
class ACLAssembler implements IACLAssembler {

    private OutputStream  outputStream  = null;

    private ACL           acl           = null;

    private BufferedWriter streamWriter = null;

    /**
     * The start tag for the XML declaration.
     */
    private static final String XML_DECL = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>";

    /**
     * The start tag for acls.
     */
    private static final String ACLS_START_TAG = "<acls>";

    /**
     * The end tag for acls.
     */
    private static final String ACLS_END_TAG = "</acls>";

    /**
     * The start tag for acl.
     */
    private static final String ACL_START_TAG = "<acl>";

    /**
     * The end tag for acl.
     */
    private static final String ACL_END_TAG = "</acl>";

    /**
     * The start tag for resource.
     */
    private static final String RESOURCE_START_TAG = "  <resource>";

    /**
     * The end tag for resource.
     */
    private static final String RESOURCE_END_TAG = "</resource>";

    /**
     * The start tag for inheritance.
     */
    private static final String INHERITANCE_START_TAG = "  <inheritance>";

    /**
     * The end tag for inheritance.
     */
    private static final String INHERITANCE_END_TAG = "</inheritance>";

    /**
     * The start tag for ace.
     */
    private static final String ACE_START_TAG = "  <ace>";

    /**
     * The end tag for ace.
     */
    private static final String ACE_END_TAG = "  </ace>";

    /**
     * The start tag for principal.
     */
    private static final String PRINCIPAL_START_TAG = "    <principal>";

    /**
     * The end tag for principal.
     */
    private static final String PRINCIPAL_END_TAG = "    </principal>";
    
    /**
     * The next part of a principal
     */
    private static final String PRINCIPAL_END_TAG_2 = "</principal>";

    /**
     * The tag for isgroup is one tag.
     */
    private static final String PRINCIPAL_ISGROUP_TAG = "    <isgroup />";

    /**
     * The start tag for href.
     */
    private static final String HREF_START_TAG = "      <href>";

    /**
     * The end tag for href.
     */
    private static final String HREF_END_TAG = "</href>";

    /**
     * The tag for all is one tag.
     */
    private static final String ALL_TAG = "    <all />";

    /**
     * The start tag for grant.
     */
    private static final String GRANT_START_TAG = "    <grant>";

    /**
     * The end tag for grant.
     */
    private static final String GRANT_END_TAG = "    </grant>";

    /**
     * The start tag for deny.
     */
    private static final String DENY_START_TAG = "    <deny>";

    /**
     * The end tag for deny.
     */
    private static final String DENY_END_TAG = "    </deny>";

    /**
     * The start tag for forcedeny.
     */
    private static final String FORCEDENY_START_TAG = "    <finalDeny>";

    /**
     * The end tag for forcedeny.
     */
    private static final String FORCEDENY_END_TAG = "    </finalDeny>";

    /**
     * The start tag for description.
     */
    private static final String DESCRIPTION_START_TAG = "    <description>";

    /**
     * The end tag for description.
     */
    private static final String DESCRIPTION_END_TAG = "</description>";

    /**
     * The start tag for privilege.
     */
    private static final String PRIVILEGE_START_TAG = "      <privilege>";

    /**
     * The end tag for privilege.
     */
    private static final String PRIVILEGE_END_TAG = "</privilege>";

    /**
     * one of the elements that may be an privilege.
     */

    private static final String ACCESS_TAG = "access";

    /**
     * Element text for each single privilege flag. ACLContentHandler passes privilege text
     * straight to PrivilegeTypes.getPrivilegeByName, so these names must be ones that method
     * accepts.
     */
    private static final String READ_TAG = "read";

    private static final String WRITE_TAG = "write";

    private static final String CHECKIN_TAG = "checkin";

    private static final String INTEGRATE_TAG = "integrate";

    private static final String EXPORT_TAG = "export";

    private static final String IMPORT_TAG = "import";

    private static final String ADMINA_TAG = "adminA";

    private static final String ADMINX_TAG = "adminX";

    private static final String WORKSPACE_PREFIX = "/ws";

    /**
     * Creates a new assembler. This one is without acl or output stream.
     */
    public ACLAssembler() {
        // Nothing to do.
    }

    /**
     * Creates a new assembler for a specific acl.
     * @param acl the acl which must be written.
     */
    public ACLAssembler(final ACL acl) {
        this.acl = acl;
    }

    /**
     * Do the process for writing the acl into the output stream.
     * @exception ACLException if something went wrong.
     */
    public void assemble() throws ACLException {
        try {
            // Does nothing, and raises no error, unless both the output stream and the ACL have
            // been set.
            if (outputStream != null && acl != null) {
                // UTF-8 here must match the encoding named in XML_DECL. Otherwise the declaration
                // misstates the bytes that follow.
                streamWriter = new BufferedWriter(new OutputStreamWriter(
                        outputStream, "UTF-8"));
                writeProlog();
                writeACLs();
                // Closing flushes the buffered XML and also closes the caller's stream, so nothing
                // can be written to that stream afterwards.
                streamWriter.close();
            }

        } catch (IOException e) {
            // Both I/O and VFS failures reach the caller as ACLException, with the original
            // exception kept as the cause.
            throw new ACLException(e.getMessage(), e);
        } catch (VfsException e) {
            throw new ACLException(e.getMessage(), e);
        }
    }

    /**
     * sets the ACL which is the origin of the XML file
     * @param acl The ACL which is the origin of the XML
     */
    public void setACL(final ACL acl) {
        this.acl = acl;
    }

    /**
     * sets the output stream for the XML file
     * @param outputStream The stream for the XML-File
     */
    public void setOutput(final OutputStream outputStream) {
        this.outputStream = outputStream;
    }

    /**
     * writes the prolog of the xml-file.
     *
     * @exception IOException if something went wrong.
     */
    private void writeProlog() throws IOException {
        streamWriter.write(XML_DECL);
        streamWriter.newLine();
    }

    /**
     * writes the ACLs of the xml-file.
     * @exception IOException if something went wrong.
     * @exception VfsException if a vfs error occurs.
     */
    private void writeACLs() throws IOException, VfsException, ACLException {
        streamWriter.write(ACLS_START_TAG);
        streamWriter.newLine();

        // Only one acl element is ever written, although the reader also accepts several inside
        // acls.
        writeACL();

        streamWriter.write(ACLS_END_TAG);
        streamWriter.newLine();
    }

    /**
     * writes the ACL of the xml-file.
     * @exception IOException if something went wrong.
     * @exception VfsException if a vfs error occurs.
     */
    private void writeACL() throws IOException, VfsException, ACLException {
        streamWriter.write(ACL_START_TAG);
        streamWriter.newLine();

        writeResource();
        writeInheritanceType();

        // Only local ACEs are listed, and writeACE also drops any that report themselves as
        // inherited. Each element is cast to ACE, so a list holding anything else raises a
        // ClassCastException that is not wrapped in ACLException.
        List aces = acl.getLocalAces();
        Iterator it = aces.iterator();
        while (it.hasNext()) {
            writeACE((ACE) it.next());
        }

        streamWriter.write(ACL_END_TAG);
        streamWriter.newLine();
    }

    /**
     * writes the resource of the ACL into the xml-file.
     * @exception IOException if something went wrong.
     * @exception VfsException if a vfs error occurs.
     */
    private void writeResource() throws IOException, VfsException, ACLException {
        // A null path leaves the resource element out. The reader then logs "Element resource
        // missing".
        if (acl.getResourcePath() != null) {
            streamWriter.write(RESOURCE_START_TAG);
            streamWriter.write(escapeXml(acl.getResourcePath()));
            streamWriter.write(RESOURCE_END_TAG);

            streamWriter.newLine();
        }
    }

    /**
     * writes the inheritanceType of the ACL into the xml-file.
     * @exception IOException if something went wrong.
     * @exception VfsException if a vfs error occurs.
     */
    private void writeInheritanceType() throws IOException, VfsException,
            ACLException {
        // The reader resets its inheritance value to ACLInheritanceTypes.DEFAULT for each acl. It only calls
        // setInheritanceTypeInternal when an inheritance element is present.
        int inheritance = acl.getInheritanceType();
        // the default inheritance type is not written
        if (inheritance != ACLInheritanceTypes.DEFAULT) {
            streamWriter.write(INHERITANCE_START_TAG);
            streamWriter.write(ACLInheritanceTypes
                    .getInheritanceTypeByInt(inheritance));
            streamWriter.write(INHERITANCE_END_TAG);
            streamWriter.newLine();
        }
    }

    /**
     * writes one ACE of the ACL into the xml-file.
     * @param ace the ace which hae to be written.
     * @exception IOException if something went wrong.
     */
    private void writeACE(final IACE ace) throws IOException {
        // Inherited ACEs are skipped without notice. An ACL holding only inherited entries
        // therefore yields an acl element with no ace children.
        if (!ace.isInherited()) {
            streamWriter.write(ACE_START_TAG);
            streamWriter.newLine();

            writePrincipal(ace);
            writePrivileges(ace);
            writeDescription(ace);

            streamWriter.write(ACE_END_TAG);
            streamWriter.newLine();
        }
    }

    /**
     * get the prinipal of an ACE and write it into the xml-file.
     * @param ace the ace which hae to be written.
     * @exception IOException if something went wrong.
     */
    private void writePrincipal(final IACE ace) throws IOException {
        IPrincipal principal = ace.getPrincipal();
        if (principal != null) {
            // 1 = user, 2 = group, 3 = all
            if (principal.getType() == 2) {
                streamWriter.write(PRINCIPAL_ISGROUP_TAG);
                streamWriter.newLine();
            }
            switch (principal.getType()) {
            case 1:
            case 2:
                streamWriter.write(PRINCIPAL_START_TAG);
                streamWriter.write(escapeXml(principal.getName()));
                streamWriter.write(PRINCIPAL_END_TAG_2);
                streamWriter.newLine();
                break;
            // The all principal carries no name. Any other type writes nothing, which leaves the
            // ace without a principal.
            case 3:
                streamWriter.write(ALL_TAG);
                streamWriter.newLine();
                break;
            default:
                break;
            }
        }
    }

    /**
     * writes the privileges from an ACE into the xml-file.
     * @param ace the ace which hae to be written.
     * @exception IOException if something went wrong.
     */
    private void writePrivileges(final IACE ace) throws IOException {
        // 1 = grant, 2 = deny, 3 = final deny
        switch (ace.getGrantType()) {
        case 1:
            streamWriter.write(GRANT_START_TAG);
            streamWriter.newLine();
            writePrivilege(ace.getPrivilege());
            streamWriter.write(GRANT_END_TAG);
            streamWriter.newLine();
            break;

        case 2:
            streamWriter.write(DENY_START_TAG);
            streamWriter.newLine();
            writePrivilege(ace.getPrivilege());
            streamWriter.write(DENY_END_TAG);
            streamWriter.newLine();
            break;

        case 3:
            streamWriter.write(FORCEDENY_START_TAG);
            streamWriter.newLine();
            writePrivilege(ace.getPrivilege());
            streamWriter.write(FORCEDENY_END_TAG);
            streamWriter.newLine();
            break;

        // Any other grant type, including 0, writes no privilege block. Reading such an ace back
        // logs "Privileges missing".
        default:
            break;
        }
    }

    /**
     * get the privilege by an integervalue and write the string into the xml-file.
     * @param privilege
     * @exception IOException if something went wrong.
     */
    private void writePrivilege(final int privilege) throws IOException {
        // The privilege value is turned into a list of names. Each name is looked up again for its
        // flag, so the tag text comes from the constants above. A null list writes nothing. A flag
        // without a case still writes an empty privilege element.
        Vector privilegeType = PrivilegeTypes.getPrivilegeNamesByInt(privilege);
        if (privilegeType != null) {
            Iterator it = privilegeType.iterator();
            while (it.hasNext()) {
                streamWriter.write(PRIVILEGE_START_TAG);
                switch (PrivilegeTypes
                        .getPrivilegeByName((String) it.next())) {
                case 1:
                    streamWriter.write(ACCESS_TAG);
                    break;
                case 2:
                    streamWriter.write(READ_TAG);
                    break;
                case 4:
                    streamWriter.write(WRITE_TAG);
                    break;
                case 8:
                    streamWriter.write(CHECKIN_TAG);
                    break;
                case 64:
                    streamWriter.write(INTEGRATE_TAG);
                    break;
                case 32:
                    streamWriter.write(EXPORT_TAG);
                    break;
                case 16:
                    streamWriter.write(IMPORT_TAG);
                    break;
                case 128:
                    streamWriter.write(ADMINA_TAG);
                    break;
                case 256:
                    streamWriter.write(ADMINX_TAG);
                    break;
                default:
                    break;
                }

                streamWriter.write(PRIVILEGE_END_TAG);
                streamWriter.newLine();
            }
        }
    }

    /**
     * get the description of an ACE and write it into the xml-file.
     * @param ace the ace which hae to be written.
     * @exception IOException if something went wrong.
     */
    private void writeDescription(final IACE ace) throws IOException {
        // A null description leaves the element out. An empty one is still written.
        if (ace.getDescription() != null) {
            streamWriter.write(DESCRIPTION_START_TAG);
            streamWriter.write(escapeXml(ace.getDescription()));
            streamWriter.write(DESCRIPTION_END_TAG);
            streamWriter.newLine();
        }
    }

    /**
     * Escapes the XML markup characters of a text value.
     * @param text the text to escape, may be null.
     * @return the escaped text, or null if text is null.
     */
    private static String escapeXml(final String text) {
        // Only &, < and > are escaped, which is enough for element text; no attribute values are
        // written. For example, a<b&c becomes a&lt;b&amp;c. Text that already holds an entity is
        // escaped again: &lt; becomes &amp;lt;.
        if (text == null) {
            return null;
        }
        // The initial capacity is the input length. The buffer grows as entities lengthen the
        // text.
        StringBuffer buffer = new StringBuffer(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
            case '&':
                buffer.append("&amp;");
                break;
            case '<':
                buffer.append("&lt;");
                break;
            case '>':
                buffer.append("&gt;");
                break;
            default:
                buffer.append(c);
                break;
            }
        }
        return buffer.toString();
    }

}
