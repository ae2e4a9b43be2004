package solnotra.zpe.core;

import solnotra.zpe.core.interfaces.ZPEType;

public class ZPEBlockScope {
    public void setVariable(String a0, ZPEType a1, byte a2, String a3) { throw new UnsupportedOperationException(); }
    public ZPEType getVariable(String a0) { throw new UnsupportedOperationException(); }
}
