package solnotra.zpe.core;

import solnotra.zpe.core.types.ZPEList;

import java.util.Map;

public class ZPEOnline {
    public static ZPEList listAllFiles() { throw new UnsupportedOperationException(); }
    public static Map<String,String> downloadAndCompileLibraryFile(String a0) { throw new UnsupportedOperationException(); }
}
