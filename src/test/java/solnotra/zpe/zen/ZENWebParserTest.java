package solnotra.zpe.zen;

import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import solnotra.zpe.core.ZPEChildJvm;
import solnotra.zpe.core.ZPEKit;
import solnotra.zpe.core.exceptions.ZPERuntimeException;
import solnotra.zpe.core.interfaces.ZPEType;
import solnotra.zpe.core.types.ZPEMap;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * YWP pages: the -w ZACs, embedded PHP and validation.
 */
class ZENWebParserTest {

    @TempDir
    Path home;

    @Test
    void webPageZacsRenderCompileAndExecute() throws Exception {
        Files.writeString(home.resolve("part.ywp"), "<i><?ywp print(\"part\") ywp?></i>");
        String page = Files.writeString(home.resolve("page.ywp"), "<h1><ywp>\nRESPONSE.set_header(\"X-A\", \"1\")\n"
                + "print(\"Hi \" & (REQUEST.get(\"who\") ?? \"all\"))\nrender \"part.ywp\"\n</ywp></h1>").toString();
        String expected = "<h1>Hi all\n<i>part\n</i></h1>";
        assertTrue(ZPEChildJvm.run(home, "", "-w", page).contains(expected));
        String compiled = home.resolve("page.yep").toString();
        assertTrue(ZPEChildJvm.run(home, "", "-w", page, "-o", compiled).startsWith("0\n"));
        assertTrue(ZPEChildJvm.run(home, "", "-w", compiled, "--execute").contains(expected));
    }

    @Test
    void phpInAPageRunsThroughPhpWithTheRequestGlobals() throws Exception {
        Assumptions.assumeTrue(new ProcessBuilder("php", "-v").start().waitFor() == 0, "php is not installed");
        System.setProperty("user.home", home.toString());
        ZENWebParser parser = new ZENWebParser(5);
        parser.setWebPageContext(home, home.resolve("p.ywp"));
        Map<String, ZPEType> variables = new HashMap<>();
        ZPEMap get = new ZPEMap();
        get.put("q", "it's");
        variables.put("@@GET", get);
        assertEquals("y:it's-42", parser.parse("<ywp>print(\"y\")</ywp>:<?php echo $_GET['q']; ?>-<?= 6 * 7 ?>", variables)
                .replace("\n", ""));
    }

    @Test
    void validateYwpChecksEveryBlockAndItsTags() throws Exception {
        assertTrue(ZPEKit.validateYWP("<a><ywp>$x = 1</ywp><?ywp print($x) ywp?></a>"));
        assertTrue(ZPEKit.validateYWP("<ywp>\n@router\n@get(\"/a/{id}\")\nfunction a($id)\nreturn @@GET\nend function\n</ywp>"));
        assertThrows(ZPERuntimeException.class, () -> ZPEKit.validateYWP("<ywp>print(1) ywp?>"));
        assertThrows(ZPERuntimeException.class, () -> ZPEKit.validateYWP("</ywp> <ywp>print(1)</ywp>"));
        assertThrows(Exception.class, () -> ZPEKit.validateYWP("<ywp>$x = </ywp>"));
    }
}
