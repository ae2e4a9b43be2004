package solnotra.parsers.jbml;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;
import solnotra.zpe.core.types.ZPEMap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

/**
 * Decoding JBML documents through the parser's public call.
 */
class ZenithJBMLParserTest {

    @Test
    void decodesADocument() throws Exception {
        String jbml = "title = \"My app\"\r\n[ main window ]\nwidth = 800\nratio = -1.5\nname = \"main\"\n"
                + "caption = name + \" window\"\ncolours = [\"red\",\n  \"green\"]\nsize = {\"w\": 1, \"h\": 2}\n";

        ZPEMap map = new ZenithJBMLParser().parseJBMLToMap(jbml);

        assertEquals("My app", map.get("title").toString());
        ZPEMap window = (ZPEMap) map.get("main window");
        assertEquals("800", window.get("width").toString());
        assertEquals("-1.5", window.get("ratio").toString());
        assertEquals("main window", window.get("caption").toString());
        assertEquals("[red, green]", window.get("colours").toString());
        assertEquals("2", ((ZPEMap) window.get("size")).get("h").toString());
    }

    @ParameterizedTest
    @ValueSource(strings = {"a = [1 2]\n", "a 1\n", "a = {\"k\" 1}\n", "a"})
    void malformedJbmlRaisesItsException(String jbml) {
        assertThrows(MalformedJBMLException.class, () -> new ZenithJBMLParser().parseJBMLToMap(jbml));
    }
}
