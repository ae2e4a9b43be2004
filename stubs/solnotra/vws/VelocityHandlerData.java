/*
 * Stand-in: VelocityHandlerData of the Velocity Web Server, the maker's separate server product that
 * VelocityWebServerModule plugs into. That server can't be had here, so stubs/ holds only the
 * members the module calls (see README, "Stand-ins").
 */
package solnotra.vws;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class VelocityHandlerData {
    public VelocityHandlerData() { }
    public void setStatus(int a0) { throw new UnsupportedOperationException(); }
    public void setHeaders(List<VelocityHandlerData.Header> a0) { throw new UnsupportedOperationException(); }
    public void setContent(String a0) { throw new UnsupportedOperationException(); }
    public void setCookies(HashMap<String,String> a0) { throw new UnsupportedOperationException(); }
    public void setErrorMessage(String a0) { throw new UnsupportedOperationException(); }
    public int getStatus() { throw new UnsupportedOperationException(); }
    public List<VelocityHandlerData.Header> getHeaders() { throw new UnsupportedOperationException(); }
    public Map<String,String> getCookies() { throw new UnsupportedOperationException(); }
    public String getContent() { throw new UnsupportedOperationException(); }
    public static class Header {
        public Header(String a0, String a1) { }
        public String getName() { throw new UnsupportedOperationException(); }
        public String getValue() { throw new UnsupportedOperationException(); }
    }
}
