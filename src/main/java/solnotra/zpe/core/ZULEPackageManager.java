package solnotra.zpe.core;

import solnotra.parsers.json.MalformedJSONException;

public class ZULEPackageManager {
    public static void installDefaultPlugins(boolean a0) { throw new UnsupportedOperationException(); }
    public static void installPlugin(String a0) { throw new UnsupportedOperationException(); }
    public static void install(String a0) { throw new UnsupportedOperationException(); }
    public static void list() throws MalformedJSONException { throw new UnsupportedOperationException(); }
}
