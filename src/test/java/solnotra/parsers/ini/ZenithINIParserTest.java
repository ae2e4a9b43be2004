package solnotra.parsers.ini;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;
import solnotra.zpe.core.types.ZPEMap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

/**
 * Decoding INI documents through the parser's public call.
 */
class ZenithINIParserTest {

    @Test
    void decodesADocument() throws Exception {
        String ini = "; top comment\nroot = 1\n\n[ server ]\r\nhost name = example.org\r\nurl=http://x/?a=b#top\n"
                + "# comment\n[client]\nport = 80";

        ZPEMap map = new ZenithINIParser().parseINIToMap(ini);

        assertEquals("1", map.get("root").toString());
        ZPEMap server = (ZPEMap) map.get("server");
        assertEquals("example.org", server.get("host name").toString());
        assertEquals("http://x/?a=b#top", server.get("url").toString());
        assertEquals("80", ((ZPEMap) map.get("client")).get("port").toString());
    }

    @Test
    void aRepeatedLastGroupIsStoredLikeARepeatedMiddleOne() throws Exception {
        assertEquals("[a=>[z=>3], b=>[y=>2]]", new ZenithINIParser().parseINIToMap("[a]\nx = 1\n[b]\ny = 2\n[a]\nz = 3").toString());
    }

    @ParameterizedTest
    @ValueSource(strings = {"[a]\nkey\nb = 1", "[a]\nkey", "x ] = 1"})
    void malformedIniRaisesItsException(String ini) {
        assertThrows(MalformedINIException.class, () -> new ZenithINIParser().parseINIToMap(ini));
    }
}
