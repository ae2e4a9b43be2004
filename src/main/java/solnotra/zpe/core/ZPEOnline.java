package solnotra.zpe.core;

import solnotra.parsers.json.MalformedJSONException;
import solnotra.zpe.core.types.ZPEList;
import solnotra.zpe.core.types.ZPEMap;

import java.io.IOException;

import java.util.Map;

public class ZPEOnline {
    public static ZPEList listAllFiles() { throw new UnsupportedOperationException(); }
    public static Map<String,String> downloadAndCompileLibraryFile(String a0) { throw new UnsupportedOperationException(); }
    public static ZPEMap listFiles(Map<String,String> login) throws IOException, MalformedJSONException { throw new UnsupportedOperationException(); }
    public static Map<String,String> downloadFile(String hash, Map<String,String> login) throws IOException, MalformedJSONException { throw new UnsupportedOperationException(); }
}
