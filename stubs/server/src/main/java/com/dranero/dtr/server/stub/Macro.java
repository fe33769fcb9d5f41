/*
 * Part of the repository server stand-in (stubs/server), a small working replacement for the
 * version-control server the client library talks to. This file runs MACRO requests: a
 * multipart/mixed body whose parts are embedded HTTP requests (Content-Type application/http,
 * Content-ID = command id), each transaction announced by a text/xml part. The answer is
 * multipart/mixed as well: one application/http part per command response, one per finished
 * transaction (status 200, or 418 when it failed and was rolled back) and a last macro-status part.
 */
package com.dranero.dtr.server.stub;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.dranero.dtr.server.stub.StubServer.Reply;
import com.dranero.dtr.server.stub.StubServer.Req;

/** MACRO: runs embedded requests in transactions, with command variables ("$id:name$"). */
final class Macro {

    /** Request header: all or stop-on-failure. */
    static final String EXECUTION_HEADER = "Macro-Execution";
    /** Request header: true when the macro is only a preview (nothing is kept). */
    static final String PREVIEW_HEADER = "Macro-Preview";
    /** Request header: true when the answer should carry execution times. */
    static final String TIMES_HEADER = "Macro-Execution-Times";

    private Macro() {
    }

    /** One part of a multipart body. */
    static final class Part {
        final Map<String, String> headers = new LinkedHashMap<>();
        byte[] content;

        String header(String name) {
            return headers.get(name.toLowerCase(Locale.ROOT));
        }
    }

    static List<Part> parts(byte[] body, String contentType) {
        String boundary = null;
        if (contentType != null) {
            Matcher m = Pattern.compile("boundary=\"?([^\";]+)\"?", Pattern.CASE_INSENSITIVE).matcher(contentType);
            if (m.find()) {
                boundary = m.group(1).trim();
            }
        }
        if (boundary == null) {
            throw new DavError(400, "multipart body without boundary");
        }
        String s = new String(body, StandardCharsets.ISO_8859_1);
        String delim = "--" + boundary;
        List<Part> parts = new ArrayList<>();
        int pos = s.indexOf(delim);
        while (pos >= 0) {
            int start = pos + delim.length();
            if (s.startsWith("--", start)) {
                break;
            }
            start = s.indexOf("\r\n", start) + 2;
            int end = s.indexOf("\r\n" + delim, start);
            if (end < 0) {
                break;
            }
            String raw = s.substring(start, end);
            int sep = raw.indexOf("\r\n\r\n");
            Part p = new Part();
            String head = sep < 0 ? raw : raw.substring(0, sep);
            for (String line : head.split("\r\n")) {
                int c = line.indexOf(':');
                if (c > 0) {
                    p.headers.put(line.substring(0, c).trim().toLowerCase(Locale.ROOT), line.substring(c + 1).trim());
                }
            }
            p.content = sep < 0 ? new byte[0] : raw.substring(sep + 4).getBytes(StandardCharsets.ISO_8859_1);
            parts.add(p);
            pos = end + 2;
        }
        return parts;
    }

    /** Reads an embedded HTTP request. */
    static Req request(Part part, String user) {
        String s = new String(part.content, StandardCharsets.ISO_8859_1);
        int headEnd = s.indexOf("\r\n\r\n");
        String head = headEnd < 0 ? s : s.substring(0, headEnd);
        String[] lines = head.split("\r\n");
        String[] first = lines[0].trim().split(" ");
        Req req = new Req();
        req.method = first[0].toUpperCase(Locale.ROOT);
        req.rawPath = first.length > 1 ? first[1] : "/";
        req.user = user;
        for (int i = 1; i < lines.length; i++) {
            int c = lines[i].indexOf(':');
            if (c > 0) {
                req.headers.put(lines[i].substring(0, c).trim().toLowerCase(Locale.ROOT), lines[i].substring(c + 1).trim());
            }
        }
        byte[] rest = headEnd < 0 ? new byte[0] : s.substring(headEnd + 4).getBytes(StandardCharsets.ISO_8859_1);
        String len = req.header("Content-Length");
        if (len != null && Integer.parseInt(len.trim()) < rest.length) {
            byte[] b = new byte[Integer.parseInt(len.trim())];
            System.arraycopy(rest, 0, b, 0, b.length);
            rest = b;
        }
        req.body = rest;
        return req;
    }

    private static String replace(String s, Map<String, String> vars) {
        if (s == null || s.indexOf('$') < 0 && s.indexOf("%24") < 0) {
            return s;
        }
        for (Map.Entry<String, String> v : vars.entrySet()) {
            s = s.replace(v.getKey(), v.getValue());
            s = s.replace(StubServer.encode(v.getKey()).replace("$", "%24"), v.getValue());
            s = s.replace(v.getKey().replace("$", "%24"), v.getValue());
            s = s.replace(v.getKey().replace("$", "%24").replace(":", "%3A"), v.getValue());
        }
        return s;
    }

    /**
     * The path of an embedded request. A variable whose value is an absolute path (a resource, e.g.
     * the Location of a CHECKOUT) also replaces what stands before it: the client puts its base path
     * in front of a path that starts with a placeholder ("/dtr/$c_2:working-resource$/a.txt").
     */
    private static String replacePath(String path, Map<String, String> vars) {
        for (Map.Entry<String, String> v : vars.entrySet()) {
            String k = v.getKey();
            for (String form : new String[] {k, StubServer.encode(k).replace("$", "%24"), k.replace("$", "%24"),
                k.replace("$", "%24").replace(":", "%3A")}) {
                int i = path == null ? -1 : path.indexOf(form);
                if (i > 0 && v.getValue().startsWith("/")) {
                    path = path.substring(i);
                }
            }
        }
        return replace(path, vars);
    }

    private static final Pattern CHECKED_OUT = Pattern.compile("<D:checked-out><D:href>([^<]*)</D:href>");

    /** Records the command variables a command's Command-Arguments header asks for. */
    private static void record(String id, Req req, Reply reply, Map<String, String> vars) {
        String args = req.header("Command-Arguments");
        if (args == null || reply.status >= 300) {
            return;
        }
        for (String def : args.split(";")) {
            int eq = def.indexOf('=');
            if (eq < 0) {
                continue;
            }
            String name = def.substring(0, eq).trim();
            String source = def.substring(eq + 1).trim();
            String value = null;
            if (source.startsWith("response.")) {
                if (reply.body != null) {
                    Matcher m = CHECKED_OUT.matcher(new String(reply.body, StandardCharsets.UTF_8));
                    value = m.find() ? m.group(1) : null;
                }
            } else {
                value = reply.headers.get(source);
            }
            if (value != null) {
                vars.put("$" + id + ":" + name + "$", StubServer.hrefPath(value).equals("/") ? value : StubServer.encode(StubServer.hrefPath(value)));
            }
        }
    }

    private static void appendPart(ByteArrayOutputStream out, String boundary, String id, Reply r) {
        StringBuilder h = new StringBuilder("--").append(boundary).append("\r\nContent-Type: application/http\r\n");
        if (id != null) {
            h.append("Content-ID: <").append(id).append(">\r\n");
        }
        h.append("\r\nHTTP/1.1 ").append(r.status).append(' ').append(reason(r.status)).append("\r\n");
        for (Map.Entry<String, String> e : r.headers.entrySet()) {
            h.append(e.getKey()).append(": ").append(e.getValue()).append("\r\n");
        }
        if (r.contentType != null) {
            h.append("Content-Type: ").append(r.contentType).append("\r\n");
        }
        byte[] body = r.body == null ? new byte[0] : r.body;
        h.append("Content-Length: ").append(body.length).append("\r\n\r\n");
        out.writeBytes(h.toString().getBytes(StandardCharsets.UTF_8));
        out.writeBytes(body);
        out.writeBytes("\r\n".getBytes(StandardCharsets.US_ASCII));
    }

    static String reason(int status) {
        switch (status) {
            case 200: return "OK";
            case 201: return "Created";
            case 204: return "No Content";
            case 207: return "Multi-Status";
            case 400: return "Bad Request";
            case 403: return "Forbidden";
            case 404: return "Not Found";
            case 405: return "Method Not Allowed";
            case 409: return "Conflict";
            case 418: return "Transaction Failed";
            case 423: return "Locked";
            default: return status < 400 ? "OK" : "Error";
        }
    }

    /** Runs the macro. Transactions roll back when one of their commands fails. */
    static Reply run(StubServer server, Req macro) {
        long macroStart = System.currentTimeMillis();
        List<Part> parts = parts(macro.body, macro.header("Content-Type"));
        boolean stopOnFailure = "stop-on-failure".equalsIgnoreCase(String.valueOf(macro.header(EXECUTION_HEADER)).trim());
        boolean preview = "true".equalsIgnoreCase(String.valueOf(macro.header(PREVIEW_HEADER)).trim());
        boolean times = "true".equalsIgnoreCase(String.valueOf(macro.header(TIMES_HEADER)).trim());
        Repo repo = server.repo();
        Map<String, String> vars = new LinkedHashMap<>();
        String boundary = "macro-" + Long.toHexString(System.nanoTime());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        StringBuilder timeEntries = new StringBuilder();
        Object macroSnapshot = preview ? repo.snapshot() : null;
        int i = 0;
        boolean stopped = false;
        while (i < parts.size() && !stopped) {
            // a transaction: its text/xml part (Content-ID = transaction id), then its requests
            String transaction = null;
            if (!isRequest(parts.get(i))) {
                transaction = id(parts.get(i), "t_" + i);
                i++;
            }
            long transactionStart = System.currentTimeMillis();
            Object snapshot = repo.snapshot();
            boolean failed = false;
            int j = i;
            for (; j < parts.size() && isRequest(parts.get(j)); j++) {
                if (failed || transaction == null && j > i) {
                    break;
                }
                Part p = parts.get(j);
                String id = id(p, Integer.toString(j));
                long commandStart = System.currentTimeMillis();
                Req req = request(p, macro.user);
                req.rawPath = replacePath(req.rawPath, vars);
                if (req.header("Destination") != null) {
                    req.headers.put("destination", replace(req.header("Destination"), vars));
                }
                req.body = replace(new String(req.body, StandardCharsets.UTF_8), vars).getBytes(StandardCharsets.UTF_8);
                req.path = StubServer.hrefPath(req.rawPath);
                Reply r = server.dispatch(req);
                record(id, req, r, vars);
                appendPart(out, boundary, id, r);
                timeEntries.append("<X:entry>").append(Xml.x("id", id))
                    .append(Xml.x("time", Long.toString(System.currentTimeMillis() - commandStart))).append("</X:entry>");
                failed = r.status >= 300;
            }
            // requests of a failed transaction after the failing one are not run
            while (j < parts.size() && isRequest(parts.get(j)) && transaction != null) {
                j++;
            }
            if (failed) {
                repo.restore(snapshot);
            }
            if (transaction != null) {
                appendPart(out, boundary, transaction, new Reply(failed ? 418 : 200));
                timeEntries.append("<X:entry>").append(Xml.x("id", transaction))
                    .append(Xml.x("time", Long.toString(System.currentTimeMillis() - transactionStart))).append("</X:entry>");
            }
            stopped = failed && stopOnFailure;
            i = j;
        }
        if (macroSnapshot != null) {
            repo.restore(macroSnapshot);
        }
        StringBuilder status = new StringBuilder(Xml.root("X:macro-status"));
        if (stopped) {
            status.append(Xml.x("error", "a transaction failed; the macro stopped"));
        }
        if (times) {
            status.append(Xml.x("execution-time", Long.toString(System.currentTimeMillis() - macroStart)))
                .append("<X:execution-times>").append(timeEntries).append("</X:execution-times>");
        }
        status.append("</X:macro-status>");
        out.writeBytes(("--" + boundary + "\r\nContent-ID: <macro-status>\r\nContent-Type: text/xml; charset=\"utf-8\"\r\n\r\n"
            + status + "\r\n").getBytes(StandardCharsets.UTF_8));
        out.writeBytes(("--" + boundary + "--\r\n").getBytes(StandardCharsets.US_ASCII));
        Reply reply = new Reply(200);
        reply.body = out.toByteArray();
        reply.contentType = "multipart/mixed; boundary=\"" + boundary + "\"";
        return reply;
    }

    private static boolean isRequest(Part p) {
        return String.valueOf(p.header("Content-Type")).toLowerCase(Locale.ROOT).startsWith("application/http");
    }

    private static String id(Part p, String dflt) {
        String id = p.header("Content-ID");
        return id == null ? dflt : id.replace("<", "").replace(">", "").trim();
    }
}
