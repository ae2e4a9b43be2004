package solnotra.zpe.core;

import solnotra.zpe.core.exceptions.BreakPointHalt;
import solnotra.zpe.core.exceptions.ExitHalt;
import solnotra.zpe.core.interfaces.ZPEPropertyWrapper;
import solnotra.zpe.core.interfaces.ZPEType;
import solnotra.zpe.core.types.ZPEMap;

import java.util.Map;

public class ZPEHelperFunctions {
    public static ZPEVariable createTypedVariable(String a0, ZPEType a1, int a2, ZPEPropertyWrapper a3, byte a4) { throw new UnsupportedOperationException(); }
    public static ZPEVariable createTypedVariable(String a0, ZPEType a1, int a2, ZPEPropertyWrapper a3, byte a4, String a5) { throw new UnsupportedOperationException(); }
    public static String typeByteToString(byte a0) { throw new UnsupportedOperationException(); }
    public static boolean checkType(ZPEType a0, byte a1) { throw new UnsupportedOperationException(); }
    public static ZPEVariable createUnionVariable(String a0, ZPEType a1, int a2, ZPEFunction a3, byte[] a4, String[] a5) { throw new UnsupportedOperationException(); }
    public static ZPEVariable createArrayVariable(String a0, ZPEType a1, int a2, ZPEFunction a3, byte a4, int a5) { throw new UnsupportedOperationException(); }
    public static int getDataType(ZPEType a0) { throw new UnsupportedOperationException(); }
    public static ZPETypeDescriptor declaredCollectionType(IAST a0) { throw new UnsupportedOperationException(); }
    public static int declaredArrayLength(IAST a0) { throw new UnsupportedOperationException(); }
    public static byte declaredArrayElementType(IAST a0) { throw new UnsupportedOperationException(); }
    public static byte[] declaredTypes(IAST a0) { throw new UnsupportedOperationException(); }
    public static String[] declaredObjectTypes(IAST a0) { throw new UnsupportedOperationException(); }
    public static String getTypeString(ZPEType a0) { throw new UnsupportedOperationException(); }
    public static ZPEType typeCast(ZPEType a0, byte a1) { throw new UnsupportedOperationException(); }
    public static String setConsoleEffectToGreen(String a0) { throw new UnsupportedOperationException(); }
    public static void readHistory(org.jline.reader.LineReader a0, String a1) { throw new UnsupportedOperationException(); }
    public static void saveHistory(org.jline.reader.LineReader a0, String a1) { throw new UnsupportedOperationException(); }
    public static void clearScreen() { throw new UnsupportedOperationException(); }
    public static String setConsoleEffectToRed(String a0) { throw new UnsupportedOperationException(); }
    public static Map<String,ZPEHelperFunctions.VariableInformation> listAllVariables(ZPERuntimeEnvironment a0) { throw new UnsupportedOperationException(); }
    public static String setConsoleEffectToYellow(String a0) { throw new UnsupportedOperationException(); }
    public static String setConsoleEffectToMagenta(String a0) { throw new UnsupportedOperationException(); }
    public static String setConsoleEffectToCyan(String a0) { throw new UnsupportedOperationException(); }
    public static boolean isTrulyCommandLine() { throw new UnsupportedOperationException(); }
    public static void throwBreakPointException(ZPERuntimeEnvironment a0) { throw new UnsupportedOperationException(); }
    public static String setConsoleEffectToItalic(String a0) { throw new UnsupportedOperationException(); }
    public static String beautify(ZPEType a0, int a1) throws ExitHalt, BreakPointHalt { throw new UnsupportedOperationException(); }
    public static boolean isTypeByte(byte a0) { throw new UnsupportedOperationException(); }
    public static boolean isMathsOperatorByte(byte a0) { throw new UnsupportedOperationException(); }
    public static String processDescriptionToHtml(String a0) { throw new UnsupportedOperationException(); }
    public static String beautifyCode(String a0) { throw new UnsupportedOperationException(); }
    public static String getBinaryPath() { throw new UnsupportedOperationException(); }
    public static java.io.File getPlatformSpecificLockdownFile() { throw new UnsupportedOperationException(); }
    public static String generateRandomWord(int a0) { throw new UnsupportedOperationException(); }
    public static String getAIRules() { throw new UnsupportedOperationException(); }
    public static ZPEMap queryToMap(Object a0) { throw new UnsupportedOperationException(); }
    public static boolean ToBoolean(Object a0) { throw new UnsupportedOperationException(); }
    public static class VariableInformation {
        public ZPEFunction func;
        public Object value;
    }
}
