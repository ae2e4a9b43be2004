package solnotra.zpe.core.modules;

import solnotra.zpe.core.ZPEModule;
import solnotra.zpe.core.ZPERuntimeEnvironment;
import solnotra.zpe.core.interfaces.ZPEType;

public class MathModule extends ZPEModule {
    public static class random_number_Command implements ZPEModule.ZPEModuleMethod {
        public random_number_Command() { }
        public ZPEType call(ZPEType[] arguments, ZPERuntimeEnvironment env) { throw new UnsupportedOperationException(); }
        public String manualEntry() { throw new UnsupportedOperationException(); }
        public String manualHeader() { throw new UnsupportedOperationException(); }
        public int permissionLevel() { throw new UnsupportedOperationException(); }
        public byte[] returnTypes() { throw new UnsupportedOperationException(); }
        public String version() { throw new UnsupportedOperationException(); }
    }
}
