package solnotra.zpe.core;

import solnotra.zpe.core.types.ZPEList;

import java.util.Map;

public class ZPEOnline {
    public static ZPEList listAllFiles() { throw new UnsupportedOperationException(); }
    public static Map<String,String> downloadAndCompileLibraryFile(String a0) { throw new UnsupportedOperationException(); }
    public static ZPEList listUserFiles(Map<String,String> login) { throw new UnsupportedOperationException(); }
    public static Map<String,String> downloadUserFile(String hash, Map<String,String> login) { throw new UnsupportedOperationException(); }
}
