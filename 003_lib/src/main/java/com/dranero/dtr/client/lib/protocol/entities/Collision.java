package com.dranero.dtr.client.lib.protocol.entities;

/**
 * A collision reported for a resource, read from an XCM:collision element of a DAV:response:
 * <pre>
 * &lt;XCM:collision&gt;
 *   &lt;XCM:collision-type&gt;predSucc&lt;/XCM:collision-type&gt;
 *   &lt;XCM:vcr&gt;&lt;D:href&gt;...&lt;/D:href&gt;&lt;/XCM:vcr&gt;
 *   &lt;XCM:workspace-version&gt;&lt;D:href&gt;...&lt;/D:href&gt;&lt;/XCM:workspace-version&gt;
 *   &lt;XCM:original-version&gt;&lt;D:href&gt;...&lt;/D:href&gt;&lt;/XCM:original-version&gt;
 * &lt;/XCM:collision&gt;
 * </pre>
 * Each child may also carry its value as text instead of a DAV:href.
 */
public class Collision {

    private String m_collisionType;
    private String m_vcr;
    private String m_workspaceVersion;
    private String m_originalVersion;

    public Collision(String collisionType, String vcr, String workspaceVersion, String originalVersion) {
        m_collisionType = collisionType;
        m_vcr = vcr;
        m_workspaceVersion = workspaceVersion;
        m_originalVersion = originalVersion;
    }

    /** Reads a collision from its XCM:collision element. */
    public static Collision fromElement(Element collision) {
        return new Collision(valueOf(collision, "collision-type"), valueOf(collision, "vcr"),
            valueOf(collision, "workspace-version"), valueOf(collision, "original-version"));
    }

    private static String valueOf(Element parent, String name) {
        Element child = parent.getChild(name, null);
        if (child == null) {
            return null;
        }
        Element href = child.getChild("href", null);
        return href != null ? href.getValue() : child.getValue();
    }

    /** The collision type name (see CollisionType). */
    public String getCollisionType() {
        return m_collisionType;
    }

    /** The href of the version-controlled resource. */
    public String getVCR() {
        return m_vcr;
    }

    /** The href of the version active in the workspace. */
    public String getWorkspaceVersion() {
        return m_workspaceVersion;
    }

    /** The href of the version that collided. */
    public String getOriginalVersion() {
        return m_originalVersion;
    }
}
