package solnotra.helpers;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public class HelperFunctions {
    public static void waitForEnter() { throw new UnsupportedOperationException(); }
    public static boolean isWindows11() { throw new UnsupportedOperationException(); }
    public static String makePOSTRequest(String a0, Map<String,String> a1) { throw new UnsupportedOperationException(); }
    /**
     * Parses a decimal number.
     *
     * @param s The text, surrounding white space allowed
     * @return The number
     * @throws NumberFormatException if the text is not a number
     */
    public static double stringToDouble(String s) {
        return Double.parseDouble(s.trim());
    }
    public static void delay(int a0) { throw new UnsupportedOperationException(); }
    /**
     * Parses a whole number.
     *
     * @param s The text, surrounding white space allowed
     * @return The number
     * @throws NumberFormatException if the text is not a whole number
     */
    public static int stringToInteger(String s) {
        return Integer.parseInt(s.trim());
    }
    public static String getResource(String a0) { throw new UnsupportedOperationException(); }
    public static boolean isNativeImage() { throw new UnsupportedOperationException(); }
    public static void printBlankLines(int a0) { throw new UnsupportedOperationException(); }
    public static boolean isMac() { throw new UnsupportedOperationException(); }
    public static void setMacOSApplicationName(String a0) { throw new UnsupportedOperationException(); }
    public static HashMap<String,String> generateArgumentMap(String[] a0) throws HelperFunctions.NoArgumentValueProvided { throw new UnsupportedOperationException(); }
    public static boolean isHeadless() { throw new UnsupportedOperationException(); }
    public static boolean isWindows() { throw new UnsupportedOperationException(); }
    public static boolean isNumeric(String a0) { throw new UnsupportedOperationException(); }
    public static String getHexString(byte[] a0) { throw new UnsupportedOperationException(); }
    public static String readString(String a0) { throw new UnsupportedOperationException(); }
    public static Properties readProperties(String a0) throws java.io.IOException { throw new UnsupportedOperationException(); }
    public static boolean isUnix() { throw new UnsupportedOperationException(); }
    public static String padString(String a0, int a1) { throw new UnsupportedOperationException(); }
    public static byte[] writeEncryptedObject(byte[] a0, Object a1) { throw new UnsupportedOperationException(); }
    public static Object readEncryptedObject(byte[] a0, Object a1) { throw new UnsupportedOperationException(); }
    public static String encrypt(Object a0, Object a1, String a2) { throw new UnsupportedOperationException(); }
    public static String encrypt(String a0, String a1, String a2, int a3) { throw new UnsupportedOperationException(); }
    public static String decrypt(Object a0, Object a1, String a2) { throw new UnsupportedOperationException(); }
    public static String decrypt(String a0, String a1, String a2, int a3) { throw new UnsupportedOperationException(); }
    public static Date stringToDate(String a0, String a1) { throw new UnsupportedOperationException(); }
    public static String getBestAvailableFont(boolean a0) { throw new UnsupportedOperationException(); }
    public static void openWebsite(String a0) throws java.net.URISyntaxException, java.io.IOException { throw new UnsupportedOperationException(); }
    public static String sha1(String a0) { throw new UnsupportedOperationException(); }
    /**
     * Parses a whole number as a long.
     *
     * @param s The text, surrounding white space allowed
     * @return The number
     * @throws NumberFormatException if the text is not a whole number
     */
    public static long stringToLong(String s) {
        return Long.parseLong(s.trim());
    }
    public static void saveProperties(Properties a0, String a1, String a2) { throw new UnsupportedOperationException(); }
    public static class NoArgumentValueProvided extends Exception {
    }
    public static class TeeOutputStream extends java.io.OutputStream {
        public TeeOutputStream(java.io.PrintStream a0, java.io.ByteArrayOutputStream a1) { }
        public void write(int b) { throw new UnsupportedOperationException(); }
    }
}
