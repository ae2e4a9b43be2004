package solnotra.helpers;

public class FileHelperFunctions {
    public static String readFileAsString(String a0) throws java.io.IOException { throw new UnsupportedOperationException(); }
    public static String readFileAsString(String a0, String a1) throws java.io.IOException { throw new UnsupportedOperationException(); }
    public static byte[] readFile(String a0) { throw new UnsupportedOperationException(); }
    public static void writeByteFile(String a0, byte[] a1) { throw new UnsupportedOperationException(); }
    public static void writeFile(String a0, String a1, boolean a2) throws java.io.IOException { throw new UnsupportedOperationException(); }
}
