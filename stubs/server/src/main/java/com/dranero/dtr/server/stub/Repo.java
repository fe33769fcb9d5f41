/*
 * Part of the repository server stand-in (stubs/server), a small working replacement for the
 * version-control server the client library talks to. This file is the repository model: plain
 * collections, workspaces (each with its active versions), version histories with versions and
 * predecessors, activities, working resources, integration sequence numbers and collisions. It is
 * kept in memory and, when a data folder is given, saved there after every change.
 */
package com.dranero.dtr.server.stub;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/** The repository. All paths are decoded, absolute and without a trailing slash. */
final class Repo implements Serializable {

    private static final long serialVersionUID = 1L;

    enum Kind { COLLECTION, FILE, WORKSPACE, VCR, HISTORY, VERSION, ACTIVITY, WORKING, PRINCIPAL, COLLISION, PROPLIST, VSGROUP, INTEGRATION, RELATION }

    /** One resource of the repository (VCR entries are built on the fly from a workspace). */
    static final class Res implements Serializable {
        private static final long serialVersionUID = 1L;
        String path;
        Kind kind;
        boolean coll;
        byte[] content;
        String contentType;
        long created = System.currentTimeMillis();
        long modified = created;
        String creator;
        /** Dead properties: "{ns}local" to the inner XML of the value. */
        Map<String, String> props = new LinkedHashMap<>();
        /** VCR, VERSION, WORKING, COLLISION: the version history; WORKSPACE: the root collection's. */
        String history;
        /** VCR: active version; WORKING: checked-out version (null for a new resource); COLLISION: colliding version. */
        String version;
        /** VCR, WORKING, ACTIVITY, COLLISION, PROPLIST: the workspace. */
        String workspace;
        /**
         * WORKING: the resource's path in the workspace; VCR reached by object id or in a working
         * collection: its path in the workspace; COLLISION: the resolving activity.
         */
        String target;
        String activity;
        boolean exclusive;
        boolean unreserved;
        /** VERSION: predecessors; ACTIVITY: checked-in versions; HISTORY: versions; PROPLIST/VSGROUP: elements. */
        List<String> list = new ArrayList<>();
        /** ACTIVITY: working resources (open checkouts). */
        List<String> checkouts = new ArrayList<>();
        /** Collection VERSION / WORKING collection: member name to version history. */
        Map<String, String> members = new TreeMap<>();
        /** WORKSPACE: version history to active version. */
        Map<String, String> active = new LinkedHashMap<>();
        /** WORKSPACE: activities integrated, in order (index + 1 = sequence number). ACTIVITY: workspace to isn. */
        List<String> integrated = new ArrayList<>();
        Map<String, Integer> isns = new LinkedHashMap<>();
        Set<String> labels = new LinkedHashSet<>();
        /** Marks of the stand-in itself (not properties): import origin, discarded version, group settings. */
        Map<String, String> meta = new LinkedHashMap<>();
        /** WORKSPACE: its history, {time, version history, version made active then}, oldest first. */
        List<String[]> timeline = new ArrayList<>();
        /** ACTIVITY: closed; COLLISION: resolved; WORKSPACE: closed by an admin operation. */
        boolean closed;
        String name;
        /** COLLISION: type, workspace version and original version. */
        String ctype;
        String wsVersion;
        String original;

        Res(String path, Kind kind, boolean coll) {
            this.path = path;
            this.kind = kind;
            this.coll = coll;
        }

        String etag() {
            if (kind == Kind.VCR || kind == Kind.WORKSPACE) {
                return null;
            }
            try {
                MessageDigest md = MessageDigest.getInstance("MD5");
                md.update(path.getBytes(StandardCharsets.UTF_8));
                md.update(Long.toString(modified).getBytes(StandardCharsets.UTF_8));
                if (content != null) {
                    md.update(content);
                }
                StringBuilder sb = new StringBuilder("\"");
                for (byte b : md.digest()) {
                    sb.append(String.format("%02x", b));
                }
                return sb.append('"').toString();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }

        String displayName() {
            String n = props.get("{DAV:}displayname");
            if (n != null) {
                return n;
            }
            // a resource reached by its object id is named as in its workspace
            String p = wsPath(this);
            return p.substring(p.lastIndexOf('/') + 1);
        }
    }

    /** A lock taken by LOCK. */
    static final class Lock implements Serializable {
        private static final long serialVersionUID = 1L;
        String token;
        String path;
        boolean exclusive;
        String owner;
        int depth;
        long timeoutSeconds;
        String user;
    }

    final String base;
    final TreeMap<String, Res> map = new TreeMap<>();
    final Map<String, Lock> locks = new LinkedHashMap<>();
    int counter;
    /** Namespace URI of the repository's own vocabulary, as learned from clients (kept with the data). */
    String xcmNamespace;
    /** Version history of the root collection of every workspace. */
    String rootHistory;
    final String repositoryId;

    Repo(String base) {
        this.base = base;
        this.repositoryId = Long.toHexString(System.nanoTime() ^ System.currentTimeMillis());
        for (String p : new String[] {"", "/ws", "/act", "/vh", "/wr", "/principals", "/pl", "/wp", "/coll", "/vsg"}) {
            put(new Res(base + p, Kind.COLLECTION, true));
        }
    }

    // ------------------------------------------------------------------ paths and lookup

    String wsRoot() { return base + "/ws"; }
    String actRoot() { return base + "/act"; }
    String vhRoot() { return base + "/vh"; }
    String wrRoot() { return base + "/wr"; }
    String principals() { return base + "/principals"; }
    String plRoot() { return base + "/pl"; }
    String wpRoot() { return base + "/wp"; }
    String collRoot() { return base + "/coll"; }
    String vsgRoot() { return base + "/vsg"; }
    /** Integrations are not stored: "<intRoot>/<workspace oid>_<sequence number>" names one. */
    String intRoot() { return base + "/int"; }
    /** Version relations are not stored: "<relRoot>/<target version oid>_<predecessor index>" names one. */
    String relRoot() { return base + "/rel"; }
    /** Workspace histories are not stored: "<whRoot>/<workspace oid>" names the one of a workspace. */
    String whRoot() { return base + "/wh"; }

    static String norm(String p) {
        if (p == null) {
            return null;
        }
        while (p.length() > 1 && p.endsWith("/")) {
            p = p.substring(0, p.length() - 1);
        }
        return p.isEmpty() ? "/" : p;
    }

    static String parent(String p) {
        int i = p.lastIndexOf('/');
        return i <= 0 ? "/" : p.substring(0, i);
    }

    static String name(String p) {
        return p.substring(p.lastIndexOf('/') + 1);
    }

    String next() {
        return Integer.toString(++counter);
    }

    void put(Res r) {
        map.put(r.path, r);
    }

    Res stored(String path) {
        return map.get(norm(path));
    }

    /** The workspace containing path (or being it), or null. */
    Res workspaceOf(String path) {
        path = norm(path);
        for (String p = path; p.length() > 1; p = parent(p)) {
            Res r = map.get(p);
            if (r != null && r.kind == Kind.WORKSPACE) {
                return r;
            }
            if (r != null) {
                return null;
            }
        }
        return null;
    }

    /** Finds the resource at path: stored, or a version-controlled resource of a workspace. */
    Res find(String path) {
        path = norm(path);
        Res r = map.get(path);
        if (r != null) {
            return r;
        }
        Res parent = map.get(parent(path));
        if (parent != null && parent.kind == Kind.WORKING && parent.coll && parent.members.containsKey(name(path))) {
            // a member bound in a working collection: the resource as active in the workspace
            Res ws = map.get(parent.workspace);
            Res v = ws == null ? null : activeIn(ws, parent.members.get(name(path)));
            Res vcr = v == null ? null : vcrView(path, ws, v);
            if (vcr != null) {
                vcr.target = parent.target + "/" + name(path);
            }
            return vcr;
        }
        if (parent(path).equals(principals())) {
            for (Res p : map.tailMap(principals() + "/", false).values()) {
                if (p.kind == Kind.PRINCIPAL && sameUser(name(p.path), name(path))) {
                    return p;
                }
            }
        }
        if (path.startsWith(whRoot() + "/")) {
            return versionAtTime(path);
        }
        if (path.startsWith(intRoot() + "/")) {
            return integration(path);
        }
        if (path.startsWith(relRoot() + "/")) {
            return relation(path);
        }
        Res ws = workspaceOf(path);
        if (ws == null) {
            return byObjectId(path);
        }
        String vh = ws.history;
        String rel = path.substring(ws.path.length() + 1);
        for (String seg : rel.split("/")) {
            Res v = activeIn(ws, vh);
            if (v == null || !v.coll) {
                return null;
            }
            vh = v.members.get(seg);
            if (vh == null) {
                return null;
            }
        }
        Res v = activeIn(ws, vh);
        return v == null ? null : vcrView(path, ws, v);
    }

    /** The version of the history active in the workspace, or null (none yet). */
    private Res activeIn(Res ws, String history) {
        String v = ws.active.get(history);
        return v == null ? null : map.get(v);
    }

    /**
     * Object id: version histories, the resources showing them and their versions have the id of
     * the history (the library takes a version's id for its file's); other resources one made of
     * path and creation time.
     */
    String oid(Res r) {
        if (r.kind == Kind.VCR || r.kind == Kind.HISTORY || r.kind == Kind.VERSION || r.kind == Kind.WORKING && r.history != null) {
            return "H" + name(r.kind == Kind.HISTORY ? r.path : r.history);
        }
        return "P" + Integer.toHexString(r.path.hashCode()) + Long.toHexString(r.created);
    }

    /** A version's own id, of its history and number (in the paths of its relations). */
    static String versionId(Res v) {
        return "V" + name(v.history) + "." + name(v.path);
    }

    /**
     * The paths ".../vcr/<workspace oid>_<object oid>": the resource of a version history in the
     * workspace (also when it is deleted there: then its last version, marked deleted, at the path
     * it had, modified when its binding ended).
     */
    private Res byObjectId(String path) {
        int i = path.lastIndexOf("/vcr/");
        int u = path.indexOf('_', i + 5);
        if (i < 0 || u < 0 || path.indexOf('/', i + 5) >= 0) {
            return null;
        }
        String wsOid = path.substring(i + 5, u);
        String obj = path.substring(u + 1);
        Res ws = null;
        for (Res r : map.values()) {
            if (r.kind == Kind.WORKSPACE && oid(r).equals(wsOid)) {
                ws = r;
            }
        }
        if (ws == null) {
            return null;
        }
        Res vh = obj.startsWith("H") ? map.get(vhRoot() + "/" + obj.substring(1)) : null;
        if (vh == null || vh.list.isEmpty()) {
            return null;
        }
        Res v = map.get(ws.active.getOrDefault(vh.path, vh.list.get(vh.list.size() - 1)));
        Res vcr = vcrView(path, ws, v);
        vcr.target = pathOfHistory(ws, vh.path);
        String[] gone = vcr.target == null ? unbound(ws, vh.path) : null;
        if (gone != null) {
            vcr.target = gone[0];
            vcr.modified = Long.parseLong(gone[1]);
            vcr.meta.put("deleted", "T");
        }
        return vcr;
    }

    /**
     * From the workspace's history: the path a version history had when it was last bound in the
     * workspace and the time that binding ended, or null when it is still (or was never) bound.
     */
    private String[] unbound(Res ws, String history) {
        Map<String, String> then = new LinkedHashMap<>();
        String[] last = null;
        List<String[]> timeline = ws.timeline == null ? new ArrayList<>() : ws.timeline;
        for (int i = 0; i < timeline.size(); i++) {
            String[] e = timeline.get(i);
            then.put(e[1], e[2]);
            if (i + 1 < timeline.size() && timeline.get(i + 1)[0].equals(e[0])) {
                continue; // the changes of one check-in are seen together
            }
            String p = pathAt(then, ws.history, history, ws.path);
            if (p != null) {
                last = new String[] {p, null};
            } else if (last != null && last[1] == null) {
                last[1] = e[0];
            }
        }
        return last == null || last[1] == null ? null : last;
    }

    /** The path below prefix of a history in the tree of the versions active then (history to version), or null. */
    private String pathAt(Map<String, String> then, String collection, String history, String prefix) {
        Res v = then.containsKey(collection) ? map.get(then.get(collection)) : null;
        if (v == null) {
            return null;
        }
        for (Map.Entry<String, String> m : v.members.entrySet()) {
            String p = m.getValue().equals(history) ? prefix + "/" + m.getKey() : pathAt(then, m.getValue(), history, prefix + "/" + m.getKey());
            if (p != null) {
                return p;
            }
        }
        return null;
    }

    /** User names are compared regardless of case (the library upper-cases them). */
    static boolean sameUser(String a, String b) {
        return a == null ? b == null : a.equalsIgnoreCase(b);
    }

    /** The path in its workspace of a version-controlled resource (it may be reached by object id). */
    static String wsPath(Res r) {
        return r.kind == Kind.VCR && r.target != null ? r.target : r.path;
    }

    /** Path of the workspace's history (XCM:workspace-history). */
    String workspaceHistory(Res ws) {
        return whRoot() + "/" + oid(ws);
    }

    /** Records changes of the active versions of the workspace, with the time, in its history. */
    void activate(Res ws, Map<String, String> changes) {
        ws.active.putAll(changes);
        if (ws.timeline == null) {
            ws.timeline = new ArrayList<>();
        }
        long now = System.currentTimeMillis();
        for (Map.Entry<String, String> e : changes.entrySet()) {
            ws.timeline.add(new String[] {Long.toString(now), e.getKey(), e.getValue()});
        }
    }

    /**
     * "<workspace history>/bytime/all/<GMT time yyyy-MM-dd HH:mm:ss.fraction>/<workspace-relative
     * path>": the version that was active at that path of the workspace at that time.
     */
    private Res versionAtTime(String path) {
        String[] seg = path.substring(whRoot().length() + 1).split("/", 5);
        Res ws = null;
        for (Res r : map.values()) {
            if (r.kind == Kind.WORKSPACE && oid(r).equals(seg[0])) {
                ws = r;
            }
        }
        if (ws == null || seg.length < 4 || !"bytime".equals(seg[1]) || !"all".equals(seg[2])
            || !seg[3].matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d(\\.\\d+)?")) {
            return null;
        }
        java.text.SimpleDateFormat f = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        f.setTimeZone(java.util.TimeZone.getTimeZone("GMT"));
        long time;
        try {
            String[] t = seg[3].split("\\.");
            time = f.parse(t[0]).getTime() + (t.length > 1 ? Math.round(Double.parseDouble("0." + t[1]) * 1000) : 0);
        } catch (java.text.ParseException e) {
            return null;
        }
        Map<String, String> then = new LinkedHashMap<>();
        for (String[] e : ws.timeline == null ? new ArrayList<String[]>() : ws.timeline) {
            if (Long.parseLong(e[0]) <= time) {
                then.put(e[1], e[2]);
            }
        }
        Res v = map.get(then.getOrDefault(ws.history, ""));
        for (String name : seg.length > 4 ? seg[4].split("/") : new String[0]) {
            if (name.isEmpty()) {
                continue;
            }
            v = v == null || !v.coll ? null : map.get(then.getOrDefault(v.members.get(name), ""));
        }
        return v;
    }

    /** Path of the integration with the sequence number into the workspace. */
    String integrationPath(Res ws, int isn) {
        return intRoot() + "/" + oid(ws) + "_" + isn;
    }

    /** The integration at a path made by integrationPath: workspace, integrated activity and sequence number (name). */
    private Res integration(String path) {
        String rest = path.substring(intRoot().length() + 1);
        int u = rest.lastIndexOf('_');
        if (u < 0 || rest.indexOf('/') >= 0 || !rest.substring(u + 1).matches("\\d{1,9}")) {
            return null;
        }
        int isn = Integer.parseInt(rest.substring(u + 1));
        for (Res ws : map.values()) {
            if (ws.kind == Kind.WORKSPACE && oid(ws).equals(rest.substring(0, u)) && isn >= 1 && isn <= ws.integrated.size()) {
                Res i = new Res(path, Kind.INTEGRATION, false);
                i.workspace = ws.path;
                i.activity = ws.integrated.get(isn - 1);
                i.name = Integer.toString(isn);
                Res act = map.get(i.activity);
                if (act != null) {
                    i.created = act.modified;
                    i.modified = act.modified;
                    i.creator = act.creator;
                }
                return i;
            }
        }
        return null;
    }

    /**
     * Paths of the relations coming into a version, one per predecessor: the first predecessor is
     * the one the version was made from (predSucc), further ones were merged into it (merge). A
     * working resource (an open successor) names its own ("W<number>_<index>"). A colliding
     * version of an open collision also has the collision relation from the workspace version and
     * the collision itself; a discard target one discard-merge relation per discard recorded.
     */
    List<String> incomingRelations(Res v) {
        List<String> l = new ArrayList<>();
        String id = v.kind == Kind.WORKING ? "W" + name(v.path) : versionId(v);
        for (int i = 0; i < (v.kind == Kind.WORKING ? v.list.size() + 1 : v.list.size()); i++) {
            l.add(relRoot() + "/" + id + "_" + i);
        }
        for (Res c : map.values()) {
            if (c.kind == Kind.COLLISION && !c.closed && v.path.equals(c.version) && map.containsKey(c.wsVersion)) {
                l.add(relRoot() + "/C" + name(c.path) + "_0");
                l.add(c.path);
            }
        }
        for (int i = 0; i < discards(v).size(); i++) {
            l.add(relRoot() + "/D" + versionId(v).substring(1) + "_" + i);
        }
        return l;
    }

    /** Paths of the relations going out of a version: those of its successors naming it. */
    List<String> outgoingRelations(Res v) {
        List<String> l = new ArrayList<>();
        Res vh = map.get(v.history);
        for (String p : vh == null ? new ArrayList<String>() : vh.list) {
            Res s = map.get(p);
            for (int i = 0; s != null && i < s.list.size(); i++) {
                if (v.path.equals(s.list.get(i))) {
                    l.add(relRoot() + "/" + versionId(s) + "_" + i);
                }
            }
            List<String[]> d = s == null ? new ArrayList<>() : discards(s);
            for (int i = 0; i < d.size(); i++) {
                if (v.path.equals(d.get(i)[0])) {
                    l.add(relRoot() + "/D" + versionId(s).substring(1) + "_" + i);
                }
            }
        }
        for (Res w : openSuccessors(v.history)) {
            for (int i = 0; i <= w.list.size(); i++) {
                if (v.path.equals(i == 0 ? w.version : w.list.get(i - 1))) {
                    l.add(relRoot() + "/W" + name(w.path) + "_" + i);
                }
            }
        }
        for (Res c : map.values()) {
            if (c.kind == Kind.COLLISION && !c.closed && v.path.equals(c.wsVersion) && map.containsKey(c.version)) {
                l.add(relRoot() + "/C" + name(c.path) + "_0");
            }
        }
        return l;
    }

    /** The working resources checked out from versions of the history: its open successors. */
    List<Res> openSuccessors(String history) {
        List<Res> l = new ArrayList<>();
        for (Res w : map.values()) {
            if (w.kind == Kind.WORKING && w.version != null && !w.coll && history.equals(w.history)) {
                l.add(w);
            }
        }
        return l;
    }

    /** The discards recorded on a discard target: {discarded version, activity, workspace}, oldest first. */
    List<String[]> discards(Res target) {
        List<String[]> l = new ArrayList<>();
        for (Map.Entry<String, String> e : target.meta.entrySet()) {
            if (e.getKey().startsWith("discard:")) {
                String[] actWs = e.getValue().split(" ", 2);
                l.add(new String[] {e.getKey().substring(8), actWs[0], actWs[1]});
            }
        }
        return l;
    }

    /**
     * The relation at a path made by incomingRelations: version = its target, original = its
     * source (the predecessor), ctype = relation type; dates, creator and activity of the target.
     */
    private Res relation(String path) {
        String rest = path.substring(relRoot().length() + 1);
        int u = rest.lastIndexOf('_');
        if (u > 1 && rest.substring(u + 1).matches("\\d{1,9}") && "WCD".indexOf(rest.charAt(0)) >= 0) {
            return otherRelation(path, rest.charAt(0), rest.substring(1, u), Integer.parseInt(rest.substring(u + 1)));
        }
        int dot = rest.indexOf('.');
        if (u < 0 || dot < 0 || dot > u || !rest.startsWith("V") || !rest.substring(u + 1).matches("\\d{1,9}")) {
            return null;
        }
        Res v = map.get(vhRoot() + "/" + rest.substring(1, dot) + "/" + rest.substring(dot + 1, u));
        int i = Integer.parseInt(rest.substring(u + 1));
        if (v == null || v.kind != Kind.VERSION || i >= v.list.size()) {
            return null;
        }
        Res r = new Res(path, Kind.RELATION, false);
        r.version = v.path;
        r.original = v.list.get(i);
        r.ctype = i == 0 ? "predSucc" : "merge";
        r.history = v.history;
        r.activity = v.activity;
        r.creator = v.creator;
        r.created = v.created;
        r.modified = v.created;
        return r;
    }

    /**
     * The relations named by incomingRelations besides those of predecessors: "W" one coming into
     * a working resource (from its checked-out version, then from its further predecessors),
     * "C" the collision relation of an open collision (from the workspace version to the colliding
     * one), "D" a discard merge (from the discarded version to the discard target).
     */
    private Res otherRelation(String path, char kind, String id, int i) {
        Res r = new Res(path, Kind.RELATION, false);
        if (kind == 'W') {
            Res w = map.get(wrRoot() + "/" + id);
            if (w == null || w.kind != Kind.WORKING || w.version == null || i > w.list.size()) {
                return null;
            }
            r.version = w.path;
            r.original = i == 0 ? w.version : w.list.get(i - 1);
            r.ctype = i == 0 ? "predSucc" : "merge";
            r.history = w.history;
            r.activity = w.activity;
            r.creator = w.creator;
            r.created = w.created;
        } else if (kind == 'C') {
            Res c = map.get(collRoot() + "/" + id);
            if (c == null || c.kind != Kind.COLLISION || i != 0) {
                return null;
            }
            r.version = c.version;
            r.original = c.wsVersion;
            r.ctype = "collision-predSucc";
            r.history = c.history;
            r.activity = c.activity;
            r.workspace = c.workspace;
            r.creator = c.creator;
            r.created = c.created;
        } else {
            int dot = id.indexOf('.');
            Res v = dot < 0 ? null : map.get(vhRoot() + "/" + id.substring(0, dot) + "/" + id.substring(dot + 1));
            List<String[]> d = v == null ? new ArrayList<>() : discards(v);
            if (i >= d.size()) {
                return null;
            }
            r.version = v.path;
            r.original = d.get(i)[0];
            r.ctype = "discardMerge";
            r.history = v.history;
            r.activity = d.get(i)[1];
            r.workspace = d.get(i)[2];
            Res act = map.get(r.activity);
            r.creator = act == null ? null : act.creator;
            r.created = act == null ? v.created : act.created;
        }
        r.modified = r.created;
        return r;
    }

    /** The integrations of the activity (paths), one per workspace it is integrated into. */
    List<String> integrationsOf(Res act) {
        List<String> l = new ArrayList<>();
        for (Map.Entry<String, Integer> e : act.isns.entrySet()) {
            Res ws = map.get(e.getKey());
            if (ws != null) {
                l.add(integrationPath(ws, e.getValue()));
            }
        }
        return l;
    }

    /**
     * The integrations (paths) that made version v active in a workspace: those of an activity
     * holding v that did not collide on v there.
     */
    List<String> activatingIntegrations(Res v) {
        List<String> l = new ArrayList<>();
        for (Res ws : map.values()) {
            if (ws.kind != Kind.WORKSPACE) {
                continue;
            }
            for (int i = 0; i < ws.integrated.size(); i++) {
                Res act = map.get(ws.integrated.get(i));
                if (act != null && act.list.contains(v.path) && !collided(ws, act, v)) {
                    l.add(integrationPath(ws, i + 1));
                }
            }
        }
        return l;
    }

    private boolean collided(Res ws, Res act, Res v) {
        for (Res c : map.values()) {
            if (c.kind == Kind.COLLISION && v.path.equals(c.version) && ws.path.equals(c.workspace) && act.path.equals(c.activity)) {
                return true;
            }
        }
        return false;
    }

    /** A version-controlled resource at path showing version v, active in workspace ws. */
    private Res vcrView(String path, Res ws, Res v) {
        String vh = v.history;
        Res vcr = new Res(path, Kind.VCR, v.coll);
        vcr.history = vh;
        vcr.version = v.path;
        vcr.workspace = ws.path;
        vcr.created = map.get(vh).created;
        vcr.modified = v.created;
        vcr.creator = map.get(vh).creator;
        vcr.content = v.content;
        vcr.contentType = v.contentType;
        vcr.props = v.props;
        return vcr;
    }

    Res need(String path) {
        Res r = find(path);
        if (r == null) {
            throw new DavError(404, "not found: " + path);
        }
        return r;
    }

    /** The active version of a version-controlled resource or workspace (root collection). */
    String activeVersion(Res r) {
        if (r.kind == Kind.WORKSPACE) {
            return r.active.get(r.history);
        }
        return r.kind == Kind.VCR ? r.version : null;
    }

    /** Members of a collection (children paths). */
    List<String> children(Res r) {
        List<String> l = new ArrayList<>();
        if (r.kind == Kind.VCR || r.kind == Kind.WORKSPACE) {
            Res v = map.get(activeVersion(r));
            if (v != null) {
                for (String n : v.members.keySet()) {
                    l.add(r.path + "/" + n);
                }
            }
            return l;
        }
        if (r.kind == Kind.WORKING && r.coll) {
            for (String n : r.members.keySet()) {
                if (!map.containsKey(r.path + "/" + n)) {
                    l.add(r.path + "/" + n);
                }
            }
        }
        String prefix = r.path.equals("/") ? "/" : r.path + "/";
        for (String k : map.tailMap(prefix, false).keySet()) {
            if (!k.startsWith(prefix)) {
                break;
            }
            if (k.indexOf('/', prefix.length()) < 0) {
                l.add(k);
            }
        }
        return l;
    }

    // ------------------------------------------------------------------ plain resources

    Res mkcol(String path, String user) {
        path = norm(path);
        Res existing = find(path);
        if (existing != null) {
            // inside workspaces 405 (RFC 4918); among the plain collections a name conflict
            if (existing.kind == Kind.VCR || existing.kind == Kind.WORKING) {
                throw new DavError(405, "resource exists: " + path);
            }
            throw new DavError(409, "name-conflict", "resource exists: " + path);
        }
        Res parent = find(parent(path));
        if (parent == null || !parent.coll) {
            throw new DavError(409, "parent collection missing: " + parent(path));
        }
        if (parent.kind == Kind.WORKSPACE || parent.kind == Kind.VCR) {
            return autoVersionCreate(path, true, null, null, user);
        }
        if (parent.kind == Kind.WORKING) {
            return newWorking(path, parent, true, user);
        }
        Res r = new Res(path, Kind.COLLECTION, true);
        r.creator = user;
        put(r);
        return r;
    }

    /** PUT: returns true when the resource was created. */
    boolean putContent(String path, byte[] body, String type, String user) {
        path = norm(path);
        Res r = find(path);
        if (r == null) {
            Res parent = find(parent(path));
            if (parent == null || !parent.coll) {
                throw new DavError(409, "parent collection missing: " + parent(path));
            }
            if (parent.kind == Kind.WORKSPACE || parent.kind == Kind.VCR) {
                autoVersionCreate(path, false, body, type, user);
                return true;
            }
            if (parent.kind == Kind.WORKING) {
                Res w = newWorking(path, parent, false, user);
                w.content = body;
                w.contentType = type;
                return true;
            }
            r = new Res(path, Kind.FILE, false);
            r.creator = user;
            r.content = body;
            r.contentType = type;
            put(r);
            return true;
        }
        if (r.coll) {
            throw new DavError(405, "cannot PUT to a collection");
        }
        switch (r.kind) {
            case FILE:
            case WORKING:
                r.content = body;
                r.contentType = type != null ? type : r.contentType;
                r.modified = System.currentTimeMillis();
                return false;
            case VCR:
                autoVersionChange(r, body, type, user);
                return false;
            default:
                throw new DavError(403, "cannot-modify-version", "content of " + r.kind + " cannot be changed");
        }
    }

    void delete(String path, String user) {
        path = norm(path);
        Res r = need(path);
        switch (r.kind) {
            case VCR: {
                Res parentVcr = find(parent(wsPath(r)));
                Res act = autoActivity(r.workspace, user);
                Res pv = newVersionOf(parentVcr, act, user);
                pv.members.remove(name(wsPath(r)));
                closeAutoActivity(act);
                return;
            }
            case WORKSPACE:
            case COLLECTION:
            case FILE:
            case PROPLIST:
            case VSGROUP:
            case PRINCIPAL:
                if (r.kind == Kind.COLLECTION && (r.path.equals(base) || parent(r.path).equals(base))) {
                    throw new DavError(403, "cannot delete " + path);
                }
                removeTree(path);
                return;
            case WORKING: {
                Res parent = map.get(parent(path));
                if (parent != null && parent.kind == Kind.WORKING && r.history == null) {
                    parent.members.remove(name(path));
                }
                uncheckout(r);
                return;
            }
            case ACTIVITY:
                if (!r.list.isEmpty() && r.closed) {
                    throw new DavError(409, "activity-checked-in", "a checked-in activity cannot be deleted");
                }
                for (String wr : new ArrayList<>(r.checkouts)) {
                    Res w = map.get(wr);
                    if (w != null) {
                        uncheckout(w);
                    }
                }
                map.remove(r.path);
                return;
            default:
                throw new DavError(403, "cannot delete a " + r.kind);
        }
    }

    /** DELETE of a member of a working collection: the binding is dropped at check-in. */
    boolean deleteMemberOfWorking(String path) {
        path = norm(path);
        Res parent = map.get(parent(path));
        if (parent == null || parent.kind != Kind.WORKING || !parent.members.containsKey(name(path))) {
            return false;
        }
        parent.members.remove(name(path));
        parent.modified = System.currentTimeMillis();
        return true;
    }

    void removeTree(String path) {
        map.remove(path);
        String prefix = path + "/";
        map.keySet().removeIf(k -> k.startsWith(prefix));
        locks.values().removeIf(l -> l.path.equals(path) || l.path.startsWith(prefix));
    }

    /** COPY/MOVE of plain resources and of bindings in working collections. */
    void copyOrMove(String src, String dst, boolean move, boolean overwrite, String user) {
        src = norm(src);
        dst = norm(dst);
        Res r = need(src);
        src = wsPath(r);
        Res existing = find(dst);
        if (existing != null) {
            if (!overwrite) {
                throw new DavError(412, "destination exists: " + dst);
            }
            delete(dst, user);
        }
        Res dparent = find(parent(dst));
        if (dparent == null || !dparent.coll) {
            throw new DavError(409, "destination parent missing: " + parent(dst));
        }
        if (r.kind == Kind.VCR || r.kind == Kind.VERSION) {
            // MOVE binds the same version history at the destination, COPY binds a new one
            Res version = r.kind == Kind.VERSION ? r : map.get(r.version);
            boolean rebind = move && r.kind == Kind.VCR;
            if (dparent.kind == Kind.WORKING) {
                Res ws = map.get(dparent.workspace);
                Res act = map.get(dparent.activity);
                dparent.members.put(name(dst), rebind ? r.history : deepCopy(version, ws, act, user));
                if (rebind) {
                    Res sp = map.get(parent(src));
                    if (sp != null && sp.kind == Kind.WORKING) {
                        sp.members.remove(name(src));
                    }
                }
                return;
            }
            if (dparent.kind != Kind.VCR && dparent.kind != Kind.WORKSPACE) {
                throw new DavError(409, "version-controlled resources are copied into workspaces only");
            }
            Res ws = map.get(dparent.kind == Kind.WORKSPACE ? dparent.path : dparent.workspace);
            Res act = autoActivity(ws.path, user);
            Res pv = newVersionOf(dparent, act, user);
            pv.members.put(name(dst), rebind ? r.history : deepCopy(version, ws, act, user));
            if (rebind) {
                Res sp = find(parent(src));
                Res spv = sp.path.equals(dparent.path) ? pv : newVersionOf(sp, act, user);
                spv.members.remove(name(src));
            }
            closeAutoActivity(act);
            return;
        }
        if (r.kind == Kind.WORKING && move) {
            Res sp = map.get(parent(src));
            if (sp != null && sp.kind == Kind.WORKING) {
                sp.members.remove(name(src));
            }
        }
        String prefix = src + "/";
        List<Res> tree = new ArrayList<>();
        tree.add(r);
        for (Map.Entry<String, Res> e : map.tailMap(prefix, true).entrySet()) {
            if (!e.getKey().startsWith(prefix)) {
                break;
            }
            tree.add(e.getValue());
        }
        if (move) {
            removeTree(src);
        }
        for (Res t : tree) {
            Res c = move ? t : copy(t);
            c.path = dst + t.path.substring(src.length());
            if (r.kind == Kind.WORKING) {
                c.target = dparent.kind == Kind.WORKING ? dparent.target + c.path.substring(dparent.path.length()) : c.target;
            }
            put(c);
        }
        if (dparent.kind == Kind.WORKING && r.kind == Kind.WORKING) {
            dparent.members.remove(name(dst));
        }
    }

    /** A new version history holding a copy of version v (members copied too), made in the activity. */
    private String deepCopy(Res v, Res ws, Res act, String user) {
        Res vh = newHistory(v.coll, user);
        Res nv = newVersion(vh, null, user);
        nv.content = v.content;
        nv.contentType = v.contentType;
        nv.props.putAll(v.props);
        for (Map.Entry<String, String> m : v.members.entrySet()) {
            Res mh = map.get(m.getValue());
            Res mv = ws == null ? null : map.get(ws.active.get(m.getValue()));
            if (mv == null && mh != null && !mh.list.isEmpty()) {
                mv = map.get(mh.list.get(mh.list.size() - 1));
            }
            if (mv != null) {
                nv.members.put(m.getKey(), deepCopy(mv, ws, act, user));
            }
        }
        if (act != null) {
            nv.activity = act.path;
            act.list.add(nv.path);
        }
        return vh.path;
    }

    @SuppressWarnings("unchecked")
    static <T> T copy(T o) {
        try {
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            try (ObjectOutputStream oo = new ObjectOutputStream(bo)) {
                oo.writeObject(o);
            }
            try (ObjectInputStream oi = new ObjectInputStream(new ByteArrayInputStream(bo.toByteArray()))) {
                return (T) oi.readObject();
            }
        } catch (IOException | ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    // ------------------------------------------------------------------ workspaces, histories, versions

    Res mkworkspace(String path, String user) {
        path = norm(path);
        if (find(path) != null) {
            throw new DavError(409, "name-conflict", "resource exists: " + path);
        }
        Res parent = find(parent(path));
        if (parent == null || parent.kind != Kind.COLLECTION || !path.startsWith(wsRoot() + "/")) {
            throw new DavError(409, "workspace-location-ok", "workspaces are made in plain collections under " + wsRoot());
        }
        Res ws = new Res(path, Kind.WORKSPACE, true);
        ws.creator = user;
        // all workspaces share the root collection's history, so activities integrate between them
        if (rootHistory == null) {
            Res vh = newHistory(true, user);
            newVersion(vh, null, user);
            rootHistory = vh.path;
        }
        ws.history = rootHistory;
        activate(ws, Map.of(rootHistory, map.get(rootHistory).list.get(0)));
        put(ws);
        return ws;
    }

    Res newHistory(boolean coll, String user) {
        Res vh = new Res(vhRoot() + "/" + next(), Kind.HISTORY, true);
        vh.coll = true;
        vh.name = coll ? "collection" : "file";
        vh.creator = user;
        put(vh);
        return vh;
    }

    /** A new version in the history, with the given predecessor (its members/content copied). */
    Res newVersion(Res vh, Res pred, String user) {
        boolean coll = "collection".equals(vh.name);
        Res v = new Res(vh.path + "/" + (vh.list.size() + 1), Kind.VERSION, coll);
        v.history = vh.path;
        v.creator = user;
        v.name = Integer.toString(vh.list.size() + 1);
        if (pred != null) {
            v.list.add(pred.path);
            v.members.putAll(pred.members);
            v.content = pred.content;
            v.contentType = pred.contentType;
            v.props.putAll(pred.props);
            v.props.remove("{DAV:}comment");
        }
        vh.list.add(v.path);
        put(v);
        return v;
    }

    boolean isAncestor(String ancestor, String version) {
        Set<String> seen = new HashSet<>();
        List<String> todo = new ArrayList<>();
        todo.add(version);
        while (!todo.isEmpty()) {
            String p = todo.remove(todo.size() - 1);
            if (p.equals(ancestor)) {
                return true;
            }
            Res v = map.get(p);
            if (v != null && seen.add(p)) {
                todo.addAll(v.list);
            }
        }
        return false;
    }

    /** VERSION-CONTROL: puts a plain resource under version control, or binds a version at path. */
    Res versionControl(String path, String versionHref, String user) {
        path = norm(path);
        Res r = find(path);
        if (versionHref != null) {
            Res v = need(versionHref);
            if (v.kind != Kind.VERSION) {
                throw new DavError(409, "must-be-version", versionHref + " is no version");
            }
            if (r != null) {
                throw new DavError(409, "cannot-add-to-existing-history", "resource exists: " + path);
            }
            Res parent = find(parent(path));
            if (parent == null) {
                throw new DavError(409, "parent collection missing: " + parent(path));
            }
            if (parent.kind == Kind.WORKING) {
                parent.members.put(name(path), v.history);
                return parent;
            }
            if (parent.kind != Kind.VCR && parent.kind != Kind.WORKSPACE) {
                throw new DavError(409, "parent is not in a workspace: " + parent(path));
            }
            String wsPath = parent.kind == Kind.WORKSPACE ? parent.path : parent.workspace;
            Res act = autoActivity(wsPath, user);
            Res pv = newVersionOf(parent, act, user);
            pv.members.put(name(path), v.history);
            Res ws = map.get(wsPath);
            activate(ws, Map.of(v.history, v.path));
            closeAutoActivity(act);
            return find(path);
        }
        if (r == null) {
            throw new DavError(404, "not found: " + path);
        }
        if (r.kind == Kind.VCR || r.kind == Kind.WORKSPACE) {
            return r;
        }
        Res parent = find(parent(path));
        if (r.kind == Kind.FILE && parent != null && (parent.kind == Kind.VCR || parent.kind == Kind.WORKSPACE)) {
            map.remove(path);
            return autoVersionCreate(path, false, r.content, r.contentType, user);
        }
        throw new DavError(409, "only resources in workspaces are version-controlled: " + path);
    }

    // ------------------------------------------------------------------ activities

    Res mkactivity(String path, String user) {
        path = norm(path);
        if (find(path) != null) {
            throw new DavError(405, "resource-must-be-null", "resource exists: " + path);
        }
        Res parent = find(parent(path));
        if (parent == null || !parent(path).startsWith(actRoot())) {
            throw new DavError(409, "activity-location-ok", "activities are made under " + actRoot());
        }
        Res a = new Res(path, Kind.ACTIVITY, false);
        a.creator = user;
        put(a);
        return a;
    }

    Res activity(String href) {
        Res a = find(href);
        if (a == null || a.kind != Kind.ACTIVITY) {
            throw new DavError(409, "activity-must-exist", "no activity at " + href);
        }
        return a;
    }

    private Res autoActivity(String wsPath, String user) {
        Res a = new Res(actRoot() + "/auto-" + next(), Kind.ACTIVITY, false);
        a.creator = user;
        a.workspace = wsPath;
        a.name = "auto";
        put(a);
        return a;
    }

    private void closeAutoActivity(Res act) {
        integrate(act, map.get(act.workspace), false, false, new ArrayList<>());
        act.closed = true;
    }

    /** The version of the activity for the resource, made on first use (auto-versioning). */
    private Res newVersionOf(Res vcr, Res act, String user) {
        String vh = vcr.history;
        for (String p : act.list) {
            Res v = map.get(p);
            if (v.history.equals(vh)) {
                return v;
            }
        }
        Res v = newVersion(map.get(vh), map.get(activeVersion(vcr)), user);
        v.activity = act.path;
        act.list.add(v.path);
        return v;
    }

    /**
     * Makes a new version with the content of from, and the given predecessors, active in the
     * workspace at once (an implicit activity, integrated with the next sequence number).
     */
    Res activateNew(Res ws, Res from, List<String> preds, String user) {
        Res act = autoActivity(ws.path, user);
        Res v = newVersion(map.get(from.history), from, user);
        v.list.clear();
        v.list.addAll(preds);
        v.activity = act.path;
        act.list.add(v.path);
        closeAutoActivity(act);
        return v;
    }

    private Res autoVersionCreate(String path, boolean coll, byte[] body, String type, String user) {
        Res parent = find(parent(path));
        String wsPath = parent.kind == Kind.WORKSPACE ? parent.path : parent.workspace;
        Res act = autoActivity(wsPath, user);
        Res pv = newVersionOf(parent, act, user);
        Res vh = newHistory(coll, user);
        Res v = newVersion(vh, null, user);
        v.content = body;
        v.contentType = type;
        v.activity = act.path;
        act.list.add(v.path);
        pv.members.put(name(path), vh.path);
        closeAutoActivity(act);
        return find(path);
    }

    private void autoVersionChange(Res vcr, byte[] body, String type, String user) {
        checkNotExclusive(vcr, null);
        Res act = autoActivity(vcr.workspace, user);
        Res v = newVersionOf(vcr, act, user);
        v.content = body;
        v.contentType = type != null ? type : v.contentType;
        closeAutoActivity(act);
    }

    // ------------------------------------------------------------------ checkout / checkin

    private void checkNotExclusive(Res vcr, Res activity) {
        for (Res w : map.values()) {
            if (w.kind == Kind.WORKING && w.exclusive && vcr.history.equals(w.history)
                && vcr.workspace.equals(w.workspace) && (activity == null || !activity.path.equals(w.activity))) {
                throw new DavError(409, "exclusive-checkout-denied",
                    vcr.path + " is checked out exclusively in " + w.activity);
            }
        }
    }

    /** Open working resources of a version history in a workspace. */
    List<Res> checkoutsOf(String history, String workspace) {
        List<Res> l = new ArrayList<>();
        for (Res w : map.values()) {
            if (w.kind == Kind.WORKING && history != null && history.equals(w.history)
                && (workspace == null || workspace.equals(w.workspace))) {
                l.add(w);
            }
        }
        return l;
    }

    /**
     * CHECKOUT of a version-controlled resource (or of a version, with the workspace taken from the
     * activity): makes a working resource. exclusive fails when another activity has it checked out;
     * a reserved checkout fails while another activity holds an exclusive one.
     */
    Res checkout(String path, List<String> activities, String versionHref, boolean newActivity,
                 boolean exclusive, boolean unreserved, String user) {
        Res r = need(path);
        Res act;
        if (activities.isEmpty() || newActivity) {
            // without an activity the check-in of the working resource updates the workspace at once
            act = new Res(actRoot() + "/" + user + "-" + next(), Kind.ACTIVITY, false);
            act.creator = user;
            act.name = newActivity ? null : "auto";
            put(act);
        } else {
            act = activity(activities.get(0));
        }
        if (act.closed) {
            throw new DavError(409, "activity-must-be-open", act.path + " is checked in");
        }
        Res vcr;
        if (r.kind == Kind.VERSION) {
            if (act.workspace == null) {
                throw new DavError(409, "must-be-checked-in-in-workspace", "the activity has no workspace");
            }
            vcr = null;
            Res ws = map.get(act.workspace);
            for (Res x : map.values()) {
                if (x.kind == Kind.WORKING && x.history != null && x.history.equals(r.history) && act.path.equals(x.activity)) {
                    throw new DavError(409, "one-checkout-per-activity-per-history", "already checked out in " + act.path);
                }
            }
            Res w = workingFor(r, act, ws, pathOfHistory(ws, r.history), user);
            w.exclusive = exclusive;
            w.unreserved = unreserved;
            return w;
        }
        if (r.kind != Kind.VCR && r.kind != Kind.WORKSPACE) {
            throw new DavError(405, "must-be-version-or-version-controlled-resource", r.kind + " cannot be checked out");
        }
        vcr = r.kind == Kind.WORKSPACE ? vcrOfWorkspace(r) : r;
        if (act.workspace == null) {
            act.workspace = vcr.workspace;
        } else if (!act.workspace.equals(vcr.workspace)) {
            throw new DavError(409, "activity-workspace-mismatch", act.path + " belongs to " + act.workspace);
        }
        for (Res w : checkoutsOf(vcr.history, vcr.workspace)) {
            if (act.path.equals(w.activity)) {
                throw new DavError(409, "one-checkout-per-activity-per-history",
                    vcr.path + " is already checked out in " + act.path + " as " + w.path);
            }
            if (w.exclusive || exclusive) {
                throw new DavError(409, "exclusive-checkout-denied",
                    vcr.path + " is checked out" + (w.exclusive ? " exclusively" : "") + " in " + w.activity);
            }
        }
        Res version = map.get(versionHref != null ? norm(versionHref) : vcr.version);
        if (version == null || !vcr.history.equals(version.history)) {
            throw new DavError(409, "must-be-version-of-history", versionHref + " is no version of " + vcr.path);
        }
        String target = vcr.path.startsWith(wrRoot() + "/") ? pathOfHistory(map.get(vcr.workspace), vcr.history) : wsPath(vcr);
        Res w = workingFor(version, act, map.get(vcr.workspace), target == null ? vcr.path : target, user);
        w.exclusive = exclusive;
        w.unreserved = unreserved;
        return w;
    }

    Res vcrOfWorkspace(Res ws) {
        Res vcr = new Res(ws.path, Kind.VCR, true);
        vcr.history = ws.history;
        vcr.version = ws.active.get(ws.history);
        vcr.workspace = ws.path;
        return vcr;
    }

    /** Path in the workspace where the history is bound, or null. */
    String pathOfHistory(Res ws, String history) {
        if (history.equals(ws.history)) {
            return ws.path;
        }
        List<String> todo = new ArrayList<>();
        todo.add(ws.path);
        while (!todo.isEmpty()) {
            Res r = find(todo.remove(0));
            if (r == null || !r.coll) {
                continue;
            }
            Res v = map.get(activeVersion(r.kind == Kind.WORKSPACE ? vcrOfWorkspace(r) : r));
            if (v == null) {
                continue;
            }
            for (Map.Entry<String, String> m : v.members.entrySet()) {
                if (m.getValue().equals(history)) {
                    return r.path + "/" + m.getKey();
                }
                todo.add(r.path + "/" + m.getKey());
            }
        }
        return null;
    }

    private Res workingFor(Res version, Res act, Res ws, String target, String user) {
        Res w = new Res(wrRoot() + "/" + next(), Kind.WORKING, version.coll);
        w.history = version.history;
        w.version = version.path;
        w.workspace = ws != null ? ws.path : null;
        w.target = target;
        w.activity = act.path;
        w.creator = user;
        w.content = version.content;
        w.contentType = version.contentType;
        w.members.putAll(version.members);
        w.props.putAll(version.props);
        put(w);
        act.checkouts.add(w.path);
        return w;
    }

    /** A new resource created inside a working collection (PUT or MKCOL there). */
    private Res newWorking(String path, Res parent, boolean coll, String user) {
        if (parent.members.containsKey(name(path))) {
            throw new DavError(405, "name-conflict", name(path) + " exists in " + parent.target);
        }
        Res w = new Res(path, Kind.WORKING, coll);
        w.workspace = parent.workspace;
        w.target = parent.target + "/" + name(path);
        w.activity = parent.activity;
        w.creator = user;
        put(w);
        return w;
    }

    void uncheckout(Res w) {
        if (w.kind != Kind.WORKING) {
            throw new DavError(409, "must-be-checked-out", w.path + " is not checked out");
        }
        Res act = map.get(w.activity);
        if (act != null) {
            act.checkouts.remove(w.path);
        }
        removeTree(w.path);
    }

    /** Moves a working resource (with the new resources inside it) into another open activity of its workspace. */
    void moveToActivity(Res w, Res act) {
        if (act.closed) {
            throw new DavError(409, "activity-must-be-open", act.path + " is checked in");
        }
        if (act.workspace != null && w.workspace != null && !act.workspace.equals(w.workspace)) {
            throw new DavError(409, "activity-workspace-mismatch", act.path + " belongs to " + act.workspace);
        }
        for (Res x : checkoutsOf(w.history, w.workspace)) {
            if (x != w && act.path.equals(x.activity)) {
                throw new DavError(409, "one-checkout-per-activity-per-history", "already checked out in " + act.path);
            }
        }
        if (act.workspace == null) {
            act.workspace = w.workspace;
        }
        Res old = map.get(w.activity);
        if (old != null) {
            old.checkouts.remove(w.path);
        }
        if (!act.checkouts.contains(w.path)) {
            act.checkouts.add(w.path);
        }
        w.activity = act.path;
        for (Res inner : map.subMap(w.path + "/", w.path + "0").values()) {
            inner.activity = act.path;
        }
    }

    /** Resolves the working resource for UNCHECKOUT/CHECKIN given a working resource or a VCR path. */
    Res workingOf(Res r) {
        if (r.kind == Kind.WORKING) {
            return r;
        }
        if (r.kind == Kind.VCR || r.kind == Kind.WORKSPACE) {
            Res vcr = r.kind == Kind.WORKSPACE ? vcrOfWorkspace(r) : r;
            List<Res> l = checkoutsOf(vcr.history, vcr.workspace);
            if (l.size() == 1) {
                return l.get(0);
            }
        }
        throw new DavError(409, "must-be-checked-out", r.path + " is not checked out");
    }

    /** CHECKIN of a working resource: a new version in the activity (nested new members first). */
    Res checkinWorking(Res w, boolean keepCheckedOut, String user) {
        Res act = map.get(w.activity);
        String prefix = w.path + "/";
        List<String> inner = new ArrayList<>();
        for (String k : map.tailMap(prefix, false).keySet()) {
            if (!k.startsWith(prefix)) {
                break;
            }
            if (k.indexOf('/', prefix.length()) < 0) {
                inner.add(k);
            }
        }
        for (String k : inner) {
            Res child = map.get(k);
            if (child != null && child.kind == Kind.WORKING) {
                checkinWorking(child, false, user);
            }
        }
        Res vh = w.history != null ? map.get(w.history) : newHistory(w.coll, user);
        Res parent = map.get(parent(w.path));
        if (parent != null && parent.kind == Kind.WORKING && parent.coll) {
            // a new member (also one checked in with another activity) stays bound in its working collection
            parent.members.put(name(w.path), vh.path);
        }
        Res pred = w.version != null ? map.get(w.version) : null;
        Res v = newVersion(vh, pred, user);
        for (String extra : w.list) {
            if (!v.list.contains(extra)) {
                v.list.add(extra);
            }
        }
        v.content = w.content;
        v.contentType = w.contentType;
        v.members.clear();
        v.members.putAll(w.members);
        v.props.putAll(w.props);
        v.activity = w.activity;
        if (act != null) {
            act.list.add(v.path);
        }
        if (keepCheckedOut) {
            w.history = vh.path;
            w.version = v.path;
        } else {
            if (act != null) {
                act.checkouts.remove(w.path);
            }
            removeTree(w.path);
        }
        return v;
    }

    /**
     * CHECKIN of an activity: its working resources are checked in, then its versions are made
     * active in its workspace. Returns the collisions (empty when none); a working file whose
     * checked-out version is no longer active collides and stays checked out, the activity open.
     */
    List<Res> checkinActivity(Res act, String user) {
        if (act.closed) {
            throw new DavError(409, "activity-must-be-open", act.path + " is already checked in");
        }
        // working collections last, so new members of theirs are checked in with them
        List<String> open = new ArrayList<>(act.checkouts);
        open.sort((a, b) -> b.length() - a.length());
        List<Res> collisions = new ArrayList<>();
        Res ws = act.workspace == null ? null : map.get(act.workspace);
        if (ws != null && ws.closed) {
            throw new DavError(409, "workspace-closed", ws.path + " is closed");
        }
        for (String p : open) {
            Res w = map.get(p);
            if (w != null && w.kind == Kind.WORKING) {
                String cur = ws == null || w.coll || w.version == null ? null : ws.active.get(w.history);
                if (cur != null && !isAncestor(cur, w.version) && !isAncestor(cur, w.path)) {
                    // checked out from a version no longer active (and not merged with it through
                    // the working resource's further predecessors): not checked in, the working
                    // resource (the colliding one the client resolves) and the activity stay open
                    Res c = collision(ws, act, w, cur, "predSucc");
                    c.original = w.version;
                    collisions.add(c);
                } else {
                    checkinWorking(w, false, user);
                }
            }
        }
        if (!collisions.isEmpty()) {
            return collisions;
        }
        act.checkouts.clear();
        if (ws != null) {
            integrate(act, ws, false, false, collisions);
        }
        act.closed = true;
        act.modified = System.currentTimeMillis();
        return collisions;
    }

    /**
     * Makes the activity's versions active in the workspace. A version whose history is active
     * there with a version that is neither its ancestor nor its descendant collides (predSucc); a
     * new resource whose name is taken in its collection collides (nameClash).
     */
    List<String[]> integrate(Res act, Res ws, boolean preview, boolean force, List<Res> collisions) {
        List<String[]> changes = new ArrayList<>();
        Map<String, Res> latest = new LinkedHashMap<>();
        for (String p : act.list) {
            Res v = map.get(p);
            latest.put(v.history, v);
        }
        Map<String, String> newActive = new LinkedHashMap<>();
        for (Res v : latest.values()) {
            String cur = ws.active.get(v.history);
            if (cur == null || cur.equals(v.path)) {
                if (cur == null) {
                    newActive.put(v.history, v.path);
                    changes.add(new String[] {v.history, null, v.path});
                }
                continue;
            }
            if (isAncestor(cur, v.path) || force) {
                newActive.put(v.history, v.path);
                changes.add(new String[] {v.history, cur, v.path});
            } else if (!isAncestor(v.path, cur)) {
                if (v.coll) {
                    // collections merge their member changes; names bound on both sides clash
                    List<String> clashes = memberClashes(map.get(cur), v);
                    changes.add(new String[] {v.history, cur, v.path});
                    for (String n : clashes) {
                        changes.add(new String[] {v.history, cur, v.path, "nameClash"});
                    }
                    if (!preview) {
                        Res m = mergeCollections(map.get(cur), v, act, clashes);
                        newActive.put(v.history, m.path);
                        for (String n : clashes) {
                            Res c = collision(ws, act, v, cur, "nameClash");
                            c.meta.put("name", n);
                            collisions.add(c);
                        }
                    }
                    continue;
                }
                changes.add(new String[] {v.history, cur, v.path, "predSucc"});
                if (!preview) {
                    collisions.add(collision(ws, act, v, cur, "predSucc"));
                }
            }
        }
        if (preview) {
            return changes;
        }
        activate(ws, newActive);
        int nextIsn = ws.integrated.size() + 1;
        // open collisions whose colliding version the new active version contains are resolved
        for (Res c : map.values()) {
            String now = ws.active.get(c.history);
            if (c.kind == Kind.COLLISION && !c.closed && "predSucc".equals(c.ctype) && !collisions.contains(c)
                && ws.path.equals(c.workspace) && newActive.containsKey(c.history)
                && now != null && !now.equals(c.version) && isAncestor(c.version, now)) {
                c.closed = true;
                c.target = act.path;
                c.modified = System.currentTimeMillis();
                c.meta.put("resolved-by", String.valueOf(act.creator));
                c.meta.put("resolving-isn", Integer.toString(nextIsn));
            }
        }
        int isn = ws.integrated.size() + 1;
        ws.integrated.add(act.path);
        act.isns.put(ws.path, isn);
        if (act.workspace == null) {
            act.workspace = ws.path;
        }
        ws.modified = System.currentTimeMillis();
        return changes;
    }

    /** Members of v that changed since its predecessor. */
    private Map<String, String> changedMembers(Res v) {
        Res base = v.list.isEmpty() ? null : map.get(v.list.get(0));
        Map<String, String> changed = new TreeMap<>();
        for (Map.Entry<String, String> e : v.members.entrySet()) {
            if (base == null || !e.getValue().equals(base.members.get(e.getKey()))) {
                changed.put(e.getKey(), e.getValue());
            }
        }
        if (base != null) {
            for (String n : base.members.keySet()) {
                if (!v.members.containsKey(n)) {
                    changed.put(n, null);
                }
            }
        }
        return changed;
    }

    /** Names v binds that the workspace version meanwhile binds to another history (name clashes). */
    private List<String> memberClashes(Res cur, Res v) {
        List<String> clashes = new ArrayList<>();
        Res base = v.list.isEmpty() ? null : map.get(v.list.get(0));
        for (Map.Entry<String, String> e : changedMembers(v).entrySet()) {
            String mine = cur.members.get(e.getKey());
            String before = base == null ? null : base.members.get(e.getKey());
            boolean theyChanged = mine == null ? before != null : !mine.equals(before);
            if (theyChanged && e.getValue() != null && !e.getValue().equals(mine)) {
                clashes.add(e.getKey());
            }
        }
        return clashes;
    }

    private Res mergeCollections(Res cur, Res v, Res act, List<String> clashes) {
        Res m = newVersion(map.get(v.history), cur, act.creator);
        m.list.add(v.path);
        for (Map.Entry<String, String> e : changedMembers(v).entrySet()) {
            if (clashes.contains(e.getKey())) {
                continue;
            }
            if (e.getValue() == null) {
                m.members.remove(e.getKey());
            } else {
                m.members.put(e.getKey(), e.getValue());
            }
        }
        m.activity = act.path;
        if (map.containsKey(act.path)) {
            act.list.add(m.path);
        }
        return m;
    }

    private Res collision(Res ws, Res act, Res v, String wsVersion, String type) {
        Res c = new Res(collRoot() + "/" + next(), Kind.COLLISION, false);
        c.workspace = ws.path;
        c.activity = act.path;
        c.history = v.history;
        c.version = v.path;
        c.wsVersion = wsVersion;
        c.original = v.list.isEmpty() ? null : v.list.get(0);
        c.ctype = type;
        c.creator = act.creator;
        put(c);
        return c;
    }

    /** Sequence number of the last integration into the workspace. */
    int lastIsn(Res ws) {
        return ws.integrated.size();
    }

    // ------------------------------------------------------------------ persistence

    /** A copy of the whole state, for rolling back a failed macro transaction. */
    Object snapshot() {
        return copy(new Object[] {new TreeMap<>(map), new LinkedHashMap<>(locks), counter});
    }

    @SuppressWarnings("unchecked")
    void restore(Object snapshot) {
        Object[] s = (Object[]) snapshot;
        map.clear();
        map.putAll((Map<String, Res>) s[0]);
        locks.clear();
        locks.putAll((Map<String, Lock>) s[1]);
        counter = (Integer) s[2];
    }

    static Repo load(File dir, String base) throws IOException {
        if (dir != null) {
            File f = new File(dir, "repository.ser");
            if (f.isFile()) {
                try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(f))) {
                    return (Repo) in.readObject();
                } catch (ClassNotFoundException e) {
                    throw new IOException(e);
                }
            }
        }
        return new Repo(base);
    }

    void save(File dir) throws IOException {
        if (dir == null) {
            return;
        }
        xcmNamespace = StubServer.learnedNamespace();
        dir.mkdirs();
        File tmp = new File(dir, "repository.ser.tmp");
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(tmp))) {
            out.writeObject(this);
        }
        File f = new File(dir, "repository.ser");
        if (!tmp.renameTo(f)) {
            f.delete();
            if (!tmp.renameTo(f)) {
                throw new IOException("cannot write " + f);
            }
        }
    }
}
