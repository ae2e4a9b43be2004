package solnotra.zpe.core;

import solnotra.zpe.core.exceptions.PasswordException;

import javax.crypto.AEADBadTagException;
import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The compiled YASS executable format (.zex).
 *
 * <p>Layout (big-endian, {@link DataOutputStream} encodings): the magic "ZYEX", the format
 * version (int 1), the header in the clear (name, author, compiler version, compiler build,
 * compiler build date as UTF strings, the compile time as a long in epoch milliseconds, the YASS
 * version and year as UTF strings, a boolean then the {@link YASSProgramInfo}), a passcode flag,
 * and the body. Without a passcode the body is an int length and the body bytes. With a
 * passcode it is a 16-byte salt, a 12-byte nonce, an int length and the body encrypted with
 * AES-256/GCM under a key derived from the passcode with PBKDF2-HMAC-SHA256 (65,536 rounds); a
 * wrong passcode fails the GCM check. The body is the program tree (its root included), the
 * {@link YASSCompiledProgram}, then the bundled include files and the project resources, each an
 * int count of (UTF name, int length, bytes). The root's label map is not written; reading
 * rebuilds it from the label nodes of the tree, and the program index from its top level.</p>
 */
public class ZYEXFormat {
    private static final byte[] MAGIC = {'Z', 'Y', 'E', 'X'};
    private static final int VERSION = 1;
    private static final int ROUNDS = 65536;

    private ZYEXFormat() {
    }

    /**
     * True when the file starts with the Java serialisation magic of the executables of old
     * versions, which are no longer supported.
     */
    public static boolean hasLegacyJavaMagic(File file) {
        byte[] start = start(file);
        return start[0] == (byte) 0xAC && start[1] == (byte) 0xED && start[2] == 0x00 && start[3] == 0x05;
    }

    /**
     * True when the file starts with the ZYEX magic.
     */
    public static boolean hasMagic(File file) {
        byte[] start = start(file);
        return start[0] == MAGIC[0] && start[1] == MAGIC[1] && start[2] == MAGIC[2] && start[3] == MAGIC[3];
    }

    private static byte[] start(File file) {
        byte[] start = new byte[4];
        try (InputStream in = new FileInputStream(file)) {
            in.readNBytes(start, 0, 4);
        } catch (IOException e) {
            return start;
        }
        return start;
    }

    /**
     * Reads a compiled file. A passcode-protected file gives its header only (the program body,
     * tree, bundled files and resources stay empty); read it with its passcode to get the rest.
     */
    public static YASSCompiler.YASSCompiledExecutable read(File file, ZPERuntimeEnvironment runtime) throws IOException {
        try {
            return read(file, runtime, null);
        } catch (PasswordException e) {
            throw new IOException("The compiled file needs its passcode.");
        }
    }

    /**
     * Reads a compiled file with its passcode (null for an unprotected file, or to read only the
     * header of a protected one).
     *
     * @throws PasswordException when the passcode given for a protected file is wrong
     */
    public static YASSCompiler.YASSCompiledExecutable read(File file, ZPERuntimeEnvironment runtime, String passcode)
            throws IOException, PasswordException {
        try (DataInputStream in = new DataInputStream(new ByteArrayInputStream(Files.readAllBytes(file.toPath())))) {
            byte[] magic = new byte[4];
            in.readFully(magic);
            if (!Arrays.equals(magic, MAGIC)) {
                throw new IOException("Not a ZYEX executable: " + file);
            }
            int version = in.readInt();
            if (version != VERSION) {
                throw new IOException("Unsupported ZYEX format version " + version + ".");
            }
            YASSCompiler.YASSCompiledExecutable executable = new YASSCompiler.YASSCompiledExecutable();
            executable.name = in.readUTF();
            executable.author = in.readUTF();
            executable.compilerVersion = in.readUTF();
            executable.compiler_build = in.readUTF();
            executable.compiler_build_date = in.readUTF();
            executable.compiledTime = in.readLong();
            executable.yass_version = in.readUTF();
            executable.yass_year = in.readUTF();
            if (in.readBoolean()) {
                executable.programInfo = YASSProgramInfo.readFrom(in);
            }
            boolean protectedBody = in.readBoolean();
            byte[] body;
            if (protectedBody) {
                byte[] salt = new byte[16];
                byte[] nonce = new byte[12];
                in.readFully(salt);
                in.readFully(nonce);
                byte[] sealed = bytes(in);
                if (passcode == null) {
                    return executable;
                }
                body = crypt(Cipher.DECRYPT_MODE, passcode, salt, nonce, sealed);
            } else {
                body = bytes(in);
            }
            readBody(new DataInputStream(new ByteArrayInputStream(body)), executable, runtime);
            return executable;
        }
    }

    private static void readBody(DataInputStream in, YASSCompiler.YASSCompiledExecutable executable,
                                 ZPERuntimeEnvironment runtime) throws IOException {
        IAST root = IAST.readFrom(in);
        if (root != null) {
            Map<String, IAST> labels = new LinkedHashMap<>();
            collectLabels(root.next, labels);
            if (!labels.isEmpty()) {
                root.left = new ZPECompilerBytecodeBuilder().programLabels(labels);
            }
            root.compiledProgramIndex = new CompiledProgramIndex();
            root.compiledProgramIndex.indexTopLevel(root.next);
            root.programInfo = executable.programInfo;
        }
        executable.decompiler_ast = root;
        executable.program = YASSCompiledProgram.readFrom(in, runtime);
        readEntries(in, executable.bundledFiles);
        readEntries(in, executable.resources);
    }

    /**
     * The label map of a program is not stored (its nodes are in the tree): it is rebuilt from the
     * -19 nodes at any depth.
     */
    private static void collectLabels(IAST node, Map<String, IAST> labels) {
        for (IAST current = node; current != null; current = current.next) {
            if (current.type == -19) {
                labels.put(current.id, current);
            }
            collectLabels(current.left, labels);
            collectLabels(current.middle, labels);
            if (current.value instanceof IAST value) {
                collectLabels(value, labels);
            }
        }
    }

    /**
     * Writes a compiled executable, its body encrypted when a passcode is given.
     */
    static void write(File file, YASSCompiler.YASSCompiledExecutable executable, String passcode) throws IOException {
        ByteArrayOutputStream bodyBytes = new ByteArrayOutputStream();
        try (DataOutputStream body = new DataOutputStream(bodyBytes)) {
            IAST root = executable.decompiler_ast;
            IAST labels = root.left;
            root.left = null;
            try {
                IAST.writeTo(body, root);
            } finally {
                root.left = labels;
            }
            executable.program.writeTo(body);
            writeEntries(body, executable.bundledFiles);
            writeEntries(body, executable.resources);
        }
        ByteArrayOutputStream fileBytes = new ByteArrayOutputStream();
        try (DataOutputStream out = new DataOutputStream(fileBytes)) {
            out.write(MAGIC);
            out.writeInt(VERSION);
            out.writeUTF(executable.name);
            out.writeUTF(executable.author);
            out.writeUTF(executable.compilerVersion);
            out.writeUTF(executable.compiler_build);
            out.writeUTF(executable.compiler_build_date);
            out.writeLong(executable.compiledTime);
            out.writeUTF(executable.yass_version);
            out.writeUTF(executable.yass_year);
            out.writeBoolean(executable.programInfo != null);
            if (executable.programInfo != null) {
                executable.programInfo.writeTo(out);
            }
            out.writeBoolean(passcode != null);
            byte[] content = bodyBytes.toByteArray();
            if (passcode != null) {
                SecureRandom random = new SecureRandom();
                byte[] salt = new byte[16];
                byte[] nonce = new byte[12];
                random.nextBytes(salt);
                random.nextBytes(nonce);
                out.write(salt);
                out.write(nonce);
                try {
                    content = crypt(Cipher.ENCRYPT_MODE, passcode, salt, nonce, content);
                } catch (PasswordException e) {
                    throw new IOException("The compiled file could not be encrypted.");
                }
            }
            out.writeInt(content.length);
            out.write(content);
        }
        Files.write(file.toPath(), fileBytes.toByteArray());
    }

    private static byte[] crypt(int mode, String passcode, byte[] salt, byte[] nonce, byte[] data)
            throws IOException, PasswordException {
        try {
            SecretKeyFactory factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256");
            byte[] key = factory.generateSecret(new PBEKeySpec(passcode.toCharArray(), salt, ROUNDS, 256)).getEncoded();
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(mode, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, nonce));
            return cipher.doFinal(data);
        } catch (AEADBadTagException e) {
            throw new PasswordException("The passcode for the compiled application is wrong.");
        } catch (GeneralSecurityException e) {
            throw new IOException(e.getMessage(), e);
        }
    }

    private static byte[] bytes(DataInputStream in) throws IOException {
        int length = in.readInt();
        if (length < 0 || length > in.available()) {
            throw new IOException("Invalid ZYEX section length: " + length);
        }
        byte[] bytes = new byte[length];
        in.readFully(bytes);
        return bytes;
    }

    private static void writeEntries(DataOutputStream out, Map<String, byte[]> entries) throws IOException {
        out.writeInt(entries.size());
        for (Map.Entry<String, byte[]> entry : entries.entrySet()) {
            out.writeUTF(entry.getKey());
            out.writeInt(entry.getValue().length);
            out.write(entry.getValue());
        }
    }

    private static void readEntries(DataInputStream in, Map<String, byte[]> entries) throws IOException {
        int count = in.readInt();
        for (int i = 0; i < count; i++) {
            String name = in.readUTF();
            entries.put(name, bytes(in));
        }
    }
}
