package solnotra.zpe.core;

import solnotra.zpe.core.exceptions.ZPERuntimeException;
import solnotra.zpe.core.interfaces.ZPEType;

import java.util.Map;

public class ZPEModule {
    public ZPEModule(Object... a) { }
    public ZPEModule(String a0) { }
    public Map<String,ZPEModule.ZPEModuleMethod> getNativeMethods() { throw new UnsupportedOperationException(); }
    public static ZPEModule.ZPEModuleMethod getMethod(ZPEModule a0, String a1) { throw new UnsupportedOperationException(); }
    public void addMethod(ZPEModule a0, String a1, ZPEModule.ZPEModuleMethod a2) { throw new UnsupportedOperationException(); }
    public void addSubmodule(String a0, ZPEModule a1) { throw new UnsupportedOperationException(); }
    public ZPEType toMap() { throw new UnsupportedOperationException(); }
    public String getModuleDescription() { throw new UnsupportedOperationException(); }
    public interface ZPEModuleMethod {
        ZPEType call(ZPEType[] arguments, ZPERuntimeEnvironment env) throws ZPERuntimeException;
        String manualEntry();
        String manualHeader();
        int permissionLevel();
        byte[] returnTypes();
        String version();
    }
}
