package solnotra.zpe.zpe_pm;

import solnotra.zpe.core.types.ZPEMap;

public class ZPEPMResponse {
    public ZPEPMResponse() { }
    public ZPEMap toMap() { throw new UnsupportedOperationException(); }
    public boolean ok;
    public String error;
    public long exec_ms;
    public String id;
    public String output;
    public String set_cookie;
}
