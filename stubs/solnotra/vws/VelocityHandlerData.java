/*
 * Stand-in: VelocityHandlerData of the Velocity Web Server, the maker's separate server product that
 * VelocityWebServerModule plugs into. That server can't be had here, so stubs/ holds only the
 * members the module calls (see README, "Stand-ins").
 */
package solnotra.vws;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * What a handler answers for one request: status, headers, cookies to set and the body, or an
 * error message in place of the body.
 */
public class VelocityHandlerData {
    private int status = 200;
    private List<Header> headers = new ArrayList<>();
    private Map<String, String> cookies = new HashMap<>();
    private String content;
    private String errorMessage;

    public VelocityHandlerData() {
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setHeaders(List<Header> headers) {
        this.headers = headers;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public void setCookies(HashMap<String, String> cookies) {
        this.cookies = cookies;
    }

    /** Sets the text sent as the body when a handler failed and left no content. */
    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public int getStatus() {
        return status;
    }

    public List<Header> getHeaders() {
        return headers;
    }

    public Map<String, String> getCookies() {
        return cookies;
    }

    /** The body: the content, or the error message when there is no content. */
    public String getContent() {
        return content != null ? content : errorMessage;
    }

    /**
     * One response header.
     */
    public static class Header {
        private final String name;
        private final String value;

        public Header(String name, String value) {
            this.name = name;
            this.value = value;
        }

        public String getName() {
            return name;
        }

        public String getValue() {
            return value;
        }
    }
}
