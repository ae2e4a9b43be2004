package solnotra.zpe.core;

import solnotra.helpers.HelperFunctions;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;

/**
 * The ZPE Performance Enhanced Cache (ZPEC): the compiled IAST tree of each source file that ran,
 * kept in the {@code zpec} folder of the cache directory so a later run of the same file skips the
 * compiler. One entry per source path (named by the SHA-1 of its absolute path) holds a header
 * (magic, version, the absolute source path, the SHA-256 of the source text and of the files it
 * includes, the build) and the serialised tree; an entry whose source text, included files or
 * build differs is a miss and is replaced on the next {@link #add}. Nothing is read or written
 * while USE_ZPEC is off or --disable_file_cache is given. {@link #purge} also removes the HYPR
 * plans that HYPRPlanCache keeps beside it.
 */
public class ZPEPerformanceEnhancedCache {
    private static final int MAGIC = 0x5A504543; // ZPEC
    private static final short VERSION = 1;
    private static final String EXTENSION = ".zpec";
    private static ZPEPerformanceEnhancedCache cache;

    /**
     * Gets the process-wide cache, making it when createPECache has not run (as in ZPE-PM).
     */
    public static synchronized ZPEPerformanceEnhancedCache getCache() {
        createPECache();
        return cache;
    }

    /**
     * The cached tree of the source file, or null on a miss: no entry, a changed source or build,
     * an unreadable entry, or the cache switched off.
     */
    public IAST get(String sourcePath) {
        File source = new File(sourcePath).getAbsoluteFile();
        File entry = entryFor(source);
        if (!enabled() || !source.isFile() || !entry.isFile()) {
            return null;
        }
        try (DataInputStream in = new DataInputStream(new ByteArrayInputStream(Files.readAllBytes(entry.toPath())))) {
            if (!readHeader(in, source.getPath())) {
                return null;
            }
            String fingerprint = in.readUTF();
            if (!String.valueOf(ZPE.getBuildVersion()).equals(in.readUTF())) {
                return null;
            }
            IAST compiled = IAST.readFrom(in);
            return fingerprint(source, compiled).equals(fingerprint) ? compiled : null;
        } catch (IOException | RuntimeException unreadable) {
            return null;
        }
    }

    /**
     * Stores the compiled tree of the source file as it is now. A failure only leaves the entry
     * out (and is logged): the program still runs from the tree it has.
     */
    public void add(String sourcePath, IAST compiled) {
        File source = new File(sourcePath).getAbsoluteFile();
        File entry = entryFor(source);
        if (!enabled() || !source.isFile() || compiled == null) {
            return;
        }
        File temporary = null;
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (DataOutputStream out = new DataOutputStream(bytes)) {
                out.writeInt(MAGIC);
                out.writeShort(VERSION);
                out.writeUTF(source.getPath());
                out.writeUTF(fingerprint(source, compiled));
                out.writeUTF(String.valueOf(ZPE.getBuildVersion()));
                IAST.writeTo(out, compiled);
            }
            File directory = entry.getParentFile();
            directory.mkdirs();
            // Written beside the entry and moved over it, so a reader never sees half an entry.
            temporary = File.createTempFile("zpec-", ".tmp", directory);
            Files.write(temporary.toPath(), bytes.toByteArray());
            Files.move(temporary.toPath(), entry.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException | RuntimeException unwritable) {
            if (temporary != null) {
                temporary.delete();
            }
            ZPE.log("ZPEC could not cache " + sourcePath + ": " + unwritable.getMessage());
        }
    }

    /**
     * The source path of every entry in the cache, sorted.
     */
    public static List<String> listCaches() {
        List<String> sources = new ArrayList<>();
        for (File entry : entries(zpecDirectory())) {
            try (DataInputStream in = new DataInputStream(new ByteArrayInputStream(Files.readAllBytes(entry.toPath())))) {
                if (readHeader(in, null)) {
                    sources.add(in.readUTF());
                }
            } catch (IOException unreadable) {
                sources.add(entry.getName() + " (unreadable)");
            }
        }
        sources.sort(null);
        return sources;
    }

    /**
     * Deletes every ZPEC entry and every HYPR plan in the cache directory.
     */
    public static void purge() {
        for (File directory : new File[]{zpecDirectory(), new File(ZPEInstance.getCacheDirectory(), "hypr")}) {
            for (File entry : entries(directory)) {
                entry.delete();
            }
        }
    }

    /**
     * Makes the process-wide cache, once; ZPEStartup calls it when USE_ZPEC is on.
     */
    public static synchronized void createPECache() {
        if (cache == null) {
            cache = new ZPEPerformanceEnhancedCache();
        }
    }

    private static boolean enabled() {
        return ZPEInstance.USE_ZPEC && !ZPEInstance.DISABLE_FILE_CACHE;
    }

    private static File zpecDirectory() {
        return new File(ZPEInstance.getCacheDirectory(), "zpec");
    }

    private static File entryFor(File source) {
        return new File(zpecDirectory(), HelperFunctions.sha1(source.getPath()) + EXTENSION);
    }

    private static File[] entries(File directory) {
        File[] files = directory.listFiles(File::isFile);
        return files == null ? new File[0] : files;
    }

    /**
     * Reads magic and version, then the source path; true when they fit and, if a path is given,
     * the stored one is that path (the path is left unread when none is given).
     */
    private static boolean readHeader(DataInputStream in, String sourcePath) throws IOException {
        if (in.readInt() != MAGIC || in.readShort() != VERSION) {
            return false;
        }
        return sourcePath == null || sourcePath.equals(in.readUTF());
    }

    /**
     * The SHA-256 of the source text followed by the text of each file the compiled tree includes.
     */
    private static String fingerprint(File source, IAST compiled) throws IOException {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            digest.update(Files.readAllBytes(source.toPath()));
            digestIncludes(digest, compiled);
            return HexFormat.of().formatHex(digest.digest());
        } catch (NoSuchAlgorithmException missing) {
            throw new IOException(missing);
        }
    }

    private static void digestIncludes(MessageDigest digest, IAST node) throws IOException {
        if (node == null) {
            return;
        }
        File included = node.type == YASSByteCodes.INCLUDE ? YASSCompiler.includedFile(node.id) : null;
        if (included != null && included.isFile()) {
            digest.update(Files.readAllBytes(included.toPath()));
        }
        digestIncludes(digest, node.left);
        digestIncludes(digest, node.middle);
        digestIncludes(digest, node.next);
    }
}
