package solnotra.helpers;

import java.awt.Desktop;
import java.awt.Font;
import java.awt.GraphicsEnvironment;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.UncheckedIOException;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.StringJoiner;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * General static helpers: command-line arguments, the platform, classpath resources, numbers,
 * properties files and simple HTTP requests.
 */
public class HelperFunctions {

    private static final int HTTP_TIMEOUT_MILLIS = 10000;

    /**
     * Waits until the user presses enter.
     */
    public static void waitForEnter() {
        try {
            int c;
            while ((c = System.in.read()) != '\n' && c != -1) {
                // Skip the rest of the line.
            }
        } catch (IOException e) {
            // Nothing more can be read, so there is nothing to wait for.
        }
    }

    private static String osName() {
        return System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
    }

    public static boolean isWindows() {
        return osName().startsWith("windows");
    }

    public static boolean isWindows11() {
        return osName().startsWith("windows 11");
    }

    public static boolean isMac() {
        return osName().startsWith("mac");
    }

    /**
     * Tells whether this is a Unix-like system other than macOS (Linux, BSD, AIX, Solaris).
     *
     * @return True on those systems
     */
    public static boolean isUnix() {
        String os = osName();
        return os.contains("nux") || os.contains("nix") || os.contains("bsd") || os.contains("aix") || os.contains("sunos");
    }

    /**
     * Tells whether there is no display, keyboard or mouse for a GUI.
     *
     * @return True when headless
     */
    public static boolean isHeadless() {
        return GraphicsEnvironment.isHeadless();
    }

    /**
     * Tells whether this runs as a GraalVM native image.
     *
     * @return True in a native image
     */
    public static boolean isNativeImage() {
        return System.getProperty("org.graalvm.nativeimage.imagecode") != null;
    }

    /**
     * Sets the application name shown in the macOS menu bar. It must be called before the first
     * window opens.
     *
     * @param name The application name
     */
    public static void setMacOSApplicationName(String name) {
        System.setProperty("apple.awt.application.name", name);
        System.setProperty("com.apple.mrj.application.apple.menu.about.name", name);
    }

    /**
     * Gets the first installed font family of a preferred list.
     *
     * @param interfaceFont True for a font for labels and titles, false for a monospaced font for
     *                      code
     * @return The font family name, or a logical font name when none of the list is installed
     */
    public static String getBestAvailableFont(boolean interfaceFont) {
        List<String> preferred = interfaceFont
                ? List.of("Segoe UI", "SF Pro Text", "Helvetica Neue", "Ubuntu", "Cantarell", "DejaVu Sans", "Arial")
                : List.of("JetBrains Mono", "Consolas", "Menlo", "Ubuntu Mono", "DejaVu Sans Mono", "Courier New");
        List<String> installed = Arrays.asList(GraphicsEnvironment.getLocalGraphicsEnvironment().getAvailableFontFamilyNames());
        for (String font : preferred) {
            if (installed.contains(font)) {
                return font;
            }
        }
        return interfaceFont ? Font.SANS_SERIF : Font.MONOSPACED;
    }

    /**
     * Opens a web page in the default browser.
     *
     * @param url The address
     * @throws URISyntaxException if the address is not a valid URI
     * @throws IOException if no browser can be started
     */
    public static void openWebsite(String url) throws URISyntaxException, IOException {
        if (!Desktop.isDesktopSupported() || !Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
            throw new IOException("No browser can be opened on this system.");
        }
        Desktop.getDesktop().browse(new URI(url));
    }

    /**
     * Maps command-line arguments to their values. Every argument that starts with "-" is a key.
     * The argument after it is its value when that argument is not itself a key (a negative
     * number counts as a value); otherwise the key maps to null. Mapping stops at "-args", whose
     * following arguments belong to the script. The first argument (the ZAC), the "--" flags and
     * -clear may go without a value; any other "-" option needs one.
     *
     * @param args The command-line arguments
     * @return The map from each key to its value or null
     * @throws NoArgumentValueProvided if an option that needs a value has none
     */
    public static HashMap<String, String> generateArgumentMap(String[] args) throws NoArgumentValueProvided {
        HashMap<String, String> map = new HashMap<>();
        for (int i = 0; i < args.length && !args[i].equals("-args"); i++) {
            String key = args[i];
            if (!key.startsWith("-") || isNumeric(key)) {
                continue;
            }
            boolean hasValue = i + 1 < args.length && (!args[i + 1].startsWith("-") || isNumeric(args[i + 1]));
            if (hasValue) {
                map.put(key, args[++i]);
            } else if (i == 0 || key.startsWith("--") || key.equals("-clear")) {
                map.put(key, null);
            } else {
                throw new NoArgumentValueProvided("No value was given for the argument " + key + ".");
            }
        }
        return map;
    }

    /**
     * Reads a text resource from the classpath as UTF-8.
     *
     * @param path The absolute resource path, such as /files/logo.txt
     * @return The text of the resource
     * @throws UncheckedIOException if the resource is missing or cannot be read
     */
    public static String getResource(String path) {
        try (InputStream in = HelperFunctions.class.getResourceAsStream(path)) {
            if (in == null) {
                throw new IOException("Resource not found: " + path);
            }
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Reads the whole body at a URL as UTF-8 text.
     *
     * @param url The address, such as an http(s) URL
     * @return The body
     * @throws UncheckedIOException if it cannot be read
     */
    public static String readString(String url) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(HTTP_TIMEOUT_MILLIS);
            connection.setReadTimeout(HTTP_TIMEOUT_MILLIS);
            return readBody(connection);
        } catch (IOException | ClassCastException e) {
            throw new UncheckedIOException(new IOException("Could not read " + url + ": " + e.getMessage(), e));
        }
    }

    /**
     * Sends a form-encoded POST request and returns the body of the response.
     *
     * @param url The address
     * @param parameters The form fields
     * @return The body of the response
     * @throws UncheckedIOException if the request fails or the status is not 2xx
     */
    public static String makePOSTRequest(String url, Map<String, String> parameters) {
        StringJoiner form = new StringJoiner("&");
        for (Map.Entry<String, String> parameter : parameters.entrySet()) {
            form.add(URLEncoder.encode(parameter.getKey(), StandardCharsets.UTF_8) + "="
                    + URLEncoder.encode(parameter.getValue(), StandardCharsets.UTF_8));
        }
        byte[] body = form.toString().getBytes(StandardCharsets.UTF_8);
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(HTTP_TIMEOUT_MILLIS);
            connection.setReadTimeout(HTTP_TIMEOUT_MILLIS);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body);
            }
            return readBody(connection);
        } catch (IOException | ClassCastException e) {
            throw new UncheckedIOException(new IOException("Could not post to " + url + ": " + e.getMessage(), e));
        }
    }

    private static String readBody(HttpURLConnection connection) throws IOException {
        try {
            int status = connection.getResponseCode();
            if (status < 200 || status > 299) {
                throw new IOException("HTTP status " + status);
            }
            try (InputStream in = connection.getInputStream()) {
                return new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Pauses the current thread.
     *
     * @param milliseconds How long to wait
     */
    public static void delay(int milliseconds) {
        try {
            Thread.sleep(milliseconds);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Prints empty lines to standard output.
     *
     * @param count The number of lines
     */
    public static void printBlankLines(int count) {
        for (int i = 0; i < count; i++) {
            System.out.println();
        }
    }

    /**
     * Tells whether text is a decimal number, such as "3", "-2.5" or "1e3".
     *
     * @param s The text, or null
     * @return True when stringToDouble would accept it
     */
    public static boolean isNumeric(String s) {
        if (s == null) {
            return false;
        }
        try {
            stringToDouble(s);
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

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

    /**
     * Parses a date with a SimpleDateFormat pattern. The whole text must match the pattern.
     *
     * @param s The text, such as "2024-03-05"
     * @param format The pattern, such as "yyyy-MM-dd"
     * @return The date
     * @throws IllegalArgumentException if the pattern is invalid or the text does not match it
     */
    public static Date stringToDate(String s, String format) {
        SimpleDateFormat parser = new SimpleDateFormat(format);
        parser.setLenient(false);
        try {
            return parser.parse(s);
        } catch (ParseException e) {
            throw new IllegalArgumentException("\"" + s + "\" does not match the date format " + format + ".", e);
        }
    }

    /**
     * Formats bytes as upper-case hexadecimal, two digits a byte, such as "0AFF".
     *
     * @param bytes The bytes
     * @return The hexadecimal text
     */
    public static String getHexString(byte[] bytes) {
        StringBuilder hex = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            hex.append(String.format("%02X", b));
        }
        return hex.toString();
    }

    /**
     * Gets the SHA-1 digest of the UTF-8 bytes of text.
     *
     * @param s The text
     * @return The digest as 40 lower-case hexadecimal digits
     */
    public static String sha1(String s) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-1").digest(s.getBytes(StandardCharsets.UTF_8));
            return getHexString(digest).toLowerCase(Locale.ROOT);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException("SHA-1 is not available.", e);
        }
    }

    /**
     * Pads text with spaces until its UTF-8 bytes fill a multiple of a block size, as keys for
     * block ciphers need. Empty text becomes one whole block of spaces.
     *
     * @param s The text
     * @param blockSize The block size, such as 16
     * @return The padded text; text whose UTF-8 length is already a multiple is returned as it is
     */
    public static String padString(String s, int blockSize) {
        int size = s.getBytes(StandardCharsets.UTF_8).length;
        return s + " ".repeat(Math.max(blockSize, (size + blockSize - 1) / blockSize * blockSize) - size);
    }

    /**
     * Reads a properties file.
     *
     * @param path The path of the file
     * @return The properties in it
     * @throws IOException if the file cannot be read
     */
    public static Properties readProperties(String path) throws IOException {
        Properties properties = new Properties();
        try (InputStream in = new FileInputStream(path)) {
            properties.load(in);
        }
        return properties;
    }

    /**
     * Writes properties to a file, replacing it.
     *
     * @param properties The properties
     * @param path The path of the file
     * @param comment The comment written at the top of the file
     * @throws UncheckedIOException if the file cannot be written
     */
    public static void saveProperties(Properties properties, String path, String comment) {
        try (OutputStream out = new FileOutputStream(path)) {
            properties.store(out, comment);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Encrypts bytes with AES-256 (CBC, PKCS5 padding). The key is the SHA-256 hash of the
     * password (a String or the bytes of one) and a random 16-byte IV is written before the
     * encrypted bytes.
     *
     * @param data The bytes to encrypt
     * @param password The password, a String or a byte[]
     * @return the IV followed by the encrypted bytes
     */
    public static byte[] writeEncryptedObject(byte[] data, Object password) {
        byte[] iv = new byte[16];
        new SecureRandom().nextBytes(iv);
        try {
            byte[] encrypted = aes(Cipher.ENCRYPT_MODE, passwordKey(password), iv).doFinal(data);
            byte[] output = Arrays.copyOf(iv, iv.length + encrypted.length);
            System.arraycopy(encrypted, 0, output, iv.length, encrypted.length);
            return output;
        } catch (Exception e) {
            throw new IllegalStateException("AES encryption failed", e);
        }
    }

    /**
     * Decrypts what {@link #writeEncryptedObject} wrote with the same password.
     *
     * @return the decrypted bytes (a byte[])
     * @throws IllegalArgumentException if the data is too short or the password is wrong
     */
    public static Object readEncryptedObject(byte[] data, Object password) {
        if (data.length < 32) {
            throw new IllegalArgumentException("The data is not encrypted.");
        }
        try {
            return aes(Cipher.DECRYPT_MODE, passwordKey(password), Arrays.copyOf(data, 16)).doFinal(data, 16, data.length - 16);
        } catch (Exception e) {
            throw new IllegalArgumentException("The data could not be decrypted with this password.", e);
        }
    }

    private static byte[] passwordKey(Object password) throws NoSuchAlgorithmException {
        byte[] bytes = password instanceof byte[] b ? b : password.toString().getBytes(StandardCharsets.UTF_8);
        return MessageDigest.getInstance("SHA-256").digest(bytes);
    }

    /**
     * Encrypts text with AES (CBC, PKCS5 padding) and returns it as Base64. The key and the
     * initialisation vector are text or bytes; the vector's first 16 bytes are used.
     *
     * @throws Exception when the key has no AES length or the cipher fails
     */
    public static String encrypt(Object key, Object initVector, String value) throws Exception {
        return Base64.getEncoder().encodeToString(aes(Cipher.ENCRYPT_MODE, key, initVector).doFinal(value.getBytes(StandardCharsets.UTF_8)));
    }

    /**
     * Encrypts the text the given number of times, each round encrypting the last result.
     */
    public static String encrypt(String key, String initVector, String value, int rounds) throws Exception {
        for (int i = 0; i < rounds; i++) {
            value = encrypt(key, initVector, value);
        }
        return value;
    }

    /**
     * Decrypts Base64 text made by {@link #encrypt(Object, Object, String)} with the same key and vector.
     */
    public static String decrypt(Object key, Object initVector, String encrypted) throws Exception {
        return new String(aes(Cipher.DECRYPT_MODE, key, initVector).doFinal(Base64.getDecoder().decode(encrypted)), StandardCharsets.UTF_8);
    }

    /**
     * Undoes {@link #encrypt(String, String, String, int)} with the same number of rounds.
     */
    public static String decrypt(String key, String initVector, String value, int rounds) throws Exception {
        for (int i = 0; i < rounds; i++) {
            value = decrypt(key, initVector, value);
        }
        return value;
    }

    private static Cipher aes(int mode, Object key, Object initVector) throws Exception {
        byte[] k = key instanceof byte[] b ? b : key.toString().getBytes(StandardCharsets.UTF_8);
        byte[] iv = initVector instanceof byte[] b ? b : initVector.toString().getBytes(StandardCharsets.UTF_8);
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(mode, new SecretKeySpec(k, "AES"), new IvParameterSpec(Arrays.copyOf(iv, 16)));
        return cipher;
    }

    /**
     * Thrown by generateArgumentMap when an option that needs a value has none.
     */
    public static class NoArgumentValueProvided extends Exception {

        /**
         * @param message The message, naming the option
         */
        public NoArgumentValueProvided(String message) {
            super(message);
        }
    }

    /**
     * An output stream that writes everything both to a print stream and into a buffer, so
     * output can be shown and captured at once.
     */
    public static class TeeOutputStream extends OutputStream {

        private final PrintStream out;
        private final ByteArrayOutputStream copy;

        /**
         * @param out The stream that shows the output
         * @param copy The buffer that captures it
         */
        public TeeOutputStream(PrintStream out, ByteArrayOutputStream copy) {
            this.out = out;
            this.copy = copy;
        }

        @Override
        public void write(int b) {
            out.write(b);
            copy.write(b);
        }

        @Override
        public void write(byte[] b, int off, int len) {
            out.write(b, off, len);
            copy.write(b, off, len);
        }

        @Override
        public void flush() {
            out.flush();
        }
    }
}
