package solnotra.parsers.html;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;
import solnotra.zpe.core.types.ZPEList;
import solnotra.zpe.core.types.ZPEMap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

/**
 * Decoding and encoding HTML documents through the parser's public calls.
 */
class ZenithHTMLParserTest {

    @Test
    void decodesAndEncodesADocument() throws Exception {
        String html = "<!DOCTYPE html>\n<html><head><title>T &amp; U</title>\n"
                + "<script>if (a < b) { x = '</p>'; }</script></head>\n<!-- note -->\n"
                + "<body class=\"main x\" id=b>\n<p>Hello <b>world</b>, it's me!</p><br/><img src='a.png' alt=\"\">"
                + "<input disabled></body></html>";

        ZPEList nodes = ZenithHTMLParser.decode(html);

        ZPEMap body = (ZPEMap) ((ZPEList) ((ZPEMap) nodes.get(0)).get("children")).get(1);
        assertEquals("main x", ((ZPEMap) body.get("attributes")).get("class").toString());
        assertEquals("<html><head><title>T &amp; U</title><script>if (a < b) { x = '</p>'; }</script></head>"
                + "<body class=\"main x\" id=\"b\"><p>Hello <b>world</b>, it's me!</p><br><img src=\"a.png\" alt>"
                + "<input disabled></body></html>", ZenithHTMLParser.encode(nodes));
    }

    @Test
    void entityAfterAnUnknownReferenceIsDecoded() throws Exception {
        assertEquals("<p>a &amp; b &amp; c &lt;</p>", ZenithHTMLParser.encode(ZenithHTMLParser.decode("<p>a & b &amp; c &lt;</p>")));
    }

    @ParameterizedTest
    @ValueSource(strings = {"<p><b>x</p>", "<div>x", "</p>", "<p class='x'", "< >"})
    void malformedHtmlRaisesItsException(String html) {
        assertThrows(MalformedHTMLException.class, () -> ZenithHTMLParser.decode(html));
    }
}
