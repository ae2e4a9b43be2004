package solnotra.parsers.yaml;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;
import solnotra.zpe.core.types.ZPEList;
import solnotra.zpe.core.types.ZPEMap;
import solnotra.zpe.core.types.ZPEString;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

/**
 * Decoding and encoding YAML documents through the parser's public calls.
 */
class ZenithYAMLParserTest {

    @Test
    void decodesAndEncodesADocument() throws Exception {
        String yaml = "# settings\r\nname: Ada   # trailing comment\r\nlist:\n  - a\n  - 'it''s: here'\n"
                + "map: {x: 1, y: [2, 3]}\ntext: |\n  line1\n  line2\n";

        ZPEMap map = (ZPEMap) ZenithYAMLParser.yamlDecode(yaml);

        assertEquals("Ada", map.get("name").toString());
        assertEquals("[a, it's: here]", map.get("list").toString());
        assertEquals("line1\nline2", map.get("text").toString());
        assertEquals("name: Ada\nlist:\n  - a\n  - \"it's: here\"\nmap:\n  x: 1\n  y:\n    - 2\n    - 3\n"
                + "text: |-\n  line1\n  line2\n", ZenithYAMLParser.yamlEncode(map));
    }

    @Test
    void escapesAreReadInOnePass() throws Exception {
        ZPEMap map = (ZPEMap) ZenithYAMLParser.yamlDecode("a: \"tab\\there\\\\nnot-newline\"\n");

        assertEquals("tab\there\\nnot-newline", map.get("a").toString());
    }

    @Test
    void plainTextThatLooksLikeSyntaxSurvivesARoundTrip() throws Exception {
        ZPEMap map = (ZPEMap) ZenithYAMLParser.yamlDecode("url: http://a.example/p#top # note\nid: 12345678901234567890\n");

        assertEquals("http://a.example/p#top", map.get("url").toString());
        assertEquals("12345678901234567890", map.get("id").toString());
        ZPEList items = new ZPEList();
        for (String item : new String[]{"two\nlines", "a:b", "#tag"}) {
            items.add(new ZPEString(item));
        }
        map.put("k:v", items);
        assertEquals(map.toString(), ZenithYAMLParser.yamlDecode(ZenithYAMLParser.yamlEncode(map)).toString());
    }

    @ParameterizedTest
    @ValueSource(strings = {"a: 1\n  b: 2\n", "a: [1, 2\n", "just text\n", "a:\n  - 1\n  b: 2\n"})
    void malformedYamlRaisesItsException(String yaml) {
        assertThrows(MalformedYAMLException.class, () -> ZenithYAMLParser.yamlDecode(yaml));
    }
}
