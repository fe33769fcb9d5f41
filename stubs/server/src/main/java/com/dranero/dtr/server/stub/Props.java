/*
 * Part of the repository server stand-in (stubs/server), a small working replacement for the
 * version-control server the client library talks to. This file computes the live properties (DAV
 * and the repository's own, PROTOCOL.md section 5.4) of the resources of the model, and keeps their
 * dead properties.
 */
package com.dranero.dtr.server.stub;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import com.dranero.dtr.server.stub.Repo.Kind;
import com.dranero.dtr.server.stub.Repo.Res;

/** Live and dead properties of resources. Values are the inner XML of the property element. */
final class Props {

    private final Repo m_repo;
    /** The user of the request being answered (set by Methods.run; requests run one at a time). */
    String m_user;

    Props(Repo repo) {
        m_repo = repo;
    }

    /** Encoded href of a path (collections end with a slash). */
    String href(String path) {
        Res r = m_repo.find(path);
        boolean coll = r != null && r.coll && r.kind != Kind.VERSION;
        return StubServer.encode(path) + (coll && !path.endsWith("/") ? "/" : "");
    }

    private String hrefs(Iterable<String> paths) {
        StringBuilder sb = new StringBuilder();
        for (String p : paths) {
            if (p != null) {
                sb.append(Xml.href(href(p)));
            }
        }
        return sb.toString();
    }

    private String hrefOrNull(String path) {
        return path == null ? null : Xml.href(href(path));
    }

    static String iso(long t) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        f.setTimeZone(TimeZone.getTimeZone("GMT"));
        return f.format(new Date(t));
    }

    /** Names ("{ns}local") of the live properties of the resource, for allprop and propname. */
    List<String> names(Res r) {
        List<String> l = new ArrayList<>();
        String[] dav = {"displayname", "creationdate", "getlastmodified", "resourcetype", "creator-displayname",
            "supportedlock", "lockdiscovery", "getetag", "getcontentlength", "getcontenttype", "checked-in",
            "checked-out", "version-history", "workspace", "version-name", "predecessor-set", "successor-set",
            "activity-set", "activity-version-set", "activity-checkout-set", "current-workspace-set",
            "version-set", "root-version", "label-name-set", "checkout-set", "auto-version", "principal-URL",
            "current-activity-set", "resourceid", "supported-report-set"};
        for (String n : dav) {
            if (value(r, Xml.DAV, n) != null) {
                l.add("{DAV:}" + n);
            }
        }
        String x = "{" + StubServer.xcmNamespace() + "}";
        String[] xcm = {"resource-type", "creator", "creation-date", "path", "vcr", "active-version", "activity",
            "version-set-state", "isn", "last-isn", "integrated-activity", "collision-type", "collision-state",
            "workspace-version", "original-version", "colliding-version", "is-exclusive-checkout", "has-foreign-checkout",
            "creating-activity", "deleted", "workspace-enabled", "repositoryid", "sequence-number"};
        for (String n : xcm) {
            if (value(r, StubServer.xcmNamespace(), n) != null) {
                l.add(x + n);
            }
        }
        for (String k : r.props.keySet()) {
            if (!l.contains(k)) {
                l.add(k);
            }
        }
        return l;
    }

    /** The value of a property, or null when the resource has none. */
    String value(Res r, String ns, String local) {
        String dead = r.props.get("{" + ns + "}" + local);
        if (dead != null) {
            return dead;
        }
        return Xml.DAV.equals(ns) ? dav(r, local) : xcm(r, local);
    }

    /** True for live properties, which PROPPATCH may not change. */
    boolean isProtected(Res r, String ns, String local) {
        if (r.props.containsKey("{" + ns + "}" + local)) {
            return false;
        }
        if (r.kind == Kind.WORKING && Xml.DAV.equals(ns) && "predecessor-set".equals(local)) {
            return false;
        }
        if (Xml.DAV.equals(ns) && ("displayname".equals(local) || "comment".equals(local)
            || "getcontenttype".equals(local) || "creator-displayname".equals(local))) {
            return false;
        }
        return (Xml.DAV.equals(ns) ? dav(r, local) : xcm(r, local)) != null;
    }

    private String dav(Res r, String n) {
        switch (n) {
            case "displayname":
                // a version is named as the resource it is a version of
                return Xml.esc(r.kind == Kind.VERSION && !r.props.containsKey("{DAV:}displayname") ? versionName(r) : r.displayName());
            case "creationdate":
                return iso(r.created);
            case "getlastmodified":
                return StubServer.httpDate(r.modified);
            case "creator-displayname":
                return r.creator == null ? null : Xml.esc(r.creator);
            case "resourcetype":
                return resourceType(r);
            case "getetag":
                return r.coll ? null : Xml.esc(etag(r));
            case "getcontentlength":
                return r.coll || r.kind == Kind.ACTIVITY || r.kind == Kind.COLLISION || r.kind == Kind.INTEGRATION
                    || r.kind == Kind.RELATION ? null
                    : Integer.toString(r.content == null ? 0 : r.content.length);
            case "getcontenttype":
                return r.coll || r.content == null ? null
                    : Xml.esc(r.contentType == null ? "application/octet-stream" : r.contentType);
            case "supportedlock":
                return "<D:lockentry><D:lockscope><D:exclusive/></D:lockscope><D:locktype><D:write/></D:locktype></D:lockentry>"
                    + "<D:lockentry><D:lockscope><D:shared/></D:lockscope><D:locktype><D:write/></D:locktype></D:lockentry>";
            case "lockdiscovery":
                return lockDiscovery(r);
            case "principal-collection-set":
                return Xml.href(href(m_repo.principals()));
            case "resourceid":
                return Xml.href("urn:uuid:" + Integer.toHexString(r.path.hashCode()) + "-" + Long.toHexString(r.created));
            case "supported-report-set":
                return "<D:supported-report><D:report><D:version-tree/></D:report></D:supported-report>"
                    + "<D:supported-report><D:report><D:expand-property/></D:report></D:supported-report>"
                    + "<D:supported-report><D:report><D:locate-by-history/></D:report></D:supported-report>";
            default:
        }
        switch (r.kind) {
            case VCR:
            case WORKSPACE:
                return vcr(r, n);
            case VERSION:
                return version(r, n);
            case HISTORY:
                if ("version-set".equals(n)) {
                    return hrefs(r.list);
                }
                if ("root-version".equals(n)) {
                    return hrefOrNull(r.list.isEmpty() ? null : r.list.get(0));
                }
                return null;
            case ACTIVITY:
                return activity(r, n);
            case WORKING:
                switch (n) {
                    case "checked-out":
                        return hrefOrNull(r.version);
                    case "predecessor-set": {
                        List<String> preds = new ArrayList<>();
                        preds.add(r.version);
                        preds.addAll(r.list);
                        return hrefs(preds);
                    }
                    case "activity-set":
                        return hrefOrNull(r.activity);
                    case "auto-update":
                        return r.target == null ? null : Xml.href(StubServer.encode(r.target));
                    case "version-history":
                        return hrefOrNull(r.history);
                    case "checkout-fork":
                    case "checkin-fork":
                        return "<D:discouraged/>";
                    case "unreserved":
                        return r.unreserved ? "T" : "F";
                    default:
                        return null;
                }
            case PRINCIPAL:
                return "principal-URL".equals(n) ? Xml.href(href(r.path)) : null;
            case INTEGRATION:
            case COLLISION:
                return "workspace".equals(n) ? hrefOrNull(r.workspace) : null;
            default:
                return null;
        }
    }

    private String vcr(Res r, String n) {
        Res vcr = r.kind == Kind.WORKSPACE ? m_repo.vcrOfWorkspace(r) : r;
        switch (n) {
            case "checked-in":
                return hrefOrNull(vcr.version);
            case "version-history":
                return hrefOrNull(vcr.history);
            case "workspace":
                return hrefOrNull(vcr.workspace);
            case "auto-version":
                return "<D:checkout-checkin/>";
            case "checkout-set":
                List<String> wrs = new ArrayList<>();
                for (Res w : m_repo.checkoutsOf(vcr.history, vcr.workspace)) {
                    wrs.add(w.path);
                }
                return hrefs(wrs);
            case "version-controlled-configuration":
                return null;
            case "current-activity-set":
                if (r.kind != Kind.WORKSPACE) {
                    return null;
                }
                List<String> acts = new ArrayList<>();
                for (Res a : m_repo.map.values()) {
                    if (a.kind == Kind.ACTIVITY && !a.closed && r.path.equals(a.workspace) && !"auto".equals(a.name)) {
                        acts.add(a.path);
                    }
                }
                return hrefs(acts);
            case "workspace-checkout-set":
                if (r.kind != Kind.WORKSPACE) {
                    return null;
                }
                List<String> all = new ArrayList<>();
                for (Res w : m_repo.map.values()) {
                    if (w.kind == Kind.WORKING && r.path.equals(w.workspace)) {
                        all.add(w.path);
                    }
                }
                return hrefs(all);
            default:
                return null;
        }
    }

    private String version(Res r, String n) {
        switch (n) {
            case "version-name":
                return r.name;
            case "predecessor-set":
                return hrefs(r.list);
            case "successor-set":
                List<String> succ = new ArrayList<>();
                Res vh = m_repo.map.get(r.history);
                for (String p : vh.list) {
                    if (m_repo.map.get(p).list.contains(r.path)) {
                        succ.add(p);
                    }
                }
                return hrefs(succ);
            case "version-history":
                return hrefOrNull(r.history);
            case "activity-set":
                return hrefOrNull(r.activity);
            case "label-name-set":
                StringBuilder sb = new StringBuilder();
                for (String l : r.labels) {
                    sb.append(Xml.d("label-name", l));
                }
                return sb.toString();
            case "checkout-set":
                List<String> wrs = new ArrayList<>();
                for (Res w : m_repo.map.values()) {
                    if (w.kind == Kind.WORKING && r.path.equals(w.version)) {
                        wrs.add(w.path);
                    }
                }
                return hrefs(wrs);
            case "checkout-fork":
            case "checkin-fork":
                return "<D:discouraged/>";
            default:
                return null;
        }
    }

    private String activity(Res r, String n) {
        switch (n) {
            case "activity-version-set":
                return hrefs(r.list);
            case "activity-checkout-set":
                return hrefs(r.checkouts);
            case "current-workspace-set":
                return r.workspace == null ? "" : hrefOrNull(r.workspace);
            case "workspace":
                // the workspace the activity was made in (DAV:workspace of its versions' resources)
                return hrefOrNull(r.workspace);
            case "subactivity-set":
                return "";
            default:
                return null;
        }
    }

    private String xcm(Res r, String n) {
        switch (n) {
            case "resource-type":
                // upper-case type names (the library compares e.g. WORKSPACE, ACTIVITY, VERSION)
                switch (r.kind) {
                    case HISTORY: return "VERSION_HISTORY";
                    case WORKING: return "WORKING_RESOURCE";
                    case PROPLIST: return "PROPAGATION_LIST";
                    case VSGROUP: return "VERSIONSET_GROUP";
                    default: return r.kind.name();
                }
            case "creator":
            case "lastmodifiedby":
            case "originator":
                return r.creator == null ? null : Xml.esc(r.creator);
            case "creation-date":
                return StubServer.httpDate(r.created);
            case "path": {
                // inside a workspace the path relative to it ("/dir/a.txt"); a workspace its path
                // relative to the repository's web root ("/ws/main" for /dtr/ws/main)
                if (r.kind == Kind.WORKSPACE) {
                    return Xml.esc(r.path.substring(m_repo.base.length()));
                }
                // a resource reached by its object id that is not bound in its workspace yet: as a version
                String p = r.kind == Kind.VERSION || r.kind == Kind.VCR && m_repo.workspaceOf(Repo.wsPath(r)) == null ? pathInAnyWorkspace(r.history)
                    : r.kind == Kind.WORKING ? r.target : r.kind == Kind.VCR ? Repo.wsPath(r) : null;
                Res ws = p == null ? null : m_repo.workspaceOf(p);
                return ws == null ? null : Xml.esc(p.length() == ws.path.length() ? "/" : p.substring(ws.path.length()));
            }
            case "oid":
                return m_repo.oid(r);
            case "user-management-name":
                // a user's name as the repository records it (principals are found regardless of case)
                return r.kind == Kind.PRINCIPAL ? Xml.esc(Repo.name(r.path)) : null;
            case "content-MD5":
                // lower-case hex, as the library computes it for the local file
                return r.coll || r.kind != Kind.VERSION && r.kind != Kind.VCR && r.kind != Kind.WORKING ? null : md5(r.content);
            case "repositoryid":
            case "workspace-owner-repositoryid":
                return m_repo.repositoryId;
            case "deleted":
                // a resource reached by its object id that is no longer bound in its workspace
                return r.meta.get("deleted");
            default:
        }
        switch (r.kind) {
            case VCR:
            case WORKSPACE: {
                Res vcr = r.kind == Kind.WORKSPACE ? m_repo.vcrOfWorkspace(r) : r;
                switch (n) {
                    case "active-version":
                        return hrefOrNull(vcr.version);
                    case "vcr":
                        return Xml.href(href(r.path));
                    case "has-foreign-checkout":
                        return foreignCheckouts(vcr).isEmpty() ? "F" : "T";
                    case "foreign-checkouters": {
                        List<String> users = new ArrayList<>();
                        for (Res w : foreignCheckouts(vcr)) {
                            users.add(m_repo.principals() + "/" + w.creator);
                        }
                        return hrefs(new java.util.LinkedHashSet<>(users));
                    }
                    case "exclusive-checkout":
                        // the activity holding the exclusive checkout; absent when there is none
                        for (Res w : m_repo.checkoutsOf(vcr.history, vcr.workspace)) {
                            if (w.exclusive) {
                                return hrefOrNull(w.activity);
                            }
                        }
                        return null;
                    case "is-exclusive-checkout": {
                        for (Res w : m_repo.checkoutsOf(vcr.history, vcr.workspace)) {
                            if (w.exclusive) {
                                return "T";
                            }
                        }
                        return "F";
                    }
                    case "workspace-enabled":
                        return r.kind == Kind.WORKSPACE ? "T" : null;
                    case "workspace-history":
                        return r.kind == Kind.WORKSPACE ? Xml.href(href(m_repo.workspaceHistory(r))) : null;
                    case "last-isn":
                    case "sequence-number":
                        return r.kind == Kind.WORKSPACE ? Integer.toString(m_repo.lastIsn(r)) : null;
                    case "integration-set": {
                        if (r.kind != Kind.WORKSPACE) {
                            return null;
                        }
                        List<String> l = new ArrayList<>();
                        for (int i = 1; i <= r.integrated.size(); i++) {
                            l.add(m_repo.integrationPath(r, i));
                        }
                        return hrefs(l);
                    }
                    case "integrated-activity":
                        return r.kind == Kind.WORKSPACE ? hrefs(r.integrated) : null;
                    case "version-set-state":
                        return r.kind == Kind.WORKSPACE ? (r.closed ? "closed" : "open") : null;
                    default:
                        return null;
                }
            }
            case FILE:
                if (r.path.startsWith(m_repo.wpRoot() + "/")) {
                    if ("propagatable-blob-segment-number".equals(n)) {
                        return Repo.name(r.path);
                    }
                    if ("propagatable-blob-length".equals(n)) {
                        return Integer.toString(r.content == null ? 0 : r.content.length);
                    }
                }
                return null;
            case COLLECTION:
                if (r.path.startsWith(m_repo.wpRoot() + "/")) {
                    if ("propagatable-segments-count".equals(n)) {
                        return Integer.toString(m_repo.children(r).size());
                    }
                    if ("propagatable-blob-length".equals(n)) {
                        return r.meta.get("blob-length");
                    }
                }
                if ("max-request-content-length".equals(n) && r.path.equals(m_repo.base)) {
                    return Integer.toString(StubServer.MAX_REQUEST_CONTENT_LENGTH);
                }
                if ("workspace-root-set".equals(n)) {
                    return Xml.href(href(m_repo.wsRoot()));
                }
                if ("workspace-set".equals(n)) {
                    List<String> l = new ArrayList<>();
                    for (Res ws : m_repo.map.values()) {
                        if (ws.kind == Kind.WORKSPACE && ws.path.startsWith(r.path.equals("/") ? "/" : r.path + "/")) {
                            l.add(ws.path);
                        }
                    }
                    return hrefs(l);
                }
                return null;
            case VERSION:
                switch (n) {
                    case "creating-activity":
                    case "activity":
                        return hrefOrNull(r.activity);
                    case "sequence-number":
                        // the version's number in its history
                        return r.name;
                    case "incoming-relation-set":
                        return hrefs(m_repo.incomingRelations(r));
                    case "outgoing-relation-set":
                        return hrefs(m_repo.outgoingRelations(r));
                    case "activating-integration-set":
                        return hrefs(m_repo.activatingIntegrations(r));
                    case "creator-workspace": {
                        // the (decoded) path of the workspace of the activity that created the version
                        Res act = r.activity == null ? null : m_repo.map.get(r.activity);
                        return act == null || act.workspace == null ? null : Xml.esc(act.workspace);
                    }
                    case "workspace-set": {
                        List<String> l = new ArrayList<>();
                        for (Res ws : m_repo.map.values()) {
                            if (ws.kind == Kind.WORKSPACE && r.path.equals(ws.active.get(r.history))) {
                                l.add(ws.path);
                            }
                        }
                        return hrefs(l);
                    }
                    default:
                        return null;
                }
            case RELATION:
                switch (n) {
                    case "relation-type":
                        return r.ctype;
                    case "relation-source":
                        return hrefOrNull(r.original);
                    case "relation-target":
                        return hrefOrNull(r.version);
                    case "creating-activity":
                        return hrefOrNull(r.activity);
                    case "vset-set":
                        // the workspace a discard merge was made in (where it is visible)
                        return "discardMerge".equals(r.ctype) ? hrefOrNull(r.workspace) : null;
                    default:
                        return null;
                }
            case ACTIVITY:
                switch (n) {
                    case "version-set-state":
                        return r.closed ? "closed" : "open";
                    case "closed-activity":
                        return r.closed ? "T" : "F";
                    case "isn":
                    case "sequence-number":
                        return r.isns.isEmpty() ? null : r.isns.values().iterator().next().toString();
                    case "creator-workspace":
                    case "visible-workspace":
                        return hrefOrNull(r.workspace);
                    case "workspace-set":
                        return hrefs(r.isns.keySet());
                    case "integration-set":
                        return hrefs(m_repo.integrationsOf(r));
                    case "version-set":
                        return hrefs(r.list);
                    case "activity-content-set": {
                        // what the activity holds: its open checkouts (working resources), the resources
                        // created inside them, and its checked-in versions
                        List<String> content = new ArrayList<>(r.checkouts);
                        for (Res w : m_repo.map.values()) {
                            if (w.kind == Kind.WORKING && w.history == null && r.path.equals(w.activity)) {
                                content.add(w.path);
                            }
                        }
                        content.addAll(r.list);
                        return hrefs(content);
                    }
                    case "collision-set": {
                        List<String> l = new ArrayList<>();
                        for (Res c : m_repo.map.values()) {
                            if (c.kind == Kind.COLLISION && r.path.equals(c.activity)) {
                                l.add(c.path);
                            }
                        }
                        return hrefs(l);
                    }
                    case "vset-element-count":
                        return Integer.toString(r.list.size());
                    default:
                        return null;
                }
            case WORKING:
                switch (n) {
                    case "vcr":
                        return r.target == null ? null : Xml.href(StubServer.encode(r.target));
                    case "activity":
                        return hrefOrNull(r.activity);
                    case "is-exclusive-checkout":
                        return r.exclusive ? "T" : "F";
                    case "exclusive-checkout":
                        return r.exclusive ? hrefOrNull(r.activity) : null;
                    case "base-version":
                        return hrefOrNull(r.version);
                    case "incoming-relation-set":
                        return r.version == null ? null : hrefs(m_repo.incomingRelations(r));
                    case "touched-property":
                        return touched(r) ? "T" : "F";
                    case "creator-workspace":
                        // an open successor is made in the workspace it is checked out in
                        return r.workspace == null ? null : Xml.esc(r.workspace);
                    default:
                        return null;
                }
            case INTEGRATION:
                switch (n) {
                    case "isn":
                        return r.name;
                    case "source-vset":
                        return hrefOrNull(r.activity);
                    default:
                        return null;
                }
            case COLLISION:
                switch (n) {
                    case "collision-type":
                        return r.ctype;
                    case "collision-state":
                        return r.closed ? "closed" : "open";
                    case "vcr": {
                        Res ws = m_repo.map.get(r.workspace);
                        String p = ws == null ? null : m_repo.pathOfHistory(ws, r.history);
                        if (p != null && r.meta.get("name") != null) {
                            p = p + "/" + r.meta.get("name");
                        }
                        return p == null ? null : Xml.href(StubServer.encode(p));
                    }
                    case "workspace-version":
                        return hrefOrNull(r.wsVersion);
                    case "original-version":
                        return hrefOrNull(r.original);
                    case "colliding-version":
                        return hrefOrNull(r.version);
                    case "activity":
                    case "integrated-vset":
                    case "integrated-activity":
                        return hrefOrNull(r.activity);
                    case "workspace-set":
                        return hrefOrNull(r.workspace);
                    case "active-version": {
                        Res ws = m_repo.map.get(r.workspace);
                        return ws == null ? null : hrefOrNull(ws.active.get(r.history));
                    }
                    case "isn": {
                        Res act = m_repo.map.get(r.activity);
                        Integer isn = act == null ? null : act.isns.get(r.workspace);
                        return isn == null ? null : isn.toString();
                    }
                    case "workspace-version-owner": {
                        Res v = m_repo.map.get(r.wsVersion);
                        return v == null || v.creator == null ? null : Xml.esc(v.creator);
                    }
                    case "integrate-version-owner": {
                        Res v = m_repo.map.get(r.version);
                        return v == null || v.creator == null ? null : Xml.esc(v.creator);
                    }
                    case "resolved-by":
                        return r.meta.get("resolved-by") == null ? null : Xml.esc(r.meta.get("resolved-by"));
                    case "resolving-isn":
                        return r.meta.get("resolving-isn");
                    case "resolution-date":
                        return r.closed ? StubServer.httpDate(r.modified) : null;
                    case "resolving-activity":
                        return hrefOrNull(r.target);
                    default:
                        return null;
                }
            default:
                return null;
        }
    }

    static String md5(byte[] content) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : java.security.MessageDigest.getInstance("MD5").digest(content == null ? new byte[0] : content)) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Check-outs of the resource by users other than the one asking. */
    private List<Res> foreignCheckouts(Res vcr) {
        List<Res> l = new ArrayList<>();
        for (Res w : m_repo.checkoutsOf(vcr.history, vcr.workspace)) {
            if (!Repo.sameUser(w.creator, m_user)) {
                l.add(w);
            }
        }
        return l;
    }

    /** Whether a working resource's content, properties, members or predecessors changed since its check-out. */
    private boolean touched(Res w) {
        Res v = w.version == null ? null : m_repo.map.get(w.version);
        return v == null || !java.util.Arrays.equals(w.content, v.content) || !w.props.equals(v.props)
            || !w.members.equals(v.members) || !w.list.isEmpty() || !m_repo.map.subMap(w.path + "/", w.path + "0").isEmpty();
    }

    /** The name of the resource a version belongs to: as bound in a workspace, else in any collection version. */
    private String versionName(Res v) {
        String p = pathInAnyWorkspace(v.history);
        if (p != null) {
            return Repo.name(p);
        }
        Map.Entry<Res, String> b = binding(Kind.VERSION, v.history);
        return b != null ? b.getValue() : v.displayName();
    }

    /** The first collection of the kind that binds the history as a member, with the member's name there, or null. */
    private Map.Entry<Res, String> binding(Kind kind, String history) {
        for (Res c : m_repo.map.values()) {
            if (c.kind == kind && c.coll) {
                for (Map.Entry<String, String> m : c.members.entrySet()) {
                    if (m.getValue().equals(history)) {
                        return Map.entry(c, m.getKey());
                    }
                }
            }
        }
        return null;
    }

    private String pathInAnyWorkspace(String history) {
        for (Res ws : m_repo.map.values()) {
            if (ws.kind == Kind.WORKSPACE && ws.active.containsKey(history)) {
                String p = m_repo.pathOfHistory(ws, history);
                if (p != null) {
                    return p;
                }
                // a member of a collection version active there while the collection is bound only as below: its path below it
                for (String v : ws.active.values()) {
                    Res collection = m_repo.map.get(v);
                    for (Map.Entry<String, String> m : collection.members.entrySet()) {
                        String c = m.getValue().equals(history) ? pathInAnyWorkspace(collection.history) : null;
                        if (c != null) {
                            return c + "/" + m.getKey();
                        }
                    }
                }
            }
        }
        // a new member checked in before the collection that binds it: its path there
        Map.Entry<Res, String> b = binding(Kind.WORKING, history);
        return b != null ? b.getKey().target + "/" + b.getValue() : null;
    }

    String resourceType(Res r) {
        switch (r.kind) {
            case WORKSPACE:
                return "<D:collection/><D:workspace/>";
            case ACTIVITY:
                return "<D:activity/>";
            case HISTORY:
                return "<D:version-history/>";
            case PRINCIPAL:
                return "<D:principal/>";
            case WORKING:
                if (r.history == null) {
                    // created inside a checked-out collection: a plain resource until its check-in
                    return r.coll ? "<D:collection/>" : "";
                }
                return r.coll ? "<D:collection/><D:working-collection/>" : "<D:working-resource/>";
            default:
                return r.coll ? "<D:collection/>" : "";
        }
    }

    String etag(Res r) {
        if (r.kind == Kind.VCR) {
            Res v = m_repo.map.get(r.version);
            return v == null ? null : v.etag();
        }
        return r.etag();
    }

    private String lockDiscovery(Res r) {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, Repo.Lock> e : m_repo.locks.entrySet()) {
            Repo.Lock l = e.getValue();
            if (l.path.equals(r.path) || (l.depth != 0 && r.path.startsWith(l.path + "/"))) {
                sb.append("<D:activelock><D:locktype><D:write/></D:locktype><D:lockscope>")
                    .append(l.exclusive ? "<D:exclusive/>" : "<D:shared/>").append("</D:lockscope>")
                    .append(Xml.d("depth", l.depth == 0 ? "0" : "infinity"))
                    .append("<D:owner>").append(l.owner == null ? Xml.esc(l.user) : l.owner).append("</D:owner>")
                    .append(Xml.d("timeout", l.timeoutSeconds < 0 ? "Infinite" : "Second-" + l.timeoutSeconds))
                    .append("<D:locktoken>").append(Xml.href(l.token)).append("</D:locktoken>")
                    .append("<D:lockroot>").append(Xml.href(href(l.path))).append("</D:lockroot>")
                    .append("</D:activelock>");
            }
        }
        return sb.toString();
    }
}
