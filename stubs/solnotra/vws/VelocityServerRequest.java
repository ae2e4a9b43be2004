/*
 * Stand-in: VelocityServerRequest of the Velocity Web Server, the maker's separate server product that
 * VelocityWebServerModule plugs into. That server can't be had here, so stubs/ holds only the
 * members the module calls (see README, "Stand-ins").
 */
package solnotra.vws;

import java.util.Map;

public class VelocityServerRequest {
    public String getFile() { throw new UnsupportedOperationException(); }
    public String getRemoteAddress() { throw new UnsupportedOperationException(); }
    public String getRequestType() { throw new UnsupportedOperationException(); }
    public String getRequestPath() { throw new UnsupportedOperationException(); }
    public Map<String,String> getHeaders() { throw new UnsupportedOperationException(); }
    public String getQueryString() { throw new UnsupportedOperationException(); }
    public String getPOSTString() { throw new UnsupportedOperationException(); }
    public Map<String,String> getCookies() { throw new UnsupportedOperationException(); }
}
