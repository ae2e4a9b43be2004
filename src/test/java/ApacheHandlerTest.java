import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * The Apache front end renders one page of its document root and nothing outside it.
 */
class ApacheHandlerTest {

    @TempDir
    Path home;

    @Test
    void rendersAPageAndRefusesPathsOutsideTheRoot() throws Exception {
        System.setProperty("user.home", home.toString());
        Path root = Files.createDirectories(home.resolve("www"));
        Files.writeString(root.resolve("page.ywp"), "<p><ywp>print(2 * 21)</ywp></p>");
        Files.writeString(home.resolve("secret.ywp"), "<ywp>print(\"secret\")</ywp>");
        assertEquals("<p>42\n</p>", ApacheHandler.handleRequest(root.toString(), "/page.ywp"));
        assertEquals("File not found or loaded correctly.", ApacheHandler.handleRequest(root.toString(), "/../secret.ywp"));
    }
}
