package solnotra.zpe.core.executables;

import solnotra.parsers.json.ZenithJSONParser;
import solnotra.zpe.core.IAST;
import solnotra.zpe.core.YASSCompiler;
import solnotra.zpe.core.ZPE;
import solnotra.zpe.core.ZPEHelperFunctions;
import solnotra.zpe.core.exceptions.CompileException;
import solnotra.zpe.core.types.ZPEMap;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Map;
import java.util.TreeMap;

/**
 * Makes and reads native bundles: a copy of the ZPEX runner with a {@link ZPEBundledAppPackage}
 * zip appended, then a trailer of the zip's length (8 bytes, big-endian) and the 8-byte marker
 * {@code ZPEXAPP1}. A runner started from such a file runs the bundled program.
 */
public class ZPEBundledAppLoader {

    private static final byte[] MARKER = "ZPEXAPP1".getBytes(StandardCharsets.US_ASCII);
    private static final int TRAILER = 16;

    /**
     * Reads the bundle appended to an executable.
     *
     * @param executable the running executable
     * @return the bundle's zip, or null when the file carries none or cannot be read
     */
    public static byte[] loadBundledPayload(Path executable) {
        try (RandomAccessFile file = new RandomAccessFile(executable.toFile(), "r")) {
            long size = file.length();
            if (size < TRAILER) {
                return null;
            }
            byte[] trailer = new byte[TRAILER];
            file.seek(size - TRAILER);
            file.readFully(trailer);
            if (!Arrays.equals(trailer, 8, TRAILER, MARKER, 0, MARKER.length)) {
                return null;
            }
            long length = 0;
            for (int i = 0; i < 8; i++) {
                length = (length << 8) | (trailer[i] & 0xFF);
            }
            if (length <= 0 || length > size - TRAILER || length > Integer.MAX_VALUE) {
                return null;
            }
            byte[] payload = new byte[(int) length];
            file.seek(size - TRAILER - length);
            file.readFully(payload);
            return payload;
        } catch (IOException exception) {
            return null;
        }
    }

    /**
     * Writes a native application: the installed ZPEX runner (without any bundle of its own) with
     * the program, its manifest and resources appended. Errors are printed.
     *
     * @param code YASS source text, or an already compiled IAST
     * @param name the application's name, kept in the manifest
     * @param output where the executable is written
     * @param wait true to make the application wait for Enter when its program ends
     * @param resources files to bundle by project-relative path, or null
     * @return true when the executable was written
     */
    public static boolean compileNativeBinary(Object code, String name, String output, boolean wait, Map<String, byte[]> resources) {
        try {
            IAST ast = code instanceof IAST tree ? tree : new YASSCompiler().compile((String) code);
            ZPEMap manifest = new ZPEMap();
            manifest.put("name", name);
            manifest.put("wait", String.valueOf(wait));
            manifest.put("version", ZPE.VERSION_NUMBER_MAJOR + "." + ZPE.VERSION_NUMBER_MINOR);
            manifest.put("build", ZPE.getBuildVersion());
            byte[] zip = new ZPEBundledAppPackage(new ZenithJSONParser().jsonEncode(manifest), ast.toBytes(),
                    resources == null ? new TreeMap<>() : new TreeMap<>(resources)).toZipBytes();

            Path runner = Path.of(ZPEHelperFunctions.getBinaryPath());
            byte[] runnerBytes = Files.readAllBytes(runner);
            byte[] ownPayload = loadBundledPayload(runner);
            int runnerLength = runnerBytes.length - (ownPayload == null ? 0 : ownPayload.length + TRAILER);

            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.write(runnerBytes, 0, runnerLength);
            out.write(zip);
            out.writeLong(zip.length);
            out.write(MARKER);
            Path target = Path.of(output).toAbsolutePath();
            Files.write(target, bytes.toByteArray());
            target.toFile().setExecutable(true);
            return true;
        } catch (IOException | CompileException | RuntimeException exception) {
            System.err.println("Native compilation failed: " + exception.getMessage());
            return false;
        }
    }
}
