package com.dranero.dtr.client.lib.acl.impl;

import com.dranero.dtr.client.lib.acl.ACLException;
import com.dranero.dtr.client.lib.acl.GrantTypes;
import com.dranero.dtr.client.lib.acl.ACLInheritanceTypes;
import com.dranero.dtr.client.lib.acl.PrivilegeTypes;
import com.dranero.dtr.client.lib.um.IPrincipal;
import com.dranero.dtr.client.lib.um.IPrincipalManager;
import com.dranero.dtr.client.lib.um.PrincipalException;
import com.dranero.dtr.client.lib.um.PrincipalFactory;
import com.dranero.dtr.client.lib.um.PrincipalTypes;
import com.dranero.dtr.client.lib.util.Logbook;
import com.dranero.dtr.client.lib.util.PathUtilities;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;

/**
 * The ACLContentHandler class provides methods that allow to act on SAX
 * events that were triggered by the SAXParser. It incrementally reconstructs
 * an ACL from its XML representation and handles all SAX events triggered
 * by the xml parser while parsing the ACL.
 */
class ACLContentHandler implements ContentHandler {

    private Locator           locator;

    private ACL acl = null;

    private ACE currentACE = null;

    /**
     * Used only to detect a missing resource element when acl ends. The XML text never replaces
     * the ACL's own path here.
     */
    private String currentResource = null;

    /**
     * Starts at ACLInheritanceTypes.DEFAULT, the value the assembler leaves unwritten, and is reset to it for every acl
     * inside acls.
     */
    private int currentInheritance = ACLInheritanceTypes.DEFAULT;
    
    private IPrincipal currentPrincipal = null;
    
    private short currentPrincipalType = PrincipalTypes.USER;
    
    /**
     * The principal name and type are collected across the isgroup, all and principal elements.
     * They are resolved only when ace closes and reset there for the next ace.
     */
    private String currentPrincipalName = "";

    /**
     * Parser states. Their values serve only as switch labels; the gaps between them carry no
     * meaning.
     */
    private static final short NONE = 0;

    private static final short ACL = 1;

    private static final short ACL_RESOURCE = 2;

    private static final short ACL_ACE = 3;

    private static final short ACL_ACE_PRINCIPAL = 4;

    private static final short ACL_ACE_PRINCIPAL_HREF = 5;

    private static final short ACL_ACE_GRANT = 6;

    private static final short ACL_ACE_DENY = 8;

    private static final short ACL_ACE_FORCEDENY = 10;

    private static final short ACL_ACE_DESCRIPTION = 12;

    private static final short ACL_ACE_PRINCIPAL_ALL = 13;

    private static final short ACL_ACE_GRANT_PRIVILEGE = 14;

    private static final short ACL_ACE_DENY_PRIVILEGE = 15;

    private static final short ACL_ACE_FORCEDENY_PRIVILEGE = 16;

    private static final short ACLS = 20;
    
    private static final short ACL_INHERITANCE = 21;

    /**
     * A single state is kept, not a stack. Each end tag returns to a fixed parent state. Unknown
     * elements leave the state unchanged, and their end tags are ignored unless they carry the
     * name the current state closes on.
     */
    private short status = NONE;

    private String pcData = null;

    /**
     * Constructs an acl content handler.
     */
    public ACLContentHandler(ACL acl) {
        this.acl = acl;
    }

    /**
     * Capture content of (mixed) XML elements.
     * 
     * @param ch
     *            Character read
     * @param start
     *            Start index
     * @param length
     *            Length of token
     */
    public void characters(char[] ch, int start, int length) {
        String pcData = new String(ch, start, length);

        switch (status) {
        case ACL_RESOURCE:
            // The text may arrive in several chunks; it is collected here and compared with the
            // ACL's path when resource closes.
            currentResource = (currentResource == null) ? pcData : currentResource + pcData;
            break;
        case ACL_INHERITANCE:
            // Applied to the ACL only when the inheritance element closes.
            currentInheritance = ACLInheritanceTypes.getInheritanceTypeByName(pcData);
            break;
        case ACL_ACE_PRINCIPAL:
            currentPrincipalName = currentPrincipalName + pcData;
            break;
        case ACL_ACE_DESCRIPTION:
            currentACE.setDescriptionInternal(currentACE.getDescription() + pcData);
            break;
        case ACL_ACE_GRANT_PRIVILEGE:
        case ACL_ACE_DENY_PRIVILEGE:
        case ACL_ACE_FORCEDENY_PRIVILEGE:
            // Privilege flags are summed into the ACE's value, which was set to 0 when grant, deny
            // or finalDeny opened. A flag is added only when privilegeMatch reports no match
            // against the current value. Example: with no match reported, 2 then 4 give 0+2=2 and
            // then 2+4=6.
            int currentPrivilege = PrivilegeTypes.getPrivilegeByName(pcData);
            if (!PrivilegeTypes.privilegeMatch(currentPrivilege, currentACE.getPrivilege())) {
                currentACE.setPrivilegeInternal(currentACE.getPrivilege() + currentPrivilege);
            }
            break;
        default:
            break;
        }      

    }

    /**
     * Receive notification that ending the processing of a document.
     * 
     * @exception org.xml.sax.SAXException
     */
    public void endDocument() throws SAXException {
    }

    /**
     * Receive notification that ending a tag.
     * 
     * @param uri -
     *            Element namespace URI
     * @param localName -
     *            Element name without prefix
     * @param qName -
     *            Element name with prefix
     * @exception org.xml.sax.SAXException
     */
    public void endElement(String uri, String localName, String qName)
            throws SAXException {

        switch (status) {
        // Any end tag in this state ends the root and leaves the handler idle.
        case ACLS:
            status = NONE;
            break;

        case ACL:
            if (qName.equals("acl")) {
                // Only a warning; the acl is still accepted.
                if (currentResource == null) {
                    printWarning("Element resource missing");
                }
                status = ACLS;                
            }
            break;

        case ACL_RESOURCE:
            if (qName.equals("resource")) {
                // Both paths are compared without a trailing separator. A mismatch only logs a
                // warning; the text is still recorded and the ACL's path is left as it is.
                if (currentResource != null && !PathUtilities.preventTrailingSeparator(acl.getResourcePath(), PathUtilities.REMOTE_FILESERVICE).equals(PathUtilities.preventTrailingSeparator(currentResource, PathUtilities.REMOTE_FILESERVICE))) {
                    printWarning("Resource path does not match location of ACL in repository");
                }
                status = ACL;
            }
            break;            
            
        case ACL_INHERITANCE:
            if (qName.equals("inheritance")) {
                try {
                    // A failed set is logged and parsing continues.
                    acl.setInheritanceTypeInternal(currentInheritance);
                } catch (ACLException e) {
                    printWarning("Setting the inheritance failed. Exception: " + e.getMessage());
                }
                status = ACL;                
            }
            break;
            
        case ACL_ACE:
            if (qName.equals("ace")) {
                if ((currentPrincipalType == PrincipalTypes.USER || currentPrincipalType == PrincipalTypes.GROUP) && currentPrincipalName == "") {
                    printWarning("Principal missing");
                }
                try {
                    // Resolved here, once both name and type are known, through the VFS manager of
                    // the owning manager. acl.getACLManager() must be an ACLManager or the cast
                    // fails. If the name cannot be resolved, the ACE keeps no principal and only a
                    // warning is logged.
                    IPrincipalManager principalManager = PrincipalFactory.getPrincipalManager( ((ACLManager)acl.getACLManager()).getVfsManager() );
                    currentACE.setPrincipalInternal(principalManager.getPrincipalForName( currentPrincipalName, currentPrincipalType));
                } catch (PrincipalException e) {
                    printWarning("Could not evaluate Principal");
                }
                
                // Grant type NONE means none of grant, deny or finalDeny was seen in this ace.
                if (currentACE.getGrantType() == GrantTypes.NONE) {
                    printWarning("Privileges missing");
                }
                // The next ace starts as a user with no name.
                currentPrincipalName = "";
                currentPrincipalType = PrincipalTypes.USER;
                status = ACL;
            }
            break;

        case ACL_ACE_PRINCIPAL:
            if (qName.equals("principal")) {
                status = ACL_ACE;                
            }
            break;

        case ACL_ACE_PRINCIPAL_HREF:
            break;

        case ACL_ACE_PRINCIPAL_ALL:
            if (qName.equals("all")) {
                status = ACL_ACE_PRINCIPAL;                
            }
            break;

        case ACL_ACE_GRANT:
            if (qName.equals("grant")) {
                status = ACL_ACE;
            }
            break;

        case ACL_ACE_DENY:
            if (qName.equals("deny")) {
                status = ACL_ACE;
            }
            break;

        case ACL_ACE_FORCEDENY:
            if (qName.equals("finalDeny")) {
                status = ACL_ACE;
            }
            break;

        case ACL_ACE_DESCRIPTION:
            if (qName.equals("description")) {
                status = ACL_ACE;
            }
            break;

        case ACL_ACE_GRANT_PRIVILEGE:
            if (qName.equals("privilege")) {
                status = ACL_ACE_GRANT;
            }
            break;

        case ACL_ACE_DENY_PRIVILEGE:
            if (qName.equals("privilege")) {
                status = ACL_ACE_DENY;
            }
            break;

        case ACL_ACE_FORCEDENY_PRIVILEGE:
            if (qName.equals("privilege")) {
                status = ACL_ACE_FORCEDENY;
            }
            break;

        default:
            break;
        }

    }

    /**
     * End the scope of a prefix-URI mapping.
     * 
     * @param prefix -
     *            The prefix that was being mapping
     * @exception org.xml.sax.SAXException
     */
    public void endPrefixMapping(String prefix) throws SAXException {

    }

    /**
     * Receive notification of ignorable whitespace in element content.
     * 
     * @param ch
     *            Whitespace character read
     * @param start
     *            Start index
     * @param length
     *            Length of token
     * @exception org.xml.sax.SAXException
     */
    public void ignorableWhitespace(char[] ch, int start, int length)
            throws SAXException {

    }

    /**
     * Receive notification of a processing instruction.
     * 
     * @param target -
     *            The processing instruction target
     * @param data -
     *            The processing instruction data, or null if none was
     *            supplied.
     * @exception org.xml.sax.SAXException
     */
    public void processingInstruction(String target, String data)
            throws SAXException {

    }

    /**
     * Receive an object for locating the origin of SAX document events.
     * 
     * @param locator
     *            An object that can return the location of any SAX
     *            document event
     */
    public void setDocumentLocator(Locator locator) {
        this.locator = locator;

    }

    /**
     * Receive notification of a skipped entity.
     * 
     * @param name -
     *            The name of the skipped entity.
     * @exception org.xml.sax.SAXException
     */
    public void skippedEntity(String name) throws SAXException {

    }

    /**
     * Receive notification of the beginning of a document.
     * 
     * @exception org.xml.sax.SAXException
     */
    public void startDocument() throws SAXException {

    }

    /**
     * Receive notification of the beginning of an element.
     * 
     * @param uri -
     *            Element namespace URI
     * @param localName -
     *            Element name without prefix
     * @param qName -
     *            Element name with prefix
     * @param atts
     *            Element attributes
     * @exception org.xml.sax.SAXException
     */
    public void startElement(String uri, String localName, String qName,
            Attributes atts) throws SAXException {
        
        try {
            switch (status) {
    
            case NONE:
                // The root may be a single acl or an acls wrapper. Other elements are ignored
                // until one of these start tags appears.
                if (qName.equals("acl")) {                
                    status = ACL;
                }
                else if (qName.equals("acls")) {
                    status = ACLS;
                }
                break;
    
            case ACLS:
                if (qName.equals("acl")) {
                    status = ACL;
                    // Reset for each acl so a value from the previous acl does not carry over.
                    currentInheritance = ACLInheritanceTypes.DEFAULT;
                    currentResource = null;
                }
                break;
    
            case ACL:
                if (qName.equals("resource")) {
                    currentResource = null;
                    status = ACL_RESOURCE;
                }
                else if (qName.equals("inheritance")) {
                    status = ACL_INHERITANCE;
                }
                else if (qName.equals("ace")) {
                    // Created at the start tag. All elements up to the matching end tag fill in
                    // this object.
                    currentACE = acl.createACEInternal();
                    status = ACL_ACE;
                }
                break;
    
            case ACL_ACE:
                if (qName.equals("principal")) {
                    if (currentACE.getPrincipal() == null) {
                        status = ACL_ACE_PRINCIPAL;
                    }
                    else {
                        printWarning("Only one principal for ACE allowed");
                    }
                }
                else if (qName.equals("isgroup")) {
                    // isgroup and all are empty marker elements, read directly in the ace state
                    // beside principal, as the assembler writes them.
                    currentPrincipalType = PrincipalTypes.GROUP;
                }
                else if (qName.equals("all")) {
                    currentPrincipalType = PrincipalTypes.ALL;
                }
                else if (qName.equals("grant")) {
                    // The first of grant, deny or finalDeny fixes the grant type and clears the
                    // privileges to 0. Later ones are warned about, and their privileges are
                    // dropped because the state stays ACL_ACE.
                    if (currentACE.getGrantType() == GrantTypes.NONE) {
                        currentACE.setGrantTypeInternal(GrantTypes.GRANT);
                        currentACE.setPrivilegeInternal(PrivilegeTypes.NO_PRIVILEGES);
                        status = ACL_ACE_GRANT;
                    }
                    else {
                        printWarning("Only one grant type for ACE allowed");
                    }
                }
                else if (qName.equals("deny")) {
                    if (currentACE.getGrantType() == GrantTypes.NONE) {
                        currentACE.setGrantTypeInternal(GrantTypes.DENY);
                        currentACE.setPrivilegeInternal(PrivilegeTypes.NO_PRIVILEGES);
                        status = ACL_ACE_DENY;
                    }
                    else {
                        printWarning("Only one grant type for ACE allowed");
                    }
                }
                else if (qName.equals("finalDeny")) {
                    if (currentACE.getGrantType() == GrantTypes.NONE) {
                        currentACE.setGrantTypeInternal(GrantTypes.FORCEDENY);
                        currentACE.setPrivilegeInternal(PrivilegeTypes.NO_PRIVILEGES);
                        status = ACL_ACE_FORCEDENY;
                    }
                    else {
                        printWarning("Only one grant type for ACE allowed");
                    }
                }
                else if (qName.equals("description")) {
                    status = ACL_ACE_DESCRIPTION;
                }
                break;
    
            case ACL_ACE_PRINCIPAL:
                if (currentACE.getPrincipal() != null) {
                    printWarning("Only one principal allowed");
                }
                break;
            
            case ACL_ACE_PRINCIPAL_HREF:
                break;
    
            case ACL_ACE_PRINCIPAL_ALL:
                break;
    
            case ACL_ACE_GRANT:
                if (qName.equals("privilege")) {
                    status = ACL_ACE_GRANT_PRIVILEGE;
                }
                break;
    
            case ACL_ACE_DENY:
                if (qName.equals("privilege")) {
                    status = ACL_ACE_DENY_PRIVILEGE;
                }
                break;
    
            case ACL_ACE_FORCEDENY:
                if (qName.equals("privilege")) {
                    status = ACL_ACE_FORCEDENY_PRIVILEGE;
                }
                break;
    
            case ACL_ACE_DESCRIPTION:
                break;
    
            case ACL_ACE_GRANT_PRIVILEGE:
                break;
    
            case ACL_ACE_DENY_PRIVILEGE:
                break;
    
            case ACL_ACE_FORCEDENY_PRIVILEGE:
                break;
    
            default:
                break;
            }
        }
        catch (ACLException e) {
            // Throwing SAXException stops the parse. Only the message is passed on; the cause is
            // not attached.
            throw new SAXException(e.getMessage());
        }

    }

    /**
     * Begin the scope of a prefix-URI Namespace mapping.
     * 
     * @param prefix -
     *            The Namespace prefix being declared
     * @param uri -
     *            The Namespace URI being declared
     * @exception org.xml.sax.SAXException
     */
    public void startPrefixMapping(String prefix, String uri)
            throws SAXException {

    }
    
    /**
     * Warnings never stop parsing. locator must have been set by the parser before the first
     * warning, because its line number goes into the log entry.
     */
    private void printWarning(String message) {
        StringBuffer output = new StringBuffer();
        output.append("ACL error [Line "); 
        output.append(locator.getLineNumber());
        output.append("]: ");
        output.append(message);
        Logbook.getWarnChapter(Logbook.BOTH).println(output.toString());
    }

}
