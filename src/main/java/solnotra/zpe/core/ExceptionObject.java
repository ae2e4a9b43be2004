package solnotra.zpe.core;

import solnotra.zpe.core.interfaces.ZPEPropertyWrapper;

public class ExceptionObject extends ZPEObject {
    public ExceptionObject(ZPERuntimeEnvironment runtime, ZPEPropertyWrapper parent, String message) { super(runtime, parent, message); }
}
