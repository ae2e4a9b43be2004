package solnotra.parsers.css;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;
import solnotra.zpe.core.interfaces.ZPEType;
import solnotra.zpe.core.types.ZPEMap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

/**
 * Decoding and encoding CSS documents through the parser's public calls.
 */
class ZenithCSSParserTest {

    @Test
    void decodesAndEncodesADocument() throws Exception {
        String css = "/* site */\nh1, p.note { margin : 0 auto; content: \"a;b}\" }\na:hover{color:#fff;/* x */}\n"
                + "@media screen and (max-width: 600px) {\n  h1 { font-size: 2em; }\n}\n@import url(\"a.css\");";

        ZPEMap map = ZenithCSSParser.decode(css);

        assertEquals("0 auto", ((ZPEMap) map.get("p.note")).get("margin").toString());
        assertEquals("\"a;b}\"", ((ZPEMap) map.get("h1")).get("content").toString());
        assertEquals("#fff", ((ZPEMap) map.get("a:hover")).get("color").toString());
        ZPEMap media = (ZPEMap) map.get("@media screen and (max-width: 600px)");
        assertEquals("2em", ((ZPEMap) media.get("h1")).get("font-size").toString());
        // Encoding keeps every rule.
        ZPEMap again = ZenithCSSParser.decode(ZenithCSSParser.encode(map));
        assertEquals(map.size(), again.size());
        for (ZPEType key : map.keySet()) {
            assertEquals(map.get(key).toString(), again.get(key).toString());
        }
    }

    @Test
    void encodingKeepsTheSourceOrder() throws Exception {
        String css = "@import url(\"a.css\");\n\np {\n  margin-top: 5px;\n  margin: 0;\n}\n\na {\n  color: red;\n}\n";

        assertEquals(css, ZenithCSSParser.encode(ZenithCSSParser.decode(css)));
    }

    @Test
    void atRuleNameEndsAtAParenthesisOrLineBreak() throws Exception {
        ZPEMap map = ZenithCSSParser.decode("@media(min-width: 600px) { a { color: red } }\n@import\nurl(a.css);");

        assertEquals("red", ((ZPEMap) ((ZPEMap) map.get("@media(min-width: 600px)")).get("a")).get("color").toString());
        assertEquals("@media(min-width: 600px) {\n  a {\n    color: red;\n  }\n}\n\n@import\nurl(a.css);\n", ZenithCSSParser.encode(map));
    }

    @Test
    void repeatedFontFaceRulesAreAllKept() throws Exception {
        String css = "@font-face {\n  font-family: A;\n}\n\n@font-face {\n  font-family: B;\n}\n";

        assertEquals("[{font-family=>A}, {font-family=>B}]", ZenithCSSParser.decode(css).get("@font-face").toString());
        assertEquals(css, ZenithCSSParser.encode(ZenithCSSParser.decode(css)));
    }

    @ParameterizedTest
    @ValueSource(strings = {"a { color: red;\n", "a color: red; }", "p { width: calc({ 1px }", "a,,b { x: y }"})
    void malformedCssRaisesItsException(String css) {
        assertThrows(MalformedCSSException.class, () -> ZenithCSSParser.decode(css));
    }
}
