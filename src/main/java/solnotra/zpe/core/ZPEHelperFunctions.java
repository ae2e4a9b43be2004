package solnotra.zpe.core;

import solnotra.zpe.core.exceptions.BreakPointHalt;
import solnotra.zpe.core.exceptions.ExitHalt;
import solnotra.zpe.core.interfaces.ZPEPropertyWrapper;
import solnotra.zpe.core.interfaces.ZPEType;
import solnotra.zpe.core.types.ZPEMap;

import solnotra.helpers.HelperFunctions;

import java.io.Console;
import java.io.File;
import java.io.IOException;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.util.Map;

import org.jline.reader.LineReader;

/**
 * Helpers shared by the ZPE start-up, the command line and the runtime: console colour effects,
 * terminal checks, REPL history, install-path files and runtime type helpers.
 */
public class ZPEHelperFunctions {

    private static final String ANSI_RESET = "\u001B[0m";
    private static final String WORD_CHARACTERS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
    private static final SecureRandom RANDOM = new SecureRandom();

    /**
     * Wraps text in an ANSI effect when colour is in use (ZPEInstance.getUseColorProperty).
     */
    private static String setConsoleEffect(String text, String code) {
        if (!ZPEInstance.getUseColorProperty()) {
            return text;
        }
        return "\u001B[" + code + "m" + text + ANSI_RESET;
    }

    public static String setConsoleEffectToRed(String text) {
        return setConsoleEffect(text, "31");
    }

    public static String setConsoleEffectToGreen(String text) {
        return setConsoleEffect(text, "32");
    }

    public static String setConsoleEffectToYellow(String text) {
        return setConsoleEffect(text, "33");
    }

    public static String setConsoleEffectToMagenta(String text) {
        return setConsoleEffect(text, "35");
    }

    public static String setConsoleEffectToCyan(String text) {
        return setConsoleEffect(text, "36");
    }

    public static String setConsoleEffectToItalic(String text) {
        return setConsoleEffect(text, "3");
    }

    /**
     * Clears the console screen and moves the cursor to the top left.
     */
    public static void clearScreen() {
        System.out.print("\u001B[H\u001B[2J");
        System.out.flush();
    }

    /**
     * Tells whether standard input and output are an interactive terminal.
     *
     * @return True when the process has a console that is a terminal
     */
    static boolean isTerminal() {
        Console console = System.console();
        if (console == null) {
            return false;
        }
        // From Java 22 on, System.console() may also be given when the streams are redirected;
        // Console.isTerminal tells the two apart there.
        try {
            return (Boolean) Console.class.getMethod("isTerminal").invoke(console);
        } catch (ReflectiveOperationException e) {
            return true;
        }
    }

    /**
     * Tells whether ZPE was started from a command line rather than from a desktop (for example by
     * opening the jar): true when there is a console or the TERM variable is set.
     *
     * @return True when started from a command line
     */
    public static boolean isTrulyCommandLine() {
        return isTerminal() || System.getenv("TERM") != null;
    }

    /**
     * Gets the path of ZPEX, the native build of ZPE, in the install path.
     *
     * @return The path of the zpex binary
     */
    public static String getBinaryPath() {
        return ZPEInstance.INSTALL_PATH + File.separator + "zpex";
    }

    /**
     * Gets the administrator lockdown file of this platform. It is outside the user's home so
     * that only an administrator can write it: %ProgramData%\ZPE\lockdown.properties on
     * Windows, /Library/Application Support/ZPE/lockdown.properties on macOS and
     * /etc/zpe/lockdown.properties elsewhere.
     *
     * @return The lockdown file, which need not exist
     */
    public static File getPlatformSpecificLockdownFile() {
        if (HelperFunctions.isWindows()) {
            String programData = System.getenv("ProgramData");
            return Paths.get(programData == null ? "C:\\ProgramData" : programData, "ZPE", "lockdown.properties").toFile();
        }
        if (HelperFunctions.isMac()) {
            return new File("/Library/Application Support/ZPE/lockdown.properties");
        }
        return new File("/etc/zpe/lockdown.properties");
    }

    /**
     * Generates a random word of letters and digits from a secure random source.
     *
     * @param length The number of characters
     * @return The word
     */
    public static String generateRandomWord(int length) {
        StringBuilder word = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            word.append(WORD_CHARACTERS.charAt(RANDOM.nextInt(WORD_CHARACTERS.length())));
        }
        return word.toString();
    }

    /**
     * Loads a history file from the install path into a line reader.
     *
     * @param reader The line reader
     * @param name The file name in the install path, such as history.txt
     */
    public static void readHistory(LineReader reader, String name) {
        reader.setVariable(LineReader.HISTORY_FILE, Paths.get(ZPEInstance.INSTALL_PATH, name));
        try {
            reader.getHistory().load();
        } catch (IOException e) {
            ZPE.log("Could not read the history file " + name + ": " + e.getMessage());
        }
    }

    /**
     * Saves the history of a line reader to a file in the install path.
     *
     * @param reader The line reader
     * @param name The file name in the install path, such as history.txt
     */
    public static void saveHistory(LineReader reader, String name) {
        reader.setVariable(LineReader.HISTORY_FILE, Paths.get(ZPEInstance.INSTALL_PATH, name));
        try {
            reader.getHistory().save();
        } catch (IOException e) {
            ZPE.log("Could not save the history file " + name + ": " + e.getMessage());
        }
    }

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
    public static Map<String,ZPEHelperFunctions.VariableInformation> listAllVariables(ZPERuntimeEnvironment a0) { throw new UnsupportedOperationException(); }
    public static void throwBreakPointException(ZPERuntimeEnvironment a0) { throw new UnsupportedOperationException(); }
    public static String beautify(ZPEType a0, int a1) throws ExitHalt, BreakPointHalt { throw new UnsupportedOperationException(); }
    public static boolean isTypeByte(byte a0) { throw new UnsupportedOperationException(); }
    public static boolean isMathsOperatorByte(byte a0) { throw new UnsupportedOperationException(); }
    public static String processDescriptionToHtml(String a0) { throw new UnsupportedOperationException(); }
    public static String beautifyCode(String a0) { throw new UnsupportedOperationException(); }
    public static String getAIRules() { throw new UnsupportedOperationException(); }
    public static ZPEMap queryToMap(Object a0) { throw new UnsupportedOperationException(); }
    public static boolean ToBoolean(Object a0) { throw new UnsupportedOperationException(); }
    public static class VariableInformation {
        public ZPEFunction func;
        public Object value;
    }
}
