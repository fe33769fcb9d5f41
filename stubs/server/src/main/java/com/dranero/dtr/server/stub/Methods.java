/*
 * Part of the repository server stand-in (stubs/server), a small working replacement for the
 * version-control server the client library talks to. This file answers the WebDAV / DeltaV
 * methods (RFC 4918, RFC 3253) and DASL SEARCH against the model in Repo; the repository's own
 * methods and reports are in XcmMethods.
 */
package com.dranero.dtr.server.stub;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.w3c.dom.Element;

import com.dranero.dtr.server.stub.Repo.Kind;
import com.dranero.dtr.server.stub.Repo.Res;
import com.dranero.dtr.server.stub.StubServer.Reply;
import com.dranero.dtr.server.stub.StubServer.Req;

/** The DAV, DeltaV and DASL methods. */
final class Methods {

    static final String DAV_HEADER = "1, 2, version-control, version-history, workspace, activity, merge, label, "
        + "update, working-resource, version-controlled-collection, checkout-in-place, baseline, DASL";

    final Repo m_repo;
    final Props m_props;
    final StubServer m_server;
    final XcmMethods m_xcm;

    Methods(Repo repo, StubServer server) {
        m_repo = repo;
        m_props = new Props(repo);
        m_server = server;
        m_xcm = new XcmMethods(this);
    }

    /** Runs a request. */
    Reply run(Req req) throws IOException {
        String text = new String(req.body, 0, Math.min(req.body.length, 200), StandardCharsets.UTF_8).trim();
        Element body = "GET".equals(req.method) || "PUT".equals(req.method) || "POST".equals(req.method)
            || !text.startsWith("<") ? null : Xml.parse(req.body);
        StubServer.learnNamespace(body);
        principal(req.user);
        m_props.m_user = req.user;
        switch (req.method) {
            case "OPTIONS": return m_xcm.options(req, body);
            case "PROPFIND": return propfind(req, body);
            case "PROPPATCH": return proppatch(req, body);
            case "MKCOL": return mkcol(req);
            case "GET": return get(req, true);
            case "HEAD": return get(req, false);
            case "PUT": return put(req);
            case "POST": return m_xcm.post(req);
            case "DELETE": return delete(req);
            case "COPY": return copyMove(req, body, false);
            case "MOVE": return copyMove(req, body, true);
            case "LOCK": return lock(req, body);
            case "UNLOCK": return unlock(req);
            case "VERSION-CONTROL": return versionControl(req, body);
            case "MKWORKSPACE": return created(m_repo.mkworkspace(req.path, req.user));
            case "MKACTIVITY": return created(m_repo.mkactivity(req.path, req.user));
            case "CHECKOUT": return checkout(req, body);
            case "CHECKIN": return checkin(req, body);
            case "UNCHECKOUT": return uncheckout(req);
            case "MERGE": return m_xcm.merge(req, body);
            case "LABEL": return label(req, body);
            case "UPDATE": return m_xcm.update(req, body);
            case "REPORT": return m_xcm.report(req, body);
            case "SEARCH": return m_xcm.search(req, body);
            default: return m_xcm.run(req, body);
        }
    }

    private void principal(String user) {
        String p = m_repo.principals() + "/" + user;
        if (user != null && m_repo.stored(p) == null) {
            Res r = new Res(p, Kind.PRINCIPAL, false);
            r.creator = user;
            m_repo.put(r);
        }
    }

    // ------------------------------------------------------------------ answers

    static Reply error(DavError e) {
        String text = e.getMessage() == null ? "" : e.getMessage();
        if (e.condition == null) {
            Reply r = new Reply(e.status);
            r.body = text.getBytes(StandardCharsets.UTF_8);
            r.contentType = "text/plain; charset=utf-8";
            return r;
        }
        return Reply.xml(e.status, Xml.root("D:error") + "<D:" + e.condition + "/>"
            + Xml.x("extended-condition", e.condition) + Xml.d("responsedescription", text) + "</D:error>");
    }

    Reply created(Res r) {
        return new Reply(201).header("Location", m_props.href(r.path));
    }

    static Reply ok(int status) {
        return new Reply(status);
    }

    /** One DAV:response of a multistatus with the properties asked for (null = allprop). */
    String response(Res r, List<String[]> names, boolean namesOnly) {
        StringBuilder ok = new StringBuilder();
        StringBuilder missing = new StringBuilder();
        List<String[]> ask = names;
        if (ask == null) {
            ask = new ArrayList<>();
            for (String k : m_props.names(r)) {
                int i = k.indexOf('}');
                ask.add(new String[] {k.substring(1, i), k.substring(i + 1)});
            }
        }
        for (String[] n : ask) {
            String v = m_props.value(r, n[0], n[1]);
            String open = open(n[0], n[1]);
            if (v == null) {
                missing.append(open).append("/>");
            } else if (namesOnly || v.isEmpty()) {
                ok.append(open).append("/>");
            } else {
                ok.append(open).append('>').append(v).append(close(n[0], n[1]));
            }
        }
        StringBuilder sb = new StringBuilder("<D:response>").append(Xml.href(m_props.href(r.path)));
        if (ok.length() > 0 || missing.length() == 0) {
            sb.append("<D:propstat><D:prop>").append(ok).append("</D:prop><D:status>HTTP/1.1 200 OK</D:status></D:propstat>");
        }
        if (missing.length() > 0) {
            sb.append("<D:propstat><D:prop>").append(missing)
                .append("</D:prop><D:status>HTTP/1.1 404 Not Found</D:status></D:propstat>");
        }
        return sb.append("</D:response>").toString();
    }

    /** Start tag of a property element (without the closing bracket). */
    static String open(String ns, String local) {
        String p = Xml.prefix(ns);
        String tag = "<" + p + ":" + local;
        return "N".equals(p) ? tag + " xmlns:N=\"" + Xml.esc(ns) + "\"" : tag;
    }

    static String close(String ns, String local) {
        return "</" + Xml.prefix(ns) + ":" + local + ">";
    }

    static Reply multistatus(CharSequence responses) {
        return Reply.xml(207, Xml.root("D:multistatus") + responses + "</D:multistatus>");
    }

    /** Names of the properties listed in a DAV:prop element. */
    static List<String[]> propNames(Element prop) {
        List<String[]> l = new ArrayList<>();
        for (Element e : Xml.children(prop)) {
            l.add(new String[] {Xml.ns(e), Xml.local(e)});
        }
        return l;
    }

    static int depth(Req req, int dflt) {
        String d = req.header("Depth");
        if (d == null) {
            return dflt;
        }
        d = d.trim().toLowerCase(Locale.ROOT);
        return d.startsWith("inf") ? Integer.MAX_VALUE : Integer.parseInt(d);
    }

    /** The resource and its members down to the depth. */
    List<Res> tree(Res r, int depth) {
        List<Res> l = new ArrayList<>();
        l.add(r);
        if (depth > 0 && r.coll && r.kind != Kind.VERSION) {
            for (String c : m_repo.children(r)) {
                Res child = m_repo.find(c);
                if (child != null) {
                    l.addAll(tree(child, depth - 1));
                }
            }
        }
        return l;
    }

    // ------------------------------------------------------------------ DAV

    private Reply propfind(Req req, Element body) {
        Res r = m_repo.need(req.path);
        List<String[]> names = null;
        boolean namesOnly = false;
        if (body != null) {
            Element prop = Xml.child(body, "prop");
            if (prop != null) {
                names = propNames(prop);
            } else if (Xml.child(body, "propname") != null) {
                namesOnly = true;
            }
        }
        StringBuilder sb = new StringBuilder();
        for (Res x : tree(r, depth(req, Integer.MAX_VALUE))) {
            sb.append(response(x, names, namesOnly));
        }
        return multistatus(sb);
    }

    private Reply proppatch(Req req, Element body) {
        Res r = m_repo.need(req.path);
        if (body == null) {
            throw new DavError(400, "propertyupdate expected");
        }
        // the whole update fails when one property cannot be changed (RFC 4918 9.2)
        List<String[]> done = new ArrayList<>();
        List<String[]> failed = new ArrayList<>();
        Map<String, String> sets = new LinkedHashMap<>();
        List<String> removes = new ArrayList<>();
        List<Runnable> changes = new ArrayList<>();
        for (Element op : Xml.children(body)) {
            boolean set = "set".equals(Xml.local(op));
            for (Element e : Xml.children(Xml.child(op, "prop"))) {
                String[] n = {Xml.ns(e), Xml.local(e)};
                if (r.kind == Kind.WORKING && !Xml.DAV.equals(n[0]) && set && "activity-set".equals(n[1])) {
                    // the working resource moves into the activity named
                    Res act = m_repo.activity(StubServer.hrefPath(Xml.texts(e, "href").get(0)));
                    done.add(n);
                    changes.add(() -> m_repo.moveToActivity(r, act));
                    continue;
                }
                if (r.kind == Kind.WORKING && !Xml.DAV.equals(n[0]) && "is-exclusive-checkout".equals(n[1])) {
                    // an exclusive lock on the check-out, refused while others have the resource checked out
                    String value = Xml.text(e).trim();
                    boolean exclusive = set && ("T".equalsIgnoreCase(value) || "true".equalsIgnoreCase(value));
                    if (exclusive && m_repo.checkoutsOf(r.history, r.workspace).size() > 1) {
                        failed.add(new String[] {n[0], n[1], "exclusive-checkout-denied"});
                        continue;
                    }
                    done.add(n);
                    changes.add(() -> r.exclusive = exclusive);
                    continue;
                }
                if (m_props.isProtected(r, n[0], n[1]) || r.kind == Kind.VERSION && !"comment".equals(n[1])
                    && !"displayname".equals(n[1]) && Xml.DAV.equals(n[0])) {
                    failed.add(n);
                    continue;
                }
                done.add(n);
                if (r.kind == Kind.PRINCIPAL && "password".equals(n[1]) && !Xml.DAV.equals(n[0])) {
                    // a user changes the own password (kept in the users file of the data folder)
                    if (!set || !req.user.equals(Repo.name(r.path))) {
                        done.remove(n);
                        failed.add(n);
                    } else {
                        m_server.setPassword(req.user, Xml.text(e));
                    }
                    continue;
                }
                if ("workspace-enabled".equals(n[1]) && !Xml.DAV.equals(n[0]) && set && !workspaceContainer(r)) {
                    done.remove(n);
                    failed.add(new String[] {n[0], n[1], "must-be-empty-non-versioned-collection-under-workspace-root-set"});
                    continue;
                }
                if (r.kind == Kind.WORKING && Xml.DAV.equals(n[0]) && "predecessor-set".equals(n[1])) {
                    // further predecessors of the version the check-in makes (merges)
                    r.list.clear();
                    for (String h : Xml.texts(e, "href")) {
                        String p = StubServer.hrefPath(h);
                        if (!p.equals(r.version)) {
                            r.list.add(p);
                        }
                    }
                    continue;
                }
                if (set) {
                    sets.put("{" + n[0] + "}" + n[1], Xml.inner(e));
                } else {
                    removes.add("{" + n[0] + "}" + n[1]);
                }
            }
        }
        Res target = r.kind == Kind.VCR ? m_repo.stored(r.version) : r.kind == Kind.WORKSPACE ? r : m_repo.stored(r.path);
        if (failed.isEmpty() && target != null) {
            if (target.kind == Kind.ACTIVITY && target.workspace == null) {
                bindWorkspace(target, sets);
            }
            changes.forEach(Runnable::run);
            target.props.putAll(sets);
            for (String k : removes) {
                target.props.remove(k);
            }
            String type = target.props.remove("{DAV:}getcontenttype");
            if (type != null) {
                target.contentType = type.trim();
            }
            target.modified = System.currentTimeMillis();
        }
        StringBuilder sb = new StringBuilder("<D:response>").append(Xml.href(m_props.href(r.path)));
        for (String[] n : done) {
            sb.append("<D:propstat><D:prop>").append(open(n[0], n[1])).append("/></D:prop><D:status>HTTP/1.1 ")
                .append(failed.isEmpty() ? "200 OK" : "424 Failed Dependency").append("</D:status></D:propstat>");
        }
        for (String[] n : failed) {
            String condition = n.length > 2 ? n[2] : "cannot-modify-protected-property";
            sb.append("<D:propstat><D:prop>").append(open(n[0], n[1])).append("/></D:prop>")
                .append("<D:status>HTTP/1.1 ").append(n.length > 2 ? "409 Conflict" : "403 Forbidden").append("</D:status>")
                .append("<D:error><D:").append(condition).append("/></D:error>")
                .append("<D:responsedescription>").append(condition).append("</D:responsedescription></D:propstat>");
        }
        return multistatus(sb.append("</D:response>"));
    }

    /**
     * An activity not yet used in a workspace is bound to the workspace a property set on it names
     * (a property called "workspace" whose value is the workspace's href or object id).
     */
    private void bindWorkspace(Res act, Map<String, String> sets) {
        for (Map.Entry<String, String> e : sets.entrySet()) {
            if (!e.getKey().endsWith("}workspace")) {
                continue;
            }
            String v = e.getValue().replaceAll("<[^>]*>", "").trim();
            for (Res ws : m_repo.map.values()) {
                if (ws.kind == Kind.WORKSPACE && (v.equals(m_repo.oid(ws)) || !v.isEmpty() && ws.path.equals(StubServer.hrefPath(v)))) {
                    act.workspace = ws.path;
                }
            }
        }
    }

    /**
     * Whether a collection may hold workspaces: a plain collection under the workspace root that
     * holds nothing but plain collections and workspaces (or is enabled already).
     */
    private boolean workspaceContainer(Res r) {
        if (r.kind != Kind.COLLECTION || !r.path.startsWith(m_repo.wsRoot() + "/")) {
            return false;
        }
        for (String c : m_repo.children(r)) {
            Res child = m_repo.stored(c);
            if (child == null || child.kind != Kind.COLLECTION && child.kind != Kind.WORKSPACE) {
                return false;
            }
        }
        return true;
    }

    private Reply mkcol(Req req) {
        if (req.body.length > 0) {
            throw new DavError(415, "MKCOL takes no body");
        }
        Res r = m_repo.mkcol(req.path, req.user);
        return created(r);
    }

    private Reply get(Req req, boolean withBody) {
        Res r = m_repo.need(req.path);
        if (r.coll && r.kind != Kind.VERSION) {
            StringBuilder sb = new StringBuilder("<html><body><ul>");
            for (String c : m_repo.children(r)) {
                sb.append("<li><a href=\"").append(Xml.esc(m_props.href(c))).append("\">")
                    .append(Xml.esc(Repo.name(c))).append("</a></li>");
            }
            Reply reply = new Reply(200);
            reply.body = sb.append("</ul></body></html>").toString().getBytes(StandardCharsets.UTF_8);
            reply.contentType = "text/html; charset=utf-8";
            return reply;
        }
        if (r.kind == Kind.ACTIVITY || r.kind == Kind.COLLISION || r.kind == Kind.PRINCIPAL) {
            throw new DavError(405, "no content: " + req.path);
        }
        Reply reply = new Reply(200);
        reply.body = r.content == null ? new byte[0] : r.content;
        reply.contentType = r.contentType == null ? "application/octet-stream" : r.contentType;
        String etag = m_props.etag(r);
        if (etag != null) {
            reply.header("ETag", etag);
        }
        reply.header("Last-Modified", StubServer.httpDate(r.modified));
        if (!withBody) {
            reply.header("Content-Length", Integer.toString(reply.body.length));
        }
        return reply;
    }

    private Reply put(Req req) {
        checkLock(req, req.path);
        boolean created = m_repo.putContent(req.path, req.body, req.header("Content-Type"), req.user);
        Reply r = new Reply(created ? 201 : 204);
        Res res = m_repo.find(req.path);
        String etag = res == null ? null : m_props.etag(res);
        if (etag != null) {
            r.header("ETag", etag);
        }
        return created ? r.header("Location", m_props.href(req.path)) : r;
    }

    private Reply delete(Req req) {
        checkLock(req, req.path);
        if (m_repo.deleteMemberOfWorking(req.path)) {
            return ok(204);
        }
        Res r = m_repo.find(req.path);
        if (r != null && r.kind == Kind.VCR) {
            String path = Repo.wsPath(r);
            Res wrParent = null;
            for (Res w : m_repo.map.values()) {
                if (w.kind == Kind.WORKING && w.coll && path.startsWith(w.target + "/")
                    && w.target.equals(Repo.parent(path))) {
                    wrParent = w;
                }
            }
            if (wrParent != null) {
                m_repo.deleteMemberOfWorking(wrParent.path + "/" + Repo.name(path));
                return ok(204);
            }
        }
        m_repo.delete(req.path, req.user);
        return ok(204);
    }

    private Reply copyMove(Req req, Element body, boolean move) {
        String dest = req.header("Destination");
        if (dest == null) {
            throw new DavError(400, "Destination header missing");
        }
        String dst = StubServer.hrefPath(dest);
        boolean overwrite = !"F".equalsIgnoreCase(String.valueOf(req.header("Overwrite")).trim());
        boolean existed = m_repo.find(dst) != null;
        if (move) {
            checkLock(req, req.path);
        }
        checkLock(req, dst);
        m_repo.copyOrMove(req.path, dst, move, overwrite, req.user);
        return existed ? ok(204) : new Reply(201).header("Location", m_props.href(dst));
    }

    private void checkLock(Req req, String path) {
        String ifHeader = req.header("If");
        for (Repo.Lock l : m_repo.locks.values()) {
            boolean covers = path.equals(l.path) || (l.depth != 0 && path.startsWith(l.path + "/"));
            // Only exclusive locks are checked here, and a lock's own user passes without sending
            // its token. RFC 4918 asks for the lock token on any write to a resource under a write
            // lock, shared or exclusive, whoever the caller is. The If header is also not parsed
            // as the RFC's condition lists: a plain substring match on the token is enough, so a
            // token standing inside a Not condition still counts as submitted.
            if (covers && l.exclusive && (ifHeader == null || !ifHeader.contains(l.token)) && !l.user.equals(req.user)) {
                throw new DavError(423, "lock-token-submitted", path + " is locked by " + l.user);
            }
        }
    }

    private Reply lock(Req req, Element body) {
        Res r = m_repo.find(req.path);
        if (body == null || req.header("If") != null) {
            // refresh: no body, or the lock's token in the If header (the library's LOCK always sends a lockinfo)
            String ifHeader = req.header("If");
            for (Repo.Lock l : m_repo.locks.values()) {
                // Any lock whose token appears in the If header is refreshed, whatever path that
                // lock is on, because the request path is never compared with the lock's path. RFC
                // 4918 refreshes only a lock that applies to the request-URI.
                if (ifHeader != null && ifHeader.contains(l.token)) {
                    return lockReply(l, 200);
                }
            }
            throw new DavError(412, "lock-token-matches-request-uri", "no lock to refresh");
        }
        boolean exclusive = Xml.has(Xml.child(body, "lockscope"), "exclusive");
        for (Repo.Lock l : m_repo.locks.values()) {
            boolean overlap = l.path.equals(req.path) || req.path.startsWith(l.path + "/") && l.depth != 0
                || l.path.startsWith(req.path + "/");
            if (overlap && (l.exclusive || exclusive)) {
                throw new DavError(423, "no-conflicting-lock", req.path + " is locked by " + l.user);
            }
        }
        Repo.Lock l = new Repo.Lock();
        l.token = "opaquelocktoken:" + UUID.randomUUID();
        l.path = req.path;
        l.exclusive = exclusive;
        l.user = req.user;
        Element owner = Xml.child(body, "owner");
        l.owner = owner == null ? null : Xml.inner(owner);
        l.depth = depth(req, Integer.MAX_VALUE) == 0 ? 0 : -1;
        l.timeoutSeconds = -1;
        String t = req.header("Timeout");
        if (t != null) {
            for (String part : t.split(",")) {
                part = part.trim();
                if (part.startsWith("Second-")) {
                    l.timeoutSeconds = Long.parseLong(part.substring(7));
                    break;
                }
            }
        }
        int status = 200;
        if (r == null) {
            m_repo.putContent(req.path, new byte[0], null, req.user);
            status = 201;
        }
        m_repo.locks.put(l.token, l);
        return lockReply(l, status);
    }

    private Reply lockReply(Repo.Lock l, int status) {
        Res r = m_repo.find(l.path);
        return Reply.xml(status, Xml.root("D:prop") + "<D:lockdiscovery>" + m_props.value(r, Xml.DAV, "lockdiscovery")
            + "</D:lockdiscovery></D:prop>").header("Lock-Token", "<" + l.token + ">");
    }

    private Reply unlock(Req req) {
        String token = req.header("Lock-Token");
        if (token == null) {
            throw new DavError(400, "Lock-Token header missing");
        }
        token = token.trim();
        if (token.startsWith("<")) {
            token = token.substring(1, token.length() - 1);
        }
        Repo.Lock l = m_repo.locks.get(token);
        if (l == null || !(req.path.equals(l.path) || req.path.startsWith(l.path + "/"))) {
            throw new DavError(409, "lock-token-matches-request-uri", "no such lock on " + req.path);
        }
        m_repo.locks.remove(token);
        return ok(204);
    }

    // ------------------------------------------------------------------ DeltaV

    private Reply versionControl(Req req, Element body) {
        String version = body == null ? null : Xml.text(Xml.child(body, "version"), "href");
        boolean existed = m_repo.find(req.path) != null;
        m_repo.versionControl(req.path, version == null ? null : StubServer.hrefPath(version), req.user);
        return existed ? ok(200) : created(m_repo.need(req.path));
    }

    private Reply checkout(Req req, Element body) {
        List<String> activities = new ArrayList<>();
        boolean newActivity = false;
        boolean exclusive = false;
        boolean unreserved = false;
        String version = null;
        String label = null;
        if (body != null) {
            for (Element set : Xml.all(body, "activity-set")) {
                for (String h : Xml.texts(set, "href")) {
                    activities.add(StubServer.hrefPath(h));
                }
                newActivity |= Xml.has(set, "new");
            }
            exclusive = Xml.has(body, "exclusive") || Xml.has(body, "exclusive-checkout");
            unreserved = Xml.has(body, "unreserved");
            Element v = Xml.child(body, "version");
            if (v == null) {
                v = Xml.child(body, "version-to-checkout");
            }
            if (v != null) {
                version = StubServer.hrefPath(Xml.text(v, "href") != null ? Xml.text(v, "href") : Xml.text(v));
            }
            label = Xml.child(body, "label") != null ? Xml.text(Xml.child(body, "label")) : Xml.text(body, "label-name");
        }
        Res target = m_repo.need(req.path);
        if (label != null) {
            version = versionByLabel(target, label);
        }
        Res w = m_repo.checkout(req.path, activities, version, newActivity, exclusive, unreserved, req.user);
        Reply reply = Reply.xml(201, Xml.root("D:checkout-response") + "<D:checked-out>" + Xml.href(m_props.href(w.version == null ? w.path : w.version))
            + "</D:checked-out><X:activity>" + Xml.href(m_props.href(w.activity)) + "</X:activity></D:checkout-response>");
        reply.header("Location", m_props.href(w.path));
        reply.header("Cache-Control", "no-cache");
        return reply;
    }

    String versionByLabel(Res vcrOrHistory, String label) {
        String history = vcrOrHistory.kind == Kind.HISTORY ? vcrOrHistory.path : vcrOrHistory.history;
        Res vh = m_repo.stored(history);
        if (vh != null) {
            for (String p : vh.list) {
                if (m_repo.stored(p).labels.contains(label)) {
                    return p;
                }
            }
        }
        throw new DavError(409, "must-select-version-in-history", "no version labelled " + label);
    }

    private Reply checkin(Req req, Element body) {
        Res r = m_repo.need(req.path);
        boolean keep = body != null && Xml.has(body, "keep-checked-out");
        if (r.kind == Kind.ACTIVITY) {
            List<String> before = new ArrayList<>(r.list);
            List<Res> collisions = m_repo.checkinActivity(r, req.user);
            List<String> made = new ArrayList<>(r.list);
            made.removeAll(before);
            if (collisions.isEmpty()) {
                return new Reply(201).header("Location", m_props.href(r.path));
            }
            return collisionStatus(collisions, made);
        }
        Res w = m_repo.workingOf(r);
        Res v = m_repo.checkinWorking(w, keep, req.user);
        Res act = m_repo.stored(w.activity);
        if (w.workspace != null && act != null && "auto".equals(act.name) && act.checkouts.isEmpty() && !keep) {
            m_repo.checkinActivity(act, req.user);
        }
        return new Reply(201).header("Location", m_props.href(v.path));
    }

    /** 207 answer of a check-in or integration with collisions: one response per colliding version. */
    Reply collisionStatus(List<Res> collisions, List<String> newVersions) {
        StringBuilder sb = new StringBuilder();
        for (Res c : collisions) {
            sb.append("<D:response>").append(Xml.href(m_props.href(c.version)))
                .append("<D:status>HTTP/1.1 201 Created</D:status>").append(collisionElement(c)).append("</D:response>");
        }
        for (String v : newVersions) {
            boolean colliding = false;
            for (Res c : collisions) {
                colliding |= c.version.equals(v);
            }
            if (!colliding) {
                sb.append("<D:response>").append(Xml.href(m_props.href(v)))
                    .append("<D:status>HTTP/1.1 201 Created</D:status></D:response>");
            }
        }
        return multistatus(sb);
    }

    String collisionElement(Res c) {
        Res ws = m_repo.stored(c.workspace);
        String vcr = ws == null ? null : m_repo.pathOfHistory(ws, c.history);
        if (vcr != null && c.meta.get("name") != null) {
            vcr = vcr + "/" + c.meta.get("name");
        }
        return "<X:collision>" + Xml.x("collision-type", c.ctype)
            + (vcr == null ? "" : "<X:vcr>" + Xml.href(StubServer.encode(vcr)) + "</X:vcr>")
            + "<X:workspace-version>" + Xml.href(m_props.href(c.wsVersion)) + "</X:workspace-version>"
            + (c.original == null ? "" : "<X:original-version>" + Xml.href(m_props.href(c.original)) + "</X:original-version>")
            + "<X:colliding-version>" + Xml.href(m_props.href(c.version)) + "</X:colliding-version>"
            + Xml.x("collision-state", c.closed ? "closed" : "open")
            + "<X:collision-resource>" + Xml.href(m_props.href(c.path)) + "</X:collision-resource>"
            + "</X:collision>";
    }

    private Reply uncheckout(Req req) {
        Res r = m_repo.need(req.path);
        Res w = m_repo.workingOf(r);
        m_repo.uncheckout(w);
        return ok(200);
    }

    private Reply label(Req req, Element body) {
        Res r = m_repo.need(req.path);
        if (body == null) {
            throw new DavError(400, "DAV:label body expected");
        }
        List<Res> targets = new ArrayList<>();
        for (Res x : tree(r, depth(req, 0))) {
            Res v = x.kind == Kind.VERSION ? x : x.kind == Kind.VCR ? m_repo.stored(x.version)
                : x.kind == Kind.WORKSPACE ? m_repo.stored(x.active.get(x.history)) : null;
            if (v == null) {
                throw new DavError(409, "must-be-version-or-version-controlled-resource", x.path);
            }
            targets.add(v);
        }
        for (Element op : Xml.children(body)) {
            String name = Xml.text(op, "label-name");
            for (Res v : targets) {
                Res vh = m_repo.stored(v.history);
                switch (Xml.local(op)) {
                    case "add":
                        for (String p : vh.list) {
                            if (m_repo.stored(p).labels.contains(name) && !p.equals(v.path)) {
                                throw new DavError(409, "must-be-new-label", name + " is on " + p);
                            }
                        }
                        v.labels.add(name);
                        break;
                    case "set":
                        for (String p : vh.list) {
                            m_repo.stored(p).labels.remove(name);
                        }
                        v.labels.add(name);
                        break;
                    case "remove":
                        if (!v.labels.remove(name)) {
                            throw new DavError(409, "label-must-exist", name + " is not on " + v.path);
                        }
                        break;
                    default:
                        throw new DavError(400, "unknown label operation " + Xml.local(op));
                }
            }
        }
        return ok(200);
    }
}
