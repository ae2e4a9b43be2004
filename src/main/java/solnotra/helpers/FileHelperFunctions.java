package solnotra.helpers;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;

/**
 * Static helpers for reading and writing files.
 */
public class FileHelperFunctions {

    /**
     * Reads a whole text file as UTF-8.
     *
     * @param file The path of the file
     * @return The contents of the file
     * @throws IOException if the file cannot be read
     */
    public static String readFileAsString(String file) throws IOException {
        return readFileAsString(file, "utf-8");
    }

    /**
     * Reads a whole text file in the given character set.
     *
     * @param file The path of the file
     * @param charset The name of the character set, such as "utf-8"
     * @return The contents of the file
     * @throws IOException if the file cannot be read
     */
    public static String readFileAsString(String file, String charset) throws IOException {
        return Files.readString(Paths.get(file), Charset.forName(charset));
    }

    /**
     * Reads a whole file as bytes.
     *
     * @param file The path of the file
     * @return The bytes of the file
     * @throws UncheckedIOException if the file cannot be read
     */
    public static byte[] readFile(String file) {
        try {
            return Files.readAllBytes(Paths.get(file));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Writes bytes to a file, replacing what it held.
     *
     * @param file The path of the file
     * @param data The bytes to write
     * @throws UncheckedIOException if the file cannot be written
     */
    public static void writeByteFile(String file, byte[] data) {
        try {
            Files.write(Paths.get(file), data);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Writes text to a file as UTF-8.
     *
     * @param file The path of the file
     * @param text The text to write
     * @param append true to add to the end of the file, false to replace it
     * @throws IOException if the file cannot be written
     */
    public static void writeFile(String file, String text, boolean append) throws IOException {
        Path path = Paths.get(file);
        if (append) {
            Files.writeString(path, text, StandardCharsets.UTF_8, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } else {
            Files.writeString(path, text, StandardCharsets.UTF_8);
        }
    }
}
