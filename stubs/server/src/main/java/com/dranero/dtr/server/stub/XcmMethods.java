/*
 * Part of the repository server stand-in (stubs/server), a small working replacement for the
 * version-control server the client library talks to. This file answers OPTIONS, the reports
 * (DeltaV and the repository's own), SEARCH, MERGE, UPDATE and the repository's own methods
 * (INTEGRATE, DISCARD, REVERT, propagation lists, version set groups, IMPORT/EXPORT, MACRO, admin
 * operations). The element names of the repository's own bodies follow the protocol layer's
 * vocabulary.
 */
package com.dranero.dtr.server.stub;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.w3c.dom.Element;

import com.dranero.dtr.server.stub.Repo.Kind;
import com.dranero.dtr.server.stub.Repo.Res;
import com.dranero.dtr.server.stub.StubServer.Reply;
import com.dranero.dtr.server.stub.StubServer.Req;

/** OPTIONS, reports, SEARCH, MERGE, UPDATE and the repository's own methods. */
final class XcmMethods {

    /** Functionalities (names and options) this stand-in implements, answered to OPTIONS. */
    private static final String[][] FUNCTIONALITIES = {
        {"admin-operations", "close-workspace", "reopen-workspace", "force-reopen-workspace"},
        {"activity-query-report", "contains-files", "activity-set", "versionsetgroup-support"},
        {"check-out", "checked-out"},
        {"export", "request-body"},
        {"fusion"},
        {"integrate", "versionsetgroup-support", "preview-only"},
        {"integration-report"},
        {"list-collection-report", "end-of-response-resource", "isn", "patterns", "hide-folders"},
        {"macros", "preview", "propagation-list-support"},
        {"multi-expand-property-report"},
        {"mkvsgroup", "mkvsgroup"},
        {"propagation-list"},
        {"revert"},
        {"version-tree-report", "include-equals"},
        {"workspace-query-report", "versionsetgroup-support"},
        {"working-resource", "base-version"},
    };

    private static final long BLOB_MAGIC = 0x62BCA95EL;

    private final Methods m_methods;
    private final Repo m_repo;
    private final Props m_props;

    XcmMethods(Methods methods) {
        m_methods = methods;
        m_repo = methods.m_repo;
        m_props = methods.m_props;
    }

    /** A property asked for, with the properties of the resources its value refers to (expand). */
    static final class PDef {
        String ns;
        String local;
        final List<PDef> children = new ArrayList<>();
    }

    // ------------------------------------------------------------------ helpers

    private static String x(Element e) {
        return e == null ? null : Xml.text(e);
    }

    /** The first D:href below the child element with the local name, as a path; null if none. */
    private static String hrefOf(Element parent, String local) {
        Element c = Xml.child(parent, local);
        if (c == null) {
            return null;
        }
        String h = Xml.text(c, "href");
        return h == null || h.isEmpty() ? null : StubServer.hrefPath(h);
    }

    private static List<String> hrefsOf(Element parent, String local) {
        List<String> l = new ArrayList<>();
        for (Element c : Xml.children(parent)) {
            if (Xml.local(c).equals(local)) {
                for (String h : Xml.texts(c, "href")) {
                    l.add(StubServer.hrefPath(h));
                }
            }
        }
        return l;
    }

    /** Property definitions of a report body: D:property trees, or the children of a D:prop. */
    static List<PDef> pdefs(Element body) {
        List<PDef> l = new ArrayList<>();
        if (body == null) {
            return l;
        }
        for (Element e : Xml.children(body)) {
            if ("property".equals(Xml.local(e)) && Xml.isDav(e)) {
                l.add(pdef(e));
            } else if ("prop".equals(Xml.local(e)) && Xml.isDav(e)) {
                for (Element p : Xml.children(e)) {
                    l.add(propElement(p));
                }
            }
        }
        return l;
    }

    /** A property named by an element; its child elements are the properties of an expansion. */
    private static PDef propElement(Element p) {
        PDef d = new PDef();
        d.ns = Xml.ns(p);
        d.local = Xml.local(p);
        for (Element c : Xml.children(p)) {
            d.children.add(propElement(c));
        }
        return d;
    }

    private static PDef pdef(Element e) {
        PDef d = new PDef();
        d.local = e.getAttribute("name");
        d.ns = e.hasAttribute("namespace") ? e.getAttribute("namespace") : Xml.DAV;
        for (Element c : Xml.children(e)) {
            if ("property".equals(Xml.local(c))) {
                d.children.add(pdef(c));
            }
        }
        return d;
    }

    private static final Pattern HREF = Pattern.compile("<D:href>([^<]*)</D:href>");

    /** A D:response for the resource with the properties; expanded ones carry nested responses. */
    String response(Res r, List<PDef> defs, String extra) {
        if (defs == null) {
            defs = new ArrayList<>();
            for (String k : m_props.names(r)) {
                PDef d = new PDef();
                int i = k.indexOf('}');
                d.ns = k.substring(1, i);
                d.local = k.substring(i + 1);
                defs.add(d);
            }
        }
        if (defs.isEmpty()) {
            PDef a = new PDef();
            a.ns = Xml.DAV;
            a.local = "resourcetype";
            PDef b = new PDef();
            b.ns = Xml.DAV;
            b.local = "displayname";
            defs = List.of(a, b);
        }
        StringBuilder ok = new StringBuilder();
        StringBuilder missing = new StringBuilder();
        for (PDef d : defs) {
            String v = m_props.value(r, d.ns, d.local);
            String open = Methods.open(d.ns, d.local);
            if (v == null) {
                missing.append(open).append("/>");
                continue;
            }
            if (!d.children.isEmpty()) {
                StringBuilder nested = new StringBuilder();
                Matcher mt = HREF.matcher(v);
                while (mt.find()) {
                    Res t = m_repo.find(StubServer.hrefPath(mt.group(1).replace("&amp;", "&")));
                    if (t != null) {
                        nested.append(response(t, d.children, null));
                    } else {
                        nested.append("<D:response>").append(Xml.href(mt.group(1)))
                            .append("<D:status>HTTP/1.1 404 Not Found</D:status></D:response>");
                    }
                }
                v = nested.toString();
            }
            ok.append(open).append('>').append(v).append(Methods.close(d.ns, d.local));
        }
        StringBuilder sb = new StringBuilder("<D:response>").append(Xml.href(m_props.href(r.path)));
        if (ok.length() > 0) {
            sb.append("<D:propstat><D:prop>").append(ok).append("</D:prop><D:status>HTTP/1.1 200 OK</D:status></D:propstat>");
        }
        if (missing.length() > 0) {
            sb.append("<D:propstat><D:prop>").append(missing)
                .append("</D:prop><D:status>HTTP/1.1 404 Not Found</D:status></D:propstat>");
        }
        if (extra != null) {
            sb.append(extra);
        }
        return sb.append("</D:response>").toString();
    }

    /** Parses an HTTP-date, ISO-8601 date or milliseconds; null when empty. */
    static Long date(String s) {
        if (s == null || s.trim().isEmpty()) {
            return null;
        }
        s = s.trim();
        if (s.matches("-?\\d+")) {
            return Long.parseLong(s);
        }
        String[] formats = {"EEE, dd MMM yyyy HH:mm:ss zzz", "yyyy-MM-dd'T'HH:mm:ss'Z'", "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'",
            "yyyy-MM-dd'T'HH:mm:ssXXX", "yyyy-MM-dd'T'HH:mm:ss.SSSXXX", "yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd"};
        for (String f : formats) {
            SimpleDateFormat df = new SimpleDateFormat(f, Locale.US);
            df.setTimeZone(TimeZone.getTimeZone("GMT"));
            ParsePosition pos = new ParsePosition(0);
            Date d = df.parse(s, pos);
            if (d != null && pos.getIndex() == s.length()) {
                return d.getTime();
            }
        }
        throw new DavError(400, "not a date: " + s);
    }

    /** True when t lies in the from/to range of the child element (absent range = true). */
    private static boolean inRange(Element body, String local, long t) {
        Element range = Xml.child(body, local);
        if (range == null) {
            return true;
        }
        Long from = date(x(Xml.child(range, "from")));
        Long to = date(x(Xml.child(range, "to")));
        return (from == null || t >= from) && (to == null || t <= to);
    }

    private List<Res> all(Kind kind, String under) {
        List<Res> l = new ArrayList<>();
        for (Res r : m_repo.map.values()) {
            if (r.kind == kind && (under == null || r.path.equals(under) || r.path.startsWith(under + "/"))) {
                l.add(r);
            }
        }
        return l;
    }

    /** Report scope: the request path unless it is the base path or a place the kind is not kept. */
    private String scope(Req req, String root) {
        return req.path.startsWith(root) ? req.path : null;
    }

    /** When the activity was integrated into a workspace (its last change). */
    private static long integrationTime(Res act) {
        return act.modified;
    }

    // ------------------------------------------------------------------ OPTIONS

    Reply options(Req req, Element body) {
        Reply reply;
        if (body == null) {
            reply = new Reply(200);
        } else {
            StringBuilder sb = new StringBuilder(Xml.root("D:options-response"));
            for (Element e : Xml.children(body)) {
                String n = Xml.local(e);
                switch (n) {
                    case "workspace-collection-set":
                        sb.append("<D:workspace-collection-set>").append(Xml.href(m_props.href(m_repo.wsRoot())))
                            .append("</D:workspace-collection-set>");
                        break;
                    case "version-history-collection-set":
                        sb.append("<D:version-history-collection-set>").append(Xml.href(m_props.href(m_repo.vhRoot())))
                            .append("</D:version-history-collection-set>");
                        break;
                    case "activity-collection-set":
                        sb.append("<D:activity-collection-set>").append(Xml.href(m_props.href(m_repo.actRoot())))
                            .append("</D:activity-collection-set>");
                        break;
                    case "principal-collection-set":
                        sb.append("<D:principal-collection-set>").append(Xml.href(m_props.href(m_repo.principals())))
                            .append("</D:principal-collection-set>");
                        break;
                    case "propagation-list-collection-set":
                        sb.append("<X:propagation-list-collection-set>").append(Xml.href(m_props.href(m_repo.plRoot())))
                            .append("</X:propagation-list-collection-set>");
                        break;
                    case "functionality-set":
                        sb.append(functionalities(e));
                        break;
                    default:
                }
            }
            reply = Reply.xml(200, sb.append("</D:options-response>").toString());
        }
        reply.header("DAV", Methods.DAV_HEADER);
        reply.header("Allow", "OPTIONS, GET, HEAD, POST, PUT, DELETE, PROPFIND, PROPPATCH, MKCOL, COPY, MOVE, LOCK, UNLOCK, "
            + "VERSION-CONTROL, REPORT, CHECKOUT, CHECKIN, UNCHECKOUT, MKWORKSPACE, MKACTIVITY, UPDATE, LABEL, MERGE, SEARCH, "
            + "INTEGRATE, DISCARD, REVERT, MKFUSION, MKPROPAGATIONLIST, POPULATEPROPAGLIST, MKVSGROUP, POPULATEVSGROUP, "
            + "ADMINOPERATION, IMPORT, EXPORT, MACRO");
        reply.header("DASL", "<DAV:basicsearch>");
        return reply;
    }

    private String functionalities(Element set) {
        Set<String> asked = new LinkedHashSet<>();
        for (Element f : Xml.all(set, "functionality")) {
            asked.add(Xml.text(f, "name"));
        }
        StringBuilder sb = new StringBuilder("<X:functionality-set>");
        for (String[] f : FUNCTIONALITIES) {
            if (asked.isEmpty() || asked.contains(f[0])) {
                sb.append("<X:functionality>").append(Xml.x("name", f[0]));
                for (int i = 1; i < f.length; i++) {
                    sb.append(Xml.x("option", f[i]));
                }
                sb.append("</X:functionality>");
            }
        }
        return sb.append("</X:functionality-set>").toString();
    }

    Reply post(Req req) {
        Res r = m_repo.need(req.path);
        if (r.coll || r.content == null) {
            throw new DavError(405, "POST is answered for files only: " + req.path);
        }
        Reply reply = new Reply(200);
        reply.body = r.content;
        reply.contentType = r.contentType == null ? "application/octet-stream" : r.contentType;
        return reply;
    }

    // ------------------------------------------------------------------ MERGE / UPDATE

    /** Activities named by an href: an activity, a propagation list, a group, or a workspace's integrations. */
    private List<Res> activitiesOf(String path) {
        Res r = m_repo.need(path);
        List<Res> l = new ArrayList<>();
        switch (r.kind) {
            case ACTIVITY:
                l.add(r);
                break;
            case PROPLIST:
            case VSGROUP:
                for (String p : r.list) {
                    l.addAll(activitiesOf(p));
                }
                break;
            case WORKSPACE:
                for (String p : r.integrated) {
                    Res a = m_repo.stored(p);
                    if (a != null && !l.contains(a)) {
                        l.add(a);
                    }
                }
                break;
            case VERSION: {
                Res a = new Res(r.path, Kind.ACTIVITY, false);
                a.list.add(r.path);
                a.creator = r.creator;
                l.add(a);
                break;
            }
            default:
                throw new DavError(409, "must-be-activity-or-version-set", path + " holds no versions");
        }
        return l;
    }

    private Res workspaceFor(Res target) {
        if (target.kind == Kind.WORKSPACE) {
            return target;
        }
        if (target.kind == Kind.VCR) {
            return m_repo.stored(target.workspace);
        }
        throw new DavError(409, "must-be-workspace", target.path + " is not in a workspace");
    }

    Reply merge(Req req, Element body) {
        Res target = m_repo.need(req.path);
        Res ws = workspaceFor(target);
        String source = hrefOf(body, "source");
        if (source == null) {
            throw new DavError(400, "DAV:source expected");
        }
        List<PDef> defs = pdefs(body);
        // Of the MERGE request flags, this stub reads only DAV:checkin-activity. It ignores
        // DAV:no-auto-merge and DAV:no-checkout, which the versioning standard defines for the
        // MERGE body.
        boolean checkinActivity = Xml.has(body, "checkin-activity");
        List<Res> collisions = new ArrayList<>();
        Set<String> changed = new LinkedHashSet<>();
        for (Res act : activitiesOf(source)) {
            if (checkinActivity && !act.closed && m_repo.stored(act.path) != null) {
                for (String wr : new ArrayList<>(act.checkouts)) {
                    Res w = m_repo.stored(wr);
                    if (w != null) {
                        m_repo.checkinWorking(w, false, req.user);
                    }
                }
                act.checkouts.clear();
                act.closed = true;
            }
            for (String[] c : m_repo.integrate(act, ws, false, false, collisions)) {
                if (c.length == 3) {
                    changed.add(c[0]);
                }
            }
        }
        StringBuilder sb = new StringBuilder();
        for (String vh : changed) {
            String p = m_repo.pathOfHistory(ws, vh);
            Res vcr = p == null ? null : m_repo.find(p);
            if (vcr != null) {
                sb.append(response(vcr, defs, null));
            }
        }
        for (Res c : collisions) {
            sb.append("<D:response>").append(Xml.href(m_props.href(c.path)))
                .append("<D:status>HTTP/1.1 409 Conflict</D:status>").append(m_methods.collisionElement(c)).append("</D:response>");
        }
        return Methods.multistatus(sb);
    }

    Reply update(Req req, Element body) {
        Res vcr = m_repo.need(req.path);
        String version = hrefOf(body, "version");
        Res v = version == null ? null : m_repo.stored(version);
        if (v == null || v.kind != Kind.VERSION) {
            throw new DavError(409, "must-select-version-in-history", "no version " + version);
        }
        Res ws = workspaceFor(vcr);
        String history = vcr.kind == Kind.WORKSPACE ? vcr.history : vcr.history;
        if (!history.equals(v.history)) {
            throw new DavError(409, "must-select-version-in-history", version + " is no version of " + req.path);
        }
        if (!m_repo.checkoutsOf(history, ws.path).isEmpty()) {
            throw new DavError(409, "must-be-checked-in", req.path + " is checked out");
        }
        m_repo.activate(ws, Map.of(history, v.path));
        ws.modified = System.currentTimeMillis();
        return Methods.multistatus(response(m_repo.need(req.path), pdefs(body), null));
    }

    // ------------------------------------------------------------------ REPORT

    Reply report(Req req, Element body) {
        if (body == null) {
            throw new DavError(400, "report body expected");
        }
        String name = Xml.local(body);
        List<PDef> defs = pdefs(body);
        switch (name) {
            case "version-tree": {
                Res r = m_repo.need(req.path);
                Res vh = m_repo.stored(r.kind == Kind.HISTORY ? r.path : r.history);
                if (vh == null) {
                    throw new DavError(409, "supported-report", req.path + " has no version history");
                }
                StringBuilder sb = new StringBuilder();
                for (String p : vh.list) {
                    sb.append(response(m_repo.stored(p), defs, null));
                }
                // the checked-out (open) successors of its versions belong to the tree as well
                for (Res w : m_repo.openSuccessors(vh.path)) {
                    sb.append(response(w, defs, null));
                }
                return Methods.multistatus(sb);
            }
            case "expand-property":
                return Methods.multistatus(response(m_repo.need(req.path), defs, null));
            case "locate-by-history": {
                Res r = m_repo.need(req.path);
                Res ws = r.kind == Kind.WORKSPACE ? r : m_repo.stored(r.workspace);
                if (ws == null) {
                    throw new DavError(409, "must-be-version-controlled-collection", req.path);
                }
                StringBuilder sb = new StringBuilder();
                for (String vh : hrefsOf(body, "version-history-set")) {
                    String p = m_repo.pathOfHistory(ws, vh);
                    if (p != null && (p.equals(req.path) || p.startsWith(req.path + "/"))) {
                        sb.append(response(m_repo.find(p), defs, null));
                    }
                }
                return Methods.multistatus(sb);
            }
            case "merge-preview":
                return mergePreview(req, body);
            case "activity-report":
                return activityReport(req, body, defs);
            case "workspace-report":
                return workspaceReport(req, body, defs);
            case "versionset-group-report":
                return groupReport(body, defs);
            case "collision-report":
                return collisionReport(body, defs);
            case "integration-report":
                return integrationReport(req, body, defs);
            case "activity-intersection-report":
                return intersectionReport(req, body);
            case "multi-expand-property-report": {
                StringBuilder sb = new StringBuilder();
                for (Element item : Xml.children(body)) {
                    if (!"item".equals(Xml.local(item))) {
                        continue;
                    }
                    List<PDef> itemDefs = pdefs(item);
                    for (Element hrefElement : Xml.children(item)) {
                        if (!"href".equals(Xml.local(hrefElement))) {
                            continue;
                        }
                        String h = Xml.text(hrefElement);
                        Res r = m_repo.find(StubServer.hrefPath(h));
                        sb.append(r == null ? "<D:response>" + Xml.href(h) + "<D:status>HTTP/1.1 404 Not Found</D:status></D:response>"
                            : response(r, itemDefs, null));
                    }
                }
                return Methods.multistatus(sb);
            }
            case "list-collection-report":
                return listCollection(req, body, defs);
            default:
                throw new DavError(403, "supported-report", "report " + name + " is not supported");
        }
    }

    private Reply mergePreview(Req req, Element body) {
        Res target = m_repo.need(req.path);
        Res ws = workspaceFor(target);
        String source = hrefOf(body, "source");
        StringBuilder sb = new StringBuilder(Xml.root("D:merge-preview-report"));
        for (Res act : activitiesOf(source)) {
            for (String[] c : m_repo.integrate(act, ws, true, false, new ArrayList<>())) {
                String p = m_repo.pathOfHistory(ws, c[0]);
                String href = p == null ? m_props.href(c[2]) : StubServer.encode(p);
                if (c.length == 4) {
                    Res v = m_repo.stored(c[2]);
                    sb.append("<D:conflict-preview>").append(Xml.href(href))
                        .append("<D:common-ancestor>").append(Xml.href(m_props.href(v.list.isEmpty() ? c[1] : v.list.get(0))))
                        .append("</D:common-ancestor><D:version>").append(Xml.href(m_props.href(c[2]))).append("</D:version>")
                        .append("</D:conflict-preview>");
                } else {
                    sb.append("<D:update-preview>").append(Xml.href(href)).append("<D:version>")
                        .append(Xml.href(m_props.href(c[2]))).append("</D:version></D:update-preview>");
                }
            }
        }
        return Reply.xml(200, sb.append("</D:merge-preview-report>").toString());
    }

    /** Shared filters: creation-date, name-prefix, user, workspace. */
    private boolean common(Element body, Res r, String workspaceOfR) {
        if (!inRange(body, "creation-date", r.created)) {
            return false;
        }
        String prefix = x(Xml.child(body, "name-prefix"));
        if (prefix != null && !r.displayName().startsWith(prefix) && !Repo.name(r.path).startsWith(prefix)) {
            return false;
        }
        List<String> users = new ArrayList<>();
        for (Element u : Xml.children(body)) {
            if ("user".equals(Xml.local(u))) {
                users.add(Xml.text(u));
            }
        }
        boolean byUser = users.isEmpty();
        for (String u : users) {
            byUser |= Repo.sameUser(u, r.creator);
        }
        if (!byUser) {
            return false;
        }
        List<String> wss = hrefsOf(body, "workspace");
        boolean createdIn = Xml.child(body, "created-in-workspace-only") != null;
        return wss.isEmpty() || wss.contains(workspaceOfR)
            || (r.kind == Kind.ACTIVITY && !createdIn && !disjoint(wss, r.isns.keySet()));
    }

    private static boolean disjoint(List<String> a, Set<String> b) {
        for (String s : a) {
            if (b.contains(s)) {
                return false;
            }
        }
        return true;
    }

    private boolean groupSpec(Element spec, Res group) {
        String type = x(Xml.child(spec, "group-type"));
        String state = x(Xml.child(spec, "group-state"));
        String ext = x(Xml.child(spec, "external-state"));
        String creator = x(Xml.child(spec, "group-creator"));
        return (type == null || type.equals(group.meta.get("group-type")))
            && (state == null || state.equals(group.meta.get("group-state")))
            && (ext == null || ext.equals(group.meta.get("external-state")))
            && (creator == null || Repo.sameUser(creator, group.creator));
    }

    private boolean memberOfGroup(Element spec, Res versionSet) {
        for (Res g : all(Kind.VSGROUP, null)) {
            if (groupSpec(spec, g) && g.list.contains(versionSet.path)) {
                boolean anyCreator = false;
                boolean byCreator = false;
                for (Element c : Xml.children(spec)) {
                    if ("member-creator".equals(Xml.local(c))) {
                        anyCreator = true;
                        byCreator |= Repo.sameUser(Xml.text(c), versionSet.creator);
                    }
                }
                if (!anyCreator || byCreator) {
                    return true;
                }
            }
        }
        return false;
    }

    private boolean groupFilters(Element body, Res r) {
        for (Element e : Xml.children(body)) {
            Element spec = Xml.child(e, "group-spec");
            if ("member-of-group".equals(Xml.local(e)) && spec != null && !memberOfGroup(spec, r)) {
                return false;
            }
            if ("not-member-of-group".equals(Xml.local(e)) && spec != null && memberOfGroup(spec, r)) {
                return false;
            }
        }
        return true;
    }

    private Reply activityReport(Req req, Element body, List<PDef> defs) {
        StringBuilder sb = new StringBuilder();
        for (Res a : all(Kind.ACTIVITY, scope(req, m_repo.actRoot()))) {
            if (!common(body, a, a.workspace) || !groupFilters(body, a)) {
                continue;
            }
            if (Xml.child(body, "closed-only") != null && !a.closed || Xml.child(body, "open-only") != null && a.closed
                || Xml.child(body, "empty-only") != null && !a.list.isEmpty()
                || Xml.child(body, "non-empty-only") != null && a.list.isEmpty()
                || Xml.child(body, "propagations-only") != null) {
                continue;
            }
            if (Xml.child(body, "containing-files") != null) {
                boolean files = false;
                for (String v : a.list) {
                    files |= !m_repo.stored(v).coll;
                }
                if (!files) {
                    continue;
                }
            }
            if (!inRange(body, "modification-date", a.modified)
                || Xml.child(body, "integration-date") != null && (a.isns.isEmpty() || !inRange(body, "integration-date", integrationTime(a)))) {
                continue;
            }
            String isn = x(Xml.child(body, "integration-sequence-number"));
            if (isn != null && !a.isns.containsValue(Integer.parseInt(isn.trim()))) {
                continue;
            }
            if (!propertyEquals(body, a)) {
                continue;
            }
            sb.append(response(a, defs, null));
        }
        return Methods.multistatus(sb);
    }

    private boolean propertyEquals(Element body, Res r) {
        for (Element pe : Xml.children(body)) {
            if ("property-equals".equals(Xml.local(pe))) {
                String ns = x(Xml.child(pe, "namespace"));
                String v = m_props.value(r, ns == null ? Xml.DAV : ns, x(Xml.child(pe, "name")));
                if (v == null || !v.equals(Xml.esc(x(Xml.child(pe, "value"))))) {
                    return false;
                }
            }
        }
        return true;
    }

    private Reply workspaceReport(Req req, Element body, List<PDef> defs) {
        StringBuilder sb = new StringBuilder();
        for (Res ws : all(Kind.WORKSPACE, scope(req, m_repo.wsRoot()))) {
            if (common(body, ws, ws.path) && groupFilters(body, ws)) {
                sb.append(response(ws, defs, null));
            }
        }
        return Methods.multistatus(sb);
    }

    private Reply groupReport(Element body, List<PDef> defs) {
        StringBuilder sb = new StringBuilder();
        for (Res g : all(Kind.VSGROUP, null)) {
            boolean match = true;
            for (Element e : Xml.children(body)) {
                if ("group".equals(Xml.local(e)) && Xml.child(e, "group-spec") != null) {
                    match = groupSpec(Xml.child(e, "group-spec"), g);
                    if (match) {
                        break;
                    }
                }
            }
            if (match && common(body, g, null)) {
                sb.append(response(g, defs, null));
            }
        }
        return Methods.multistatus(sb);
    }

    private Reply collisionReport(Element body, List<PDef> defs) {
        StringBuilder sb = new StringBuilder();
        for (Res c : all(Kind.COLLISION, null)) {
            String type = x(Xml.child(body, "collision-type"));
            String state = x(Xml.child(body, "collision-state"));
            String owner = x(Xml.child(body, "owner"));
            String createdBy = x(Xml.child(body, "created-by"));
            String act = hrefOf(body, "integrated-activity");
            String activeOwner = x(Xml.child(body, "active-version-owner"));
            String integrateOwner = x(Xml.child(body, "integrate-version-owner"));
            String resolvedBy = x(Xml.child(body, "resolved-by"));
            String integrateSeq = x(Xml.child(body, "integrate-sequence"));
            String resolvingSeq = x(Xml.child(body, "resolving-sequence"));
            Res integrated = m_repo.stored(c.activity);
            Res wsv = m_repo.stored(c.wsVersion);
            Res cv = m_repo.stored(c.version);
            if (activeOwner != null && (wsv == null || !Repo.sameUser(activeOwner, wsv.creator))
                || integrateOwner != null && (cv == null || !Repo.sameUser(integrateOwner, cv.creator))
                || resolvedBy != null && !Repo.sameUser(resolvedBy, c.meta.get("resolved-by"))
                || resolvingSeq != null && !resolvingSeq.equals(c.meta.get("resolving-isn"))
                || integrateSeq != null && (integrated == null
                    || !integrateSeq.equals(String.valueOf(integrated.isns.get(c.workspace))))) {
                continue;
            }
            String resolving = hrefOf(body, "resolving-activity");
            List<String> wss = hrefsOf(body, "workspace");
            if (type != null && !type.equals(c.ctype) || state != null && !state.equals(c.closed ? "closed" : "open")
                || owner != null && !Repo.sameUser(owner, c.creator) || createdBy != null && !Repo.sameUser(createdBy, c.creator)
                || act != null && !act.equals(c.activity) || resolving != null && !resolving.equals(c.target)
                || !wss.isEmpty() && !wss.contains(c.workspace) || !inRange(body, "creation-date", c.created)
                || Xml.child(body, "resolution-date") != null && (!c.closed || !inRange(body, "resolution-date", c.modified))) {
                continue;
            }
            sb.append(response(c, defs, m_methods.collisionElement(c)));
        }
        return Methods.multistatus(sb);
    }

    private Reply integrationReport(Req req, Element body, List<PDef> defs) {
        String wsPath = hrefOf(body, "workspace");
        Res ws = m_repo.stored(wsPath != null ? wsPath : req.path);
        if (ws == null || ws.kind != Kind.WORKSPACE) {
            throw new DavError(409, "must-be-workspace", "no workspace " + wsPath);
        }
        List<String> acts = hrefsOf(body, "activity");
        Set<Integer> numbers = new LinkedHashSet<>();
        for (Element e : Xml.children(body)) {
            if ("sequence-number".equals(Xml.local(e))) {
                numbers.add(Integer.parseInt(Xml.text(e)));
            }
        }
        Element range = Xml.child(body, "sequence-number-range");
        String exclusion = hrefOf(body, "exclusion-workspace");
        Res excl = exclusion == null ? null : m_repo.stored(exclusion);
        String pathFilter = x(Xml.child(body, "path-filter"));
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < ws.integrated.size(); i++) {
            int isn = i + 1;
            Res a = m_repo.stored(ws.integrated.get(i));
            if (a == null) {
                continue;
            }
            if (!acts.isEmpty() && !acts.contains(a.path) || !numbers.isEmpty() && !numbers.contains(isn)) {
                continue;
            }
            if (range != null) {
                String f = x(Xml.child(range, "from"));
                String t = x(Xml.child(range, "to"));
                if (f != null && !f.isEmpty() && isn < Integer.parseInt(f) || t != null && !t.isEmpty() && isn > Integer.parseInt(t)) {
                    continue;
                }
            }
            if (Xml.child(body, "propagation-lists-only") != null || excl != null && excl.integrated.contains(a.path)
                || !propertyEquals(body, a)) {
                continue;
            }
            if (pathFilter != null && !touchesPath(a, ws, pathFilter)) {
                continue;
            }
            sb.append(response(a, defs, "<X:integration>" + Xml.x("isn", Integer.toString(isn))
                + "<X:workspace>" + Xml.href(m_props.href(ws.path)) + "</X:workspace></X:integration>"));
        }
        return Methods.multistatus(sb);
    }

    private boolean touchesPath(Res act, Res ws, String path) {
        String p = path.startsWith("/") ? path : "/" + path;
        for (String v : act.list) {
            String at = m_repo.pathOfHistory(ws, m_repo.stored(v).history);
            if (at != null && (at.startsWith(ws.path + p) || at.startsWith(p))) {
                return true;
            }
        }
        return false;
    }

    /** Activities integrated into src before the given ones that touch the same histories and are missing in dst. */
    private Reply intersectionReport(Req req, Element body) {
        List<String> given = hrefsOf(body, "activity");
        Element integration = Xml.child(body, "integration");
        Element propagation = Xml.child(body, "propagation");
        Element spec = integration != null ? integration : propagation;
        Res src = spec == null ? null : m_repo.stored(hrefOf(spec, "source-workspace"));
        Res dst = integration == null ? null : m_repo.stored(hrefOf(integration, "target-workspace"));
        String lvl = x(Xml.child(body, "maximum-level"));
        int maxLevel = lvl == null || lvl.isEmpty() ? Integer.MAX_VALUE : Integer.parseInt(lvl);
        Set<String> result = new LinkedHashSet<>();
        if (src != null) {
            List<String> frontier = new ArrayList<>(given);
            for (int level = 0; level < maxLevel && !frontier.isEmpty(); level++) {
                List<String> next = new ArrayList<>();
                for (String ap : frontier) {
                    Res a = m_repo.stored(ap);
                    int pos = src.integrated.indexOf(ap);
                    if (a == null || pos < 0) {
                        continue;
                    }
                    Set<String> histories = new LinkedHashSet<>();
                    for (String v : a.list) {
                        histories.add(m_repo.stored(v).history);
                    }
                    for (int i = 0; i < pos; i++) {
                        String bp = src.integrated.get(i);
                        Res b = m_repo.stored(bp);
                        if (b == null || given.contains(bp) || result.contains(bp) || dst != null && dst.integrated.contains(bp)) {
                            continue;
                        }
                        for (String v : b.list) {
                            if (histories.contains(m_repo.stored(v).history)) {
                                result.add(bp);
                                next.add(bp);
                                break;
                            }
                        }
                    }
                }
                frontier = next;
            }
        }
        StringBuilder sb = new StringBuilder("<D:response>");
        if (result.isEmpty()) {
            sb.append(Xml.href(m_props.href(req.path)));
        }
        for (String p : result) {
            sb.append(Xml.href(m_props.href(p)));
        }
        sb.append("<D:status>HTTP/1.1 200 OK</D:status></D:response>");
        return Methods.multistatus(result.isEmpty() ? "" : sb);
    }

    private Reply listCollection(Req req, Element body, List<PDef> defs) {
        int depth = Methods.depth(req, 1);
        boolean propsOnly = Xml.child(body, "properties-only") != null;
        boolean hideFolders = Xml.child(body, "hide-folders") != null;
        boolean askedLength = false;
        for (PDef d : defs) {
            askedLength |= Xml.DAV.equals(d.ns) && "getcontentlength".equals(d.local);
        }
        List<PDef> wanted = new ArrayList<>(defs);
        if (!askedLength) {
            PDef d = new PDef();
            d.ns = Xml.DAV;
            d.local = "getcontentlength";
            wanted.add(d);
        }
        Res anyWs = null;
        StringBuilder sb = new StringBuilder();
        for (Element item : Xml.children(body)) {
            if (!"resource".equals(Xml.local(item))) {
                continue;
            }
            String path = StubServer.hrefPath(Xml.text(item, "href"));
            Long since = date(x(Xml.child(item, "since")));
            Res r = m_repo.find(path);
            if (r == null) {
                sb.append("<D:response>").append(Xml.href(StubServer.encode(path)))
                    .append("<D:status>HTTP/1.1 404 Not Found</D:status></D:response>");
                continue;
            }
            Res ws = r.kind == Kind.WORKSPACE ? r : r.workspace == null ? null : m_repo.stored(r.workspace);
            anyWs = ws != null ? ws : anyWs;
            List<Element> patterns = new ArrayList<>();
            for (Element p : Xml.children(item)) {
                if ("pattern".equals(Xml.local(p))) {
                    patterns.add(p);
                }
            }
            for (Res m : m_methods.tree(r, depth)) {
                if (m.coll && hideFolders || !matches(patterns, m, r)) {
                    continue;
                }
                if (since != null && !changedSince(m, ws, since)) {
                    continue;
                }
                String content = null;
                if (!propsOnly && !m.coll && m.content != null) {
                    content = Xml.x("content", Base64.getEncoder().encodeToString(m.content));
                }
                String resp = response(m, wanted, content);
                sb.append(resp.replaceFirst("</D:href>", "</D:href><D:status>HTTP/1.1 200 OK</D:status>"));
            }
            if (since != null && ws != null && since <= 100000000000L && Xml.child(body, "show-deleted") != null) {
                for (String[] gone : deletedSince(ws, r.path, since.intValue())) {
                    Res last = m_repo.stored(gone[1]);
                    Res shown = new Res(gone[0], Kind.VCR, last.coll);
                    shown.history = last.history;
                    shown.version = last.path;
                    shown.workspace = ws.path;
                    shown.content = last.content;
                    shown.created = last.created;
                    shown.modified = last.created;
                    String resp = response(shown, wanted, null);
                    sb.append(resp.replaceFirst("</D:href>", "</D:href><D:status>HTTP/1.1 404 Not Found</D:status>"));
                }
            }
        }
        if (Xml.child(body, "end-of-response-resource") != null) {
            sb.append("<D:response>").append(Xml.href(StubServer.encode(req.path)))
                .append("<D:status>HTTP/1.1 246 Finished</D:status></D:response>");
        }
        Reply reply = Methods.multistatus(sb);
        if (anyWs != null) {
            reply.header("Sequence-Number", Integer.toString(m_repo.lastIsn(anyWs)));
        }
        return reply;
    }

    /**
     * Resources below path removed from the workspace by integrations after the sequence number:
     * {path, last version}.
     */
    private List<String[]> deletedSince(Res ws, String path, int since) {
        List<String[]> l = new ArrayList<>();
        for (int i = since; i < ws.integrated.size(); i++) {
            Res a = m_repo.stored(ws.integrated.get(i));
            if (a == null) {
                continue;
            }
            for (String vp : a.list) {
                Res v = m_repo.stored(vp);
                Res pred = v.list.isEmpty() ? null : m_repo.stored(v.list.get(0));
                String at = v.coll && pred != null ? m_repo.pathOfHistory(ws, v.history) : null;
                if (at == null) {
                    continue;
                }
                for (Map.Entry<String, String> m : pred.members.entrySet()) {
                    String p = at + "/" + m.getKey();
                    Res h = m_repo.stored(m.getValue());
                    if (!v.members.containsKey(m.getKey()) && m_repo.find(p) == null && h != null && !h.list.isEmpty()
                        && (p.startsWith(path + "/") || p.equals(path))) {
                        l.add(new String[] {p, h.list.get(h.list.size() - 1)});
                    }
                }
            }
        }
        return l;
    }

    private static boolean matches(List<Element> patterns, Res m, Res root) {
        if (patterns.isEmpty()) {
            return true;
        }
        String rel = m.path.length() > root.path.length() ? m.path.substring(root.path.length()) : "/";
        for (Element p : patterns) {
            String pathPattern = x(Xml.child(p, "path-pattern"));
            String namePattern = x(Xml.child(p, "name-pattern"));
            if ((pathPattern == null || glob(pathPattern, rel) || rel.startsWith(pathPattern))
                && (namePattern == null || glob(namePattern, Repo.name(m.path)))) {
                return true;
            }
        }
        return false;
    }

    private static boolean glob(String pattern, String s) {
        StringBuilder re = new StringBuilder();
        for (char c : pattern.toCharArray()) {
            re.append(c == '*' ? ".*" : c == '?' ? "." : Pattern.quote(String.valueOf(c)));
        }
        return s.matches(re.toString());
    }

    /** Changed since an integration sequence number (small values) or a time in ms. */
    private boolean changedSince(Res m, Res ws, long since) {
        if (since > 100000000000L || ws == null) {
            return m.modified > since;
        }
        if (m.kind != Kind.VCR && m.kind != Kind.WORKSPACE) {
            return true;
        }
        String active = m.kind == Kind.WORKSPACE ? ws.active.get(ws.history) : m.version;
        for (int i = (int) since; i < ws.integrated.size(); i++) {
            Res a = m_repo.stored(ws.integrated.get(i));
            if (a != null && a.list.contains(active)) {
                return true;
            }
        }
        return false;
    }

    // ------------------------------------------------------------------ SEARCH

    Reply search(Req req, Element body) {
        Element bs = Xml.child(body, "basicsearch");
        if (bs == null) {
            throw new DavError(422, "supported-query-grammar", "DAV:basicsearch expected");
        }
        Element select = Xml.child(bs, "select");
        List<PDef> defs = select != null && Xml.child(select, "allprop") != null ? null : pdefs(select);
        Element scope = Xml.child(Xml.child(bs, "from"), "scope");
        String href = scope == null ? null : Xml.text(scope, "href");
        String start = href == null || href.isEmpty() ? req.path : StubServer.hrefPath(href);
        if (!start.startsWith("/")) {
            start = Repo.norm(req.path + "/" + start);
        }
        String d = scope == null ? null : x(Xml.child(scope, "depth"));
        int depth = d == null || d.toLowerCase(Locale.ROOT).startsWith("inf") ? Integer.MAX_VALUE : Integer.parseInt(d);
        // Results come back in tree order and all of them are returned. The stub never reads the
        // DAV:orderby or DAV:limit elements, although the basicsearch grammar lets a client sort
        // the result set and cap its size with them.
        Element where = Xml.child(bs, "where");
        Element cond = where == null || Xml.children(where).isEmpty() ? null : Xml.children(where).get(0);
        StringBuilder sb = new StringBuilder();
        for (Res r : m_methods.tree(m_repo.need(start), depth)) {
            if (cond == null || eval(cond, r)) {
                sb.append(response(r, defs, null));
            }
        }
        return Methods.multistatus(sb);
    }

    private boolean eval(Element c, Res r) {
        List<Element> kids = Xml.children(c);
        switch (Xml.local(c)) {
            case "and":
                for (Element k : kids) {
                    if (!eval(k, r)) {
                        return false;
                    }
                }
                return true;
            case "or":
                for (Element k : kids) {
                    if (eval(k, r)) {
                        return true;
                    }
                }
                return false;
            case "not":
                return !eval(kids.get(0), r);
            case "is-collection":
                return r.coll;
            case "is-defined":
                return propValue(c, r) != null;
            case "contains":
                return r.content != null && new String(r.content, StandardCharsets.UTF_8).contains(Xml.text(c));
            default:
        }
        String v = propValue(c, r);
        String lit = x(Xml.child(c, "literal"));
        if (v == null || lit == null) {
            return false;
        }
        v = v.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&amp;", "&");
        switch (Xml.local(c)) {
            // The stub does not read the caseless attribute that the basicsearch grammar allows on
            // comparison operators. So eq, the ordering operators and like here always compare
            // case-sensitively.
            case "eq":
                return v.equals(lit);
            case "gt":
            case "lt":
            case "gte":
            case "lte":
                int cmp = compare(v, lit);
                return "gt".equals(Xml.local(c)) ? cmp > 0 : "lt".equals(Xml.local(c)) ? cmp < 0
                    : "gte".equals(Xml.local(c)) ? cmp >= 0 : cmp <= 0;
            case "like":
                // Only % and _ act as wildcards here. The basicsearch grammar also lets a
                // backslash mark a literal % or _, but the stub does not honour that escape.
                return v.matches(lit.replace(".", "\\.").replace("%", ".*").replace("_", "."));
            default:
                throw new DavError(422, "supported-query-grammar", "unknown operator " + Xml.local(c));
        }
    }

    private static int compare(String a, String b) {
        try {
            return Double.compare(Double.parseDouble(a), Double.parseDouble(b));
        } catch (NumberFormatException e) {
            try {
                Long da = date(a);
                Long db = date(b);
                return Long.compare(da, db);
            } catch (DavError e2) {
                return a.compareTo(b);
            }
        }
    }

    private String propValue(Element c, Res r) {
        Element prop = Xml.child(c, "prop");
        if (prop == null || Xml.children(prop).isEmpty()) {
            return null;
        }
        Element p = Xml.children(prop).get(0);
        return m_props.value(r, Xml.ns(p), Xml.local(p));
    }

    // ------------------------------------------------------------------ the repository's own methods

    Reply run(Req req, Element body) {
        switch (req.method) {
            case "INTEGRATE":
                return integrate(req, body);
            case "DISCARD":
                return discard(req, body);
            case "REVERT":
                return revert(req);
            case "MKFUSION": {
                Res r = m_repo.mkcol(req.path, req.user);
                Res target = r.kind == Kind.VCR ? m_repo.stored(r.version) : r;
                target.props.put("{" + StubServer.xcmNamespace() + "}is-fusion", "T");
                target.props.put("{" + StubServer.xcmNamespace() + "}fusion", "T");
                return m_methods.created(r);
            }
            case "MKPROPAGATIONLIST":
                return mkPropagationList(req, body);
            case "POPULATEPROPAGLIST":
                return populate(req, body, Kind.PROPLIST);
            case "MKVSGROUP":
                return mkGroup(req, body);
            case "POPULATEVSGROUP":
                return populate(req, body, Kind.VSGROUP);
            case "ADMINOPERATION":
                return admin(body);
            case "EXPORT":
                return export(req, body);
            case "IMPORT":
                return importBlob(req);
            case "MACRO":
                return Macro.run(m_methods.m_server, req);
            default:
                throw new DavError(405, "method " + req.method + " is not supported by the repository stand-in");
        }
    }

    private Reply integrate(Req req, Element body) {
        Res ws = m_repo.need(req.path);
        if (ws.kind != Kind.WORKSPACE) {
            throw new DavError(409, "must-be-workspace", req.path + " is not a workspace");
        }
        if (ws.closed) {
            throw new DavError(409, "workspace-closed", req.path + " is closed");
        }
        String source = hrefOf(body, "source");
        if (source == null) {
            throw new DavError(400, "XCM:source expected");
        }
        boolean preview = Xml.child(body, "preview-only") != null;
        boolean force = Xml.child(body, "force-integrated-versions") != null;
        boolean keep = Xml.child(body, "keep-active-versions") != null;
        List<Res> collisions = new ArrayList<>();
        StringBuilder sb = new StringBuilder();
        // a preview integrates for real and then restores the repository
        Object before = preview ? m_repo.snapshot() : null;
        for (Res act : activitiesOf(source)) {
            if (!act.closed && m_repo.stored(act.path) != null) {
                throw new DavError(409, "activity-must-be-checked-in", act.path + " is open");
            }
            if (ws.integrated.contains(act.path)) {
                continue;
            }
            boolean member = true;
            for (Element e : Xml.children(body)) {
                if ("member-of-group".equals(Xml.local(e)) && Xml.child(e, "group-spec") != null) {
                    member &= memberOfGroup(Xml.child(e, "group-spec"), act);
                }
            }
            if (!member) {
                continue;
            }
            if (keep) {
                List<String[]> changes = m_repo.integrate(act, ws, true, force, new ArrayList<>());
                m_repo.integrate(onlyClean(act, changes), ws, false, false, collisions);
                ws.integrated.set(ws.integrated.size() - 1, act.path);
                act.isns.put(ws.path, ws.integrated.size());
            } else {
                m_repo.integrate(act, ws, false, force, collisions);
            }
        }
        if (before != null) {
            m_repo.restore(before);
        }
        if (collisions.isEmpty()) {
            return Methods.ok(200);
        }
        for (Res c : collisions) {
            sb.append("<D:response>").append(Xml.href(m_props.href(c.path))).append("<D:status>HTTP/1.1 409 Conflict</D:status>")
                .append(m_methods.collisionElement(c)).append("</D:response>");
        }
        return Methods.multistatus(sb);
    }

    /** A copy of the activity holding only its versions that integrate without collision. */
    private Res onlyClean(Res act, List<String[]> changes) {
        Res clean = new Res(act.path, Kind.ACTIVITY, false);
        for (String[] c : changes) {
            if (c.length == 3) {
                clean.list.add(c[2]);
            }
        }
        return clean;
    }

    /**
     * DISCARD: the change the activity made with version v is taken back in the workspace. When v is
     * active there, a version with the discard target's content becomes active; open collisions of
     * v are closed (the workspace keeps its version). undo-discard re-applies v.
     */
    private Reply discard(Req req, Element body) {
        Res v = m_repo.need(req.path);
        if (v.kind != Kind.VERSION) {
            throw new DavError(409, "must-be-version", req.path + " is no version");
        }
        String targetPath = hrefOf(body, "discard-target");
        Res target = targetPath == null ? null : m_repo.stored(targetPath);
        Res act = m_repo.activity(hrefOf(body, "activity"));
        boolean undo = "undo-discard".equals(Xml.local(body));
        if (target == null || target.kind != Kind.VERSION || !target.history.equals(v.history)) {
            throw new DavError(409, "must-be-version-of-history", "discard target " + targetPath);
        }
        String wsPath = hrefOf(body, "target-workspace");
        if (wsPath == null && undo) {
            // the workspace where v was discarded
            for (Res w : all(Kind.WORKSPACE, null)) {
                String active = w.active.get(v.history);
                Res a = active == null ? null : m_repo.stored(active);
                if (a != null && v.path.equals(a.meta.get("discard-of"))) {
                    wsPath = w.path;
                }
            }
            for (Res c : all(Kind.COLLISION, null)) {
                if (wsPath == null && c.version.equals(v.path) && "true".equals(c.meta.get("discarded"))) {
                    wsPath = c.workspace;
                }
            }
        }
        Res ws = m_repo.stored(wsPath != null ? wsPath : String.valueOf(act.workspace));
        if (ws == null || ws.kind != Kind.WORKSPACE) {
            throw new DavError(409, "must-be-workspace", "no target workspace " + wsPath);
        }
        String cur = ws.active.get(v.history);
        Res d = cur == null ? null : m_repo.stored(cur);
        // undoing a discard of the active version: the collisions its discard version closed open again
        boolean undoActive = undo && d != null && v.path.equals(d.meta.get("discard-of"));
        boolean done = false;
        for (Res c : all(Kind.COLLISION, null)) {
            if (c.version.equals(v.path) && ws.path.equals(c.workspace) && c.closed == undo
                && (!undo || "true".equals(c.meta.get("discarded"))) || (undoActive && c.closed && d.activity.equals(c.target))) {
                c.closed = !undo;
                c.target = undo ? null : act.path;
                c.modified = System.currentTimeMillis();
                c.meta.put("resolved-by", req.user);
                c.meta.put("discarded", Boolean.toString(!undo));
                c.meta.remove("resolving-isn");
                done = true;
            }
        }
        if (undoActive) {
            // v is active again, as before the discard (a version made from it would still contain the target)
            m_repo.activate(ws, Map.of(v.history, v.path));
            done = true;
        } else if (!undo && v.path.equals(cur)) {
            Res n = m_repo.activateNew(ws, target, List.of(cur, target.path), req.user);
            n.meta.put("discard-of", v.path);
            done = true;
        }
        if (!done) {
            throw new DavError(409, undo ? "discard-must-exist" : "version-must-be-active",
                (undo ? "nothing to undo for " : "nothing to discard for ") + req.path + " in " + ws.path);
        }
        // the discard is recorded in the activity given: its target is an element of the activity,
        // and a discard-merge relation leads from the discarded version to the target
        if (undo) {
            target.meta.remove("discard:" + v.path);
            act.list.remove(target.path);
        } else {
            target.meta.put("discard:" + v.path, act.path + " " + ws.path);
            if (!act.list.contains(target.path)) {
                act.list.add(target.path);
            }
            if (act.workspace == null) {
                act.workspace = ws.path;
            }
        }
        return Methods.ok(200);
    }

    private Reply revert(Req req) {
        Res r = m_repo.need(req.path);
        int depth = Methods.depth(req, 0);
        if (r.kind == Kind.ACTIVITY) {
            // an activity is reverted by undoing all its check-outs
            for (String p : new ArrayList<>(r.checkouts)) {
                Res w = m_repo.stored(p);
                if (w != null && w.kind == Kind.WORKING) {
                    m_repo.uncheckout(w);
                }
            }
            r.checkouts.clear();
            return Methods.ok(200);
        }
        List<Res> wrs = new ArrayList<>();
        if (r.kind == Kind.WORKING) {
            wrs.add(r);
        }
        String path = Repo.wsPath(r);
        for (Res w : all(Kind.WORKING, null)) {
            if (w != r && w.target != null && (depth > 0 && w.target.startsWith(path + "/") || w.target.equals(path))) {
                wrs.add(w);
            }
        }
        if (wrs.isEmpty()) {
            throw new DavError(409, "must-be-checked-out", req.path + " has nothing checked out");
        }
        for (Res w : wrs) {
            if (m_repo.stored(w.path) == null) {
                continue;
            }
            Res v = w.version == null ? null : m_repo.stored(w.version);
            if (v == null) {
                m_repo.delete(w.path, req.user);
                continue;
            }
            w.content = v.content;
            w.contentType = v.contentType;
            w.members.clear();
            w.members.putAll(v.members);
            w.props.clear();
            w.props.putAll(v.props);
            w.modified = System.currentTimeMillis();
            String prefix = w.path + "/";
            m_repo.map.keySet().removeIf(k -> k.startsWith(prefix));
        }
        return Methods.ok(200);
    }

    /** Activities chosen by a selection (propagation lists). */
    private List<String> select(Element sel, Res ws) {
        Set<String> l = new LinkedHashSet<>();
        for (String a : hrefsOf(sel, "activity-set")) {
            l.add(m_repo.activity(a).path);
        }
        for (String p : hrefsOf(sel, "propagation-set")) {
            l.addAll(m_repo.need(p).list);
        }
        for (String v : hrefsOf(sel, "version-set")) {
            Res ver = m_repo.need(v);
            if (ver.activity != null) {
                l.add(ver.activity);
            }
        }
        List<String> vcrs = hrefsOf(sel, "vcr-set");
        List<String> paths = new ArrayList<>();
        List<String> excluded = new ArrayList<>();
        for (Element e : Xml.children(sel)) {
            if ("path".equals(Xml.local(e))) {
                paths.add(Xml.text(e));
            } else if ("excluded-path".equals(Xml.local(e))) {
                excluded.add(Xml.text(e));
            }
        }
        Element seq = Xml.child(sel, "integration-sequence-range");
        boolean bySequence = seq != null || Xml.child(sel, "integration-date") != null || Xml.child(sel, "snapshot") != null
            || !vcrs.isEmpty() || !paths.isEmpty();
        if (ws != null && bySequence) {
            Long snapshot = Xml.child(sel, "snapshot") == null ? null : date(x(Xml.child(sel, "snapshot")));
            for (int i = 0; i < ws.integrated.size(); i++) {
                Res a = m_repo.stored(ws.integrated.get(i));
                int isn = i + 1;
                if (a == null) {
                    continue;
                }
                if (seq != null) {
                    String f = x(Xml.child(seq, "from"));
                    String t = x(Xml.child(seq, "to"));
                    if (f != null && !f.isEmpty() && isn < Integer.parseInt(f) || t != null && !t.isEmpty() && isn > Integer.parseInt(t)) {
                        continue;
                    }
                }
                if (!inRange(sel, "integration-date", integrationTime(a)) || snapshot != null && integrationTime(a) > snapshot) {
                    continue;
                }
                boolean touched = vcrs.isEmpty() && paths.isEmpty();
                for (String v : a.list) {
                    String at = m_repo.pathOfHistory(ws, m_repo.stored(v).history);
                    touched |= at != null && vcrs.contains(at);
                    for (String p : paths) {
                        touched |= at != null && (at.startsWith(p) || at.startsWith(ws.path + (p.startsWith("/") ? p : "/" + p)));
                    }
                }
                for (String v : a.list) {
                    String at = m_repo.pathOfHistory(ws, m_repo.stored(v).history);
                    for (String p : excluded) {
                        touched &= at == null || !(at.startsWith(p) || at.startsWith(ws.path + (p.startsWith("/") ? p : "/" + p)));
                    }
                }
                if (touched) {
                    l.add(a.path);
                }
            }
        }
        return new ArrayList<>(l);
    }

    private Reply mkPropagationList(Req req, Element body) {
        if (m_repo.find(req.path) != null) {
            throw new DavError(405, "resource-must-be-null", req.path + " exists");
        }
        Res parent = m_repo.find(Repo.parent(req.path));
        if (parent == null || !parent.coll) {
            throw new DavError(409, "parent collection missing: " + Repo.parent(req.path));
        }
        String wsPath = hrefOf(body, "workspace");
        Res ws = wsPath == null ? null : m_repo.stored(wsPath);
        if (wsPath != null && (ws == null || ws.kind != Kind.WORKSPACE)) {
            throw new DavError(409, "must-be-workspace", "no workspace " + wsPath);
        }
        Res pl = new Res(req.path, Kind.PROPLIST, false);
        pl.creator = req.user;
        pl.workspace = wsPath;
        pl.list.addAll(select(body, ws));
        m_repo.put(pl);
        return m_methods.created(pl);
    }

    private Reply populate(Req req, Element body, Kind kind) {
        Res r = m_repo.need(req.path);
        if (r.kind != kind) {
            throw new DavError(409, "must-be-" + kind.name().toLowerCase(), req.path + " is a " + r.kind);
        }
        Res ws = r.workspace == null ? null : m_repo.stored(r.workspace);
        if (kind == Kind.VSGROUP) {
            for (String h : hrefsOf(body, "version-set")) {
                String p = m_repo.need(h).path;
                if (!r.list.contains(p)) {
                    r.list.add(p);
                }
            }
        } else {
            for (Element e : Xml.children(body)) {
                switch (Xml.local(e)) {
                    case "add":
                        for (String a : select(e, ws)) {
                            if (!r.list.contains(a)) {
                                r.list.add(a);
                            }
                        }
                        break;
                    case "remove":
                        r.list.removeAll(select(e, ws));
                        break;
                    case "remove-all":
                        r.list.clear();
                        break;
                    case "replace":
                        r.list.clear();
                        r.list.addAll(select(e, ws));
                        break;
                    default:
                }
            }
        }
        r.modified = System.currentTimeMillis();
        return Methods.ok(200);
    }

    private Reply mkGroup(Req req, Element body) {
        if (m_repo.find(req.path) != null) {
            throw new DavError(405, "resource-must-be-null", req.path + " exists");
        }
        Res parent = m_repo.find(Repo.parent(req.path));
        if (parent == null || !parent.coll) {
            throw new DavError(409, "parent collection missing: " + Repo.parent(req.path));
        }
        Res g = new Res(req.path, Kind.VSGROUP, false);
        g.creator = req.user;
        String ns = "{" + StubServer.xcmNamespace() + "}";
        for (String n : new String[] {"group-type", "group-state", "external-state"}) {
            String v = x(Xml.child(body, n));
            if (v != null) {
                g.meta.put(n, v);
                g.props.put(ns + n, Xml.esc(v));
            }
        }
        String dn = x(Xml.child(body, "displayname"));
        if (dn != null) {
            g.props.put("{DAV:}displayname", Xml.esc(dn));
        }
        Element explicit = Xml.child(body, "explicit-element-set");
        Element implicit = Xml.child(body, "implicit-element-set");
        if (explicit != null) {
            for (Element h : Xml.children(explicit)) {
                if ("href".equals(Xml.local(h))) {
                    g.list.add(m_repo.need(StubServer.hrefPath(Xml.text(h))).path);
                }
            }
        } else if (implicit != null) {
            Res ws = m_repo.stored(hrefOf(implicit, "base-versionset"));
            if (ws == null || ws.kind != Kind.WORKSPACE) {
                throw new DavError(409, "must-be-workspace", "implicit element sets need a base workspace");
            }
            String min = x(Xml.child(implicit, "min-isn"));
            String max = x(Xml.child(implicit, "max-isn"));
            for (int i = 0; i < ws.integrated.size(); i++) {
                int isn = i + 1;
                if ((min == null || isn >= Integer.parseInt(min)) && (max == null || isn <= Integer.parseInt(max))) {
                    g.list.add(ws.integrated.get(i));
                }
            }
        }
        m_repo.put(g);
        return m_methods.created(g);
    }

    private Reply admin(Element body) {
        Element close = Xml.child(body, "close-workspace");
        Element reopen = Xml.child(body, "reopen-workspace");
        Element op = close != null ? close : reopen;
        if (op == null) {
            throw new DavError(400, "close-workspace or reopen-workspace expected");
        }
        Res ws = m_repo.stored(StubServer.hrefPath(Xml.text(op, "href")));
        if (ws == null || ws.kind != Kind.WORKSPACE) {
            throw new DavError(404, "no such workspace");
        }
        if (close != null && ws.closed) {
            throw new DavError(409, "workspace-already-closed", ws.path + " is closed");
        }
        if (reopen != null && !ws.closed) {
            throw new DavError(409, "workspace-not-closed", ws.path + " is open");
        }
        ws.closed = close != null;
        String comment = x(Xml.child(body, "comments"));
        if (comment != null) {
            ws.props.put("{DAV:}comment", Xml.esc(comment));
        }
        return Methods.ok(200);
    }

    // ------------------------------------------------------------------ EXPORT / IMPORT

    /** EXPORT of an activity (or list/group): a blob with header and catalog of the versions. */
    private Reply export(Req req, Element body) {
        List<Res> acts = activitiesOf(req.path);
        boolean history = "2".equals(req.header("Export-Mode")) || body != null && Xml.child(body, "include-history") != null;
        String id = UUID.randomUUID().toString();
        StringBuilder cat = new StringBuilder("<catalog repository=\"").append(m_repo.repositoryId).append("\">");
        for (Res a : acts) {
            cat.append("<activity path=\"").append(Xml.esc(a.path)).append("\" creator=\"").append(Xml.esc(a.creator))
                .append("\" name=\"").append(Xml.esc(a.displayName())).append("\">");
            List<String> versions = new ArrayList<>(a.list);
            if (history) {
                for (String v : a.list) {
                    versions.addAll(0, m_repo.stored(m_repo.stored(v).history).list);
                }
            }
            for (String vp : new LinkedHashSet<>(versions)) {
                Res v = m_repo.stored(vp);
                cat.append("<version path=\"").append(Xml.esc(v.path)).append("\" history=\"").append(Xml.esc(v.history))
                    .append("\" coll=\"").append(v.coll).append("\" own=\"").append(a.list.contains(vp)).append("\" type=\"")
                    .append(Xml.esc(v.contentType == null ? "" : v.contentType)).append("\">");
                for (String p : v.list) {
                    cat.append("<pred>").append(Xml.esc(p)).append("</pred>");
                }
                for (Map.Entry<String, String> m : v.members.entrySet()) {
                    cat.append("<member name=\"").append(Xml.esc(m.getKey())).append("\">").append(Xml.esc(m.getValue())).append("</member>");
                }
                if (v.content != null) {
                    cat.append("<content>").append(Base64.getEncoder().encodeToString(v.content)).append("</content>");
                }
                cat.append("</version>");
            }
            cat.append("</activity>");
        }
        cat.append("</catalog>");
        String header = "<?xml version=\"1.0\" encoding=\"utf-8\"?><header><versionSet id=\"" + id + "\"/><format version=\"1\"/>"
            + "<export mode=\"" + (history ? 2 : 1) + "\"/><creation date=\"" + StubServer.httpDate(System.currentTimeMillis())
            + "\"/><repositoryID id=\"" + m_repo.repositoryId + "\"/></header>";
        byte[] h = header.getBytes(StandardCharsets.UTF_8);
        byte[] c = cat.toString().getBytes(StandardCharsets.UTF_8);
        ByteBuffer b = ByteBuffer.allocate(46 + 8 + h.length + 8 + c.length + 1 + 8);
        b.putLong(BLOB_MAGIC);
        b.put(new byte[30]);
        b.putLong(8 + h.length + 8);
        b.putLong(h.length);
        b.put(h);
        b.put("        ".getBytes(StandardCharsets.US_ASCII));
        b.put(c);
        b.put((byte) '\n');
        b.putLong(c.length);
        boolean segmented = "true".equalsIgnoreCase(req.header("Allow-Segmented-Export"))
            || body != null && Xml.child(body, "segmented-export") != null;
        if (segmented) {
            workingPropagatable(id, b.array(), req.user);
            Reply reply = new Reply(200).header("working-propagatable-id", id);
            return body != null ? reply.header("Location", m_props.href(m_repo.wpRoot() + "/" + id)) : reply;
        }
        Reply reply = new Reply(200);
        reply.body = b.array();
        reply.contentType = "application/octet-stream";
        return reply;
    }

    /** The segments of a blob, 64 KB each, as members of /wp/<id>/ (segmented export and import). */
    private Res workingPropagatable(String id, byte[] blob, String user) {
        Res c = new Res(m_repo.wpRoot() + "/" + id, Kind.COLLECTION, true);
        c.creator = user;
        c.meta.put("blob-length", Integer.toString(blob.length));
        m_repo.removeTree(c.path);
        m_repo.put(c);
        int size = 65536;
        for (int i = 0; i == 0 || i * size < blob.length; i++) {
            Res seg = new Res(c.path + "/" + i, Kind.FILE, false);
            seg.creator = user;
            seg.contentType = "application/octet-stream";
            seg.content = java.util.Arrays.copyOfRange(blob, i * size, Math.min(blob.length, (i + 1) * size));
            m_repo.put(seg);
        }
        return c;
    }

    private static Reply imported(String href) {
        return Methods.multistatus("<D:response>" + Xml.href(href) + "<D:status>HTTP/1.1 201 Created</D:status></D:response>");
    }

    /** IMPORT of a blob written by EXPORT: the activities come back with their versions (207, href = activity). */
    private Reply importBlob(Req req) {
        byte[] blob = req.body;
        String segmented = req.header("Segmented-Import");
        String id = req.header("Version-Set-ID");
        if ("start".equalsIgnoreCase(segmented)) {
            if (id == null || id.isEmpty() || id.contains("/")) {
                throw new DavError(400, "Version-Set-ID expected");
            }
            Res c = new Res(m_repo.wpRoot() + "/" + id, Kind.COLLECTION, true);
            if (m_repo.stored(c.path) == null) {
                c.creator = req.user;
                c.meta.put("blob-length", req.header("Segments-Length"));
                m_repo.put(c);
                int n = Integer.parseInt(String.valueOf(req.header("Segment-Count")).trim());
                for (int i = 0; i < n; i++) {
                    Res seg = new Res(c.path + "/" + i, Kind.FILE, false);
                    seg.creator = req.user;
                    seg.content = new byte[0];
                    m_repo.put(seg);
                }
            }
            return imported(id);
        }
        if ("complete".equalsIgnoreCase(segmented)) {
            ByteArrayOutputStream all = new ByteArrayOutputStream();
            for (int i = 0; ; i++) {
                Res seg = m_repo.stored(m_repo.wpRoot() + "/" + id + "/" + i);
                if (seg == null) {
                    break;
                }
                all.writeBytes(seg.content);
            }
            blob = all.toByteArray();
            if (!String.valueOf(blob.length).equals(String.valueOf(req.header("Segments-Length")).trim())) {
                throw new DavError(412, "invalid-blob-length", "the segments hold " + blob.length + " bytes");
            }
        }
        if (blob == null || blob.length < 46 + 19) {
            throw new DavError(412, "invalid-blob-length", "no export blob");
        }
        ByteBuffer b = ByteBuffer.wrap(blob);
        if (b.getLong(0) != BLOB_MAGIC) {
            throw new DavError(412, "import-blob-unknown-format", "not an export blob of this repository kind");
        }
        long headerLen = b.getLong(38);
        int catStart = (int) (46 + headerLen);
        long catLen = b.getLong(blob.length - 8);
        String catalog = new String(blob, catStart, (int) catLen, StandardCharsets.UTF_8);
        Element root = Xml.parse(catalog.getBytes(StandardCharsets.UTF_8));
        String origin = root.getAttribute("repository");
        String target = req.header("Workspace-Target-Location");
        Res last = null;
        Map<String, String> versionMap = new LinkedHashMap<>();
        for (Element ae : Xml.children(root)) {
            String name = Repo.name(ae.getAttribute("path"));
            String path = m_repo.actRoot() + "/" + name;
            Res existing = m_repo.stored(path);
            if (existing != null && origin.equals(m_repo.repositoryId)) {
                last = existing;
                continue;
            }
            if (existing != null) {
                path = path + "-" + m_repo.next();
            }
            Res act = new Res(path, Kind.ACTIVITY, false);
            act.creator = ae.getAttribute("creator");
            act.closed = true;
            act.props.put("{DAV:}displayname", Xml.esc(ae.getAttribute("name")));
            act.workspace = target == null ? null : StubServer.hrefPath(target);
            for (Element ve : Xml.children(ae)) {
                String vp = importVersion(ve, origin, versionMap, act);
                if ("true".equals(ve.getAttribute("own"))) {
                    act.list.add(vp);
                }
            }
            m_repo.put(act);
            last = act;
        }
        if (last == null) {
            throw new DavError(409, "import-blob-empty", "the blob holds no activity");
        }
        if (id != null) {
            m_repo.removeTree(m_repo.wpRoot() + "/" + id);
        }
        return imported(m_props.href(last.path));
    }

    /** The local version for an exported one (same repository: itself; else a copy in a mapped history). */
    private String importVersion(Element ve, String origin, Map<String, String> versionMap, Res act) {
        String path = ve.getAttribute("path");
        if (origin.equals(m_repo.repositoryId) && m_repo.stored(path) != null) {
            return path;
        }
        String key = "{import}" + origin + path;
        Res known = null;
        for (Res v : m_repo.map.values()) {
            if (v.kind == Kind.VERSION && key.equals(v.meta.get("origin"))) {
                known = v;
            }
        }
        if (known != null) {
            versionMap.put(path, known.path);
            return known.path;
        }
        String hkey = "{import}" + origin + ve.getAttribute("history");
        Res vh = null;
        for (Res h : m_repo.map.values()) {
            if (h.kind == Kind.HISTORY && hkey.equals(h.meta.get("origin"))) {
                vh = h;
            }
        }
        if (vh == null) {
            vh = m_repo.newHistory(Boolean.parseBoolean(ve.getAttribute("coll")), act.creator);
            vh.meta.put("origin", hkey);
        }
        Res v = m_repo.newVersion(vh, null, act.creator);
        v.meta.put("origin", key);
        v.activity = act.path;
        v.contentType = ve.getAttribute("type").isEmpty() ? null : ve.getAttribute("type");
        for (Element c : Xml.children(ve)) {
            switch (Xml.local(c)) {
                case "pred": {
                    String mapped = versionMap.get(Xml.text(c));
                    if (mapped != null) {
                        v.list.add(mapped);
                    }
                    break;
                }
                case "member": {
                    String h = Xml.text(c);
                    Res mh = m_repo.stored(h);
                    if (!origin.equals(m_repo.repositoryId) || mh == null) {
                        for (Res x : m_repo.map.values()) {
                            if (x.kind == Kind.HISTORY && ("{import}" + origin + h).equals(x.meta.get("origin"))) {
                                h = x.path;
                            }
                        }
                    }
                    v.members.put(c.getAttribute("name"), h);
                    break;
                }
                case "content":
                    v.content = Base64.getDecoder().decode(Xml.text(c));
                    break;
                default:
            }
        }
        versionMap.put(path, v.path);
        return v.path;
    }
}
