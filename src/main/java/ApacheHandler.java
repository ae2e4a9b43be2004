/*
 * Reads a page under a document root, renders it with a ZENWebParser using an empty variable map,
 * and returns the text. It is driven from main with the root and the path as arguments. A path
 * that leaves the root, or a parse that throws, gives the same not-found text, and any other
 * exception gives a 500 message.
 */
import solnotra.helpers.FileHelperFunctions;
import solnotra.zpe.core.interfaces.ZPEType;
import solnotra.zpe.zen.ZENWebParser;

import java.nio.file.Path;
import java.util.HashMap;

public class ApacheHandler {
    
    public static String handleRequest(String documentRoot, String filepath) {
        try {
            // Plain concatenation with no separator added, so filepath must start with one, e.g.
            // "/srv/www" + "/index.ywp".
            String file = documentRoot + filepath;
            if (!isWithinRoot(documentRoot, file)) {
                return "File not found or loaded correctly.";
            }
            ZENWebParser zenWebParser = new ZENWebParser(5);
            String content = FileHelperFunctions.readFileAsString(file, "utf-8");
            zenWebParser = new ZENWebParser(5);
            zenWebParser.setWebPageContext(Path.of(documentRoot), Path.of(file));
            HashMap<String, ZPEType> variables = new HashMap<>();
            try {
                return zenWebParser.parse(content, variables);
            } catch (Exception ex) {
            }
            return "File not found or loaded correctly.";
        } catch (Exception ex) {
            return "500 Internal Server Error";
        }
    }

    /**
     * Both paths are made absolute and normalised before comparing. For example,
     * "/srv/www/../etc/x" becomes "/srv/etc/x", which fails for root "/srv/www". A null or empty
     * root accepts every path.
     */
    private static boolean isWithinRoot(String documentRoot, String file) {
        if (documentRoot == null || documentRoot.isEmpty()) {
            return true;
        }
        Path root = Path.of(documentRoot).toAbsolutePath().normalize();
        Path target = Path.of(file).toAbsolutePath().normalize();
        return target.startsWith(root);
    }

    public static void main(String[] args) {
        System.out.println(handleRequest(args[0], args[1]));
    }
    
}
