/*
 * Holds the fields of one decoded request, defaulting to empty strings, and converts them to and
 * from a ZPEMap. fromMap turns each key into its string form, makes the path absolute, parses
 * timeout and stream with fallbacks, and pulls the session id out of the cookie header. toMap
 * writes the fields back under snake_case keys, without sessionId.
 */
package solnotra.zpe.zpe_pm;

import solnotra.zpe.core.types.ZPEMap;

import java.io.File;

class ZPEPMRequest {
    String id = "";
    String mode = "";
    String script_type = "";
    String path = "";
    String code = "";
    /**
     * Default used when the key is missing or not an integer.
     */
    int timeout_ms = 5000;
    boolean stream = false;
    /**
     * Null only on a request built directly; fromMap stores "" for a missing cookie.
     */
    String cookie = null;
    String sessionId = "";
    String execution_profile = "";
    /**
     * A string with the name of the client requester, such as apache
     */
    String requester = "";
    /**
     * The path of the document root. For web this is usually the webroot such as /usr/web/public_html
     */
    String documentRoot = "";
    /**
     * The client's address
     */
    String remoteAddress = "";
    /**
     * The request method, such as POST or GET
     */
    String requestMethod = "";
    /**
     * The query string as a URL encoded string
     */
    String queryString = "";

    String contentType = "";
    String postBody = "";

    ZPEMap toMap() {
        ZPEMap out = new ZPEMap();
        out.put("id", id);
        out.put("mode", mode);
        out.put("script_type", script_type);
        out.put("path", path);
        out.put("code", code);
        out.put("timeout_ms", timeout_ms);
        out.put("stream", stream);
        out.put("execution_profile", execution_profile);
        out.put("cookie", cookie);
        out.put("requester", requester);
        out.put("document_root", documentRoot);
        out.put("remote_address", remoteAddress);
        out.put("request_method", requestMethod);
        out.put("query_string", queryString);
        out.put("content_type", contentType);
        out.put("post_body", postBody);
        return out;
    }

    static ZPEPMRequest fromMap(ZPEMap map) {
        ZPEPMRequest req = new ZPEPMRequest();
        if (map == null) return req;
        req.id = str(map, "id");
        req.mode = str(map, "mode");
        req.script_type = str(map, "script_type");
        req.path = str(map, "path");
        // A relative path is resolved against the process's working directory, so the server's
        // start folder matters.
        if(!req.path.isEmpty()){
            // Now we need to make it an absolute path if it is not already
            req.path = new File(req.path).getAbsolutePath();
        }
        req.code = str(map, "code");
        req.timeout_ms = intVal(map, "timeout_ms", 5000);
        req.stream = boolVal(map, "stream", false);
        req.execution_profile = str(map, "execution_profile");

        req.cookie = str(map, "cookie");
        // The id comes only from the cookie header; for example, "a=1; ZPESESSIONID=abc ; b=2"
        // gives "abc".
        req.sessionId = extractSessionId(req.cookie, "ZPESESSIONID");

        req.requester = str(map, "requester");
        req.documentRoot = str(map, "document_root");
        req.remoteAddress = str(map, "remote_address");
        req.requestMethod = str(map, "request_method");
        req.queryString = str(map, "query_string");

        req.contentType = str(map, "content_type");
        req.postBody = str(map, "post_body");

        return req;
    }

    private static String extractSessionId(String cookieHeader, String cookieName) {
        if (cookieHeader == null || cookieHeader.isEmpty()) return "";
        String[] parts = cookieHeader.split(";");
        for (String part : parts) {
            String trimmed = part.trim();
            // The first pair whose trimmed text starts with the exact name and '=' wins, so
            // "XZPESESSIONID=1" does not match; "" is returned when none does.
            if (trimmed.startsWith(cookieName + "=")) {
                return trimmed.substring((cookieName + "=").length()).trim();
            }
        }
        return "";
    }

    private static String str(ZPEMap map, String key) {
        Object v = map.get(key);
        // A missing key becomes "", never null.
        return v == null ? "" : v.toString();
    }

    private static int intVal(ZPEMap map, String key, int def) {
        Object v = map.get(key);
        if (v == null) return def;
        // Values that do not parse fall back to the default; for example, "abc" or "5000.0" both
        // give 5000.
        try { return Integer.parseInt(v.toString()); } catch (Exception e) { return def; }
    }

    private static boolean boolVal(ZPEMap map, String key, boolean def) {
        Object v = map.get(key);
        if (v == null) return def;
        // Only "true" in any letter case gives true; "yes" or "1" give false.
        return "true".equalsIgnoreCase(v.toString());
    }
}
