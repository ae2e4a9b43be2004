package solnotra.zpe.core.executables;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * The application that a native bundle carries: a zip with the manifest ({@value #MANIFEST},
 * JSON), the program's IAST ({@value #PROGRAM}, in the IAST wire format) and the project's other
 * files under {@value #ASSETS}, keyed by their path relative to the project.
 */
public class ZPEBundledAppPackage {

    /** The zip entry of the manifest. */
    static final String MANIFEST = "manifest.json";
    /** The zip entry of the program. */
    static final String PROGRAM = "program.iast";
    /** The folder of the assets in the zip. */
    static final String ASSETS = "assets/";

    private final String manifestJson;
    private final byte[] astBytes;
    private final Map<String, byte[]> assets;

    ZPEBundledAppPackage(String manifestJson, byte[] astBytes, Map<String, byte[]> assets) {
        this.manifestJson = manifestJson;
        this.astBytes = astBytes;
        this.assets = assets;
    }

    /** The program's IAST, as written by IAST.toBytes. */
    public byte[] getAstBytes() {
        return astBytes;
    }

    /** The manifest: name, wait, version and build of the ZPE that made the bundle. */
    public String getManifestJson() {
        return manifestJson;
    }

    /** The bundled files, by their project-relative path with forward slashes. */
    public Map<String, byte[]> getAssets() {
        return assets;
    }

    /**
     * Reads a package from its zip form.
     *
     * @throws IllegalArgumentException if the zip has no program
     */
    public static ZPEBundledAppPackage fromZipBytes(byte[] zip) {
        String manifest = null;
        byte[] program = null;
        Map<String, byte[]> assets = new TreeMap<>();
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip))) {
            for (ZipEntry entry = in.getNextEntry(); entry != null; entry = in.getNextEntry()) {
                byte[] data = in.readAllBytes();
                if (entry.getName().equals(MANIFEST)) {
                    manifest = new String(data, StandardCharsets.UTF_8);
                } else if (entry.getName().equals(PROGRAM)) {
                    program = data;
                } else if (entry.getName().startsWith(ASSETS) && !entry.isDirectory()) {
                    assets.put(entry.getName().substring(ASSETS.length()), data);
                }
            }
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
        if (program == null) {
            throw new IllegalArgumentException("The bundle holds no program.");
        }
        return new ZPEBundledAppPackage(manifest, program, assets);
    }

    /**
     * Writes the package in its zip form.
     */
    byte[] toZipBytes() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(bytes)) {
            put(out, MANIFEST, manifestJson.getBytes(StandardCharsets.UTF_8));
            put(out, PROGRAM, astBytes);
            for (Map.Entry<String, byte[]> asset : assets.entrySet()) {
                put(out, ASSETS + asset.getKey(), asset.getValue());
            }
        }
        return bytes.toByteArray();
    }

    private static void put(ZipOutputStream out, String name, byte[] data) throws IOException {
        out.putNextEntry(new ZipEntry(name));
        out.write(data);
        out.closeEntry();
    }
}
