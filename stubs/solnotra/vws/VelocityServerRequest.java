/*
 * Stand-in: VelocityServerRequest of the Velocity Web Server, the maker's separate server product that
 * VelocityWebServerModule plugs into. That server can't be had here, so stubs/ holds only the
 * members the module calls (see README, "Stand-ins").
 */
package solnotra.vws;

import java.util.Map;

/**
 * One parsed HTTP request as the server hands it to a handler.
 */
public class VelocityServerRequest {
    private final String requestType;
    private final String requestPath;
    private final String queryString;
    private final Map<String, String> headers;
    private final String postString;
    private final Map<String, String> cookies;
    private final String file;
    private final String remoteAddress;

    /**
     * Creates a request.
     *
     * @param requestType the method, such as GET
     * @param requestPath the decoded path without its query string
     * @param queryString the raw query string, empty when there is none
     * @param headers the request headers by name
     * @param postString the body as text
     * @param cookies the cookies of the Cookie header by name
     * @param file the file in the document root that the path names (it may not exist)
     * @param remoteAddress the client's address
     */
    public VelocityServerRequest(String requestType, String requestPath, String queryString, Map<String, String> headers,
            String postString, Map<String, String> cookies, String file, String remoteAddress) {
        this.requestType = requestType;
        this.requestPath = requestPath;
        this.queryString = queryString;
        this.headers = headers;
        this.postString = postString;
        this.cookies = cookies;
        this.file = file;
        this.remoteAddress = remoteAddress;
    }

    public String getFile() {
        return file;
    }

    public String getRemoteAddress() {
        return remoteAddress;
    }

    public String getRequestType() {
        return requestType;
    }

    public String getRequestPath() {
        return requestPath;
    }

    public Map<String, String> getHeaders() {
        return headers;
    }

    public String getQueryString() {
        return queryString;
    }

    public String getPOSTString() {
        return postString;
    }

    public Map<String, String> getCookies() {
        return cookies;
    }
}
