/*
 * Stand-in: VelocityWebServer of the Velocity Web Server, the maker's separate server product that
 * VelocityWebServerModule plugs into. That server can't be had here, so stubs/ holds only the
 * members the module calls (see README, "Stand-ins").
 */
package solnotra.velocity.core;

public class VelocityWebServer {
    public int getServerMajorVersion() { throw new UnsupportedOperationException(); }
    public int getServerMinorVersion() { throw new UnsupportedOperationException(); }
    public int getServerBuildNumber() { throw new UnsupportedOperationException(); }
    public String getServerBuildDate() { throw new UnsupportedOperationException(); }
    public String getServerBuildTime() { throw new UnsupportedOperationException(); }
    public String getVersionName() { throw new UnsupportedOperationException(); }
}
