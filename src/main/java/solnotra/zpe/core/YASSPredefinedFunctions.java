package solnotra.zpe.core;

import solnotra.zpe.core.interfaces.ZPEPredefinedFunction;

import java.util.ArrayList;

public class YASSPredefinedFunctions {
    public static ArrayList<String> getFunctions() { throw new UnsupportedOperationException(); }
    public static ZPEPredefinedFunction getInternalFunctionInstance(String a0) { throw new UnsupportedOperationException(); }
    public static boolean DISABLE_COMMANDS;
}
