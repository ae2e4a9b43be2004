package solnotra.zpe.core.interfaces;

import solnotra.zpe.core.ZPEFunction;
import solnotra.zpe.core.ZPERuntimeEnvironment;

import java.util.HashMap;

public interface ZPECustomFunction {
    ZPEType MainMethod(HashMap<String,Object> values, ZPERuntimeEnvironment environment, ZPEFunction currentFunction);
    String getManualEntry();
    String getManualHeader();
    int getMinimumParameters();
    String[] getParameterNames();
    int getRequiredPermissionLevel();
    byte[] getReturnTypes();
}
