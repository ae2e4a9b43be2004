package solnotra.parsers.json;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;
import solnotra.zpe.core.interfaces.ZPEType;
import solnotra.zpe.core.types.ZPEList;
import solnotra.zpe.core.types.ZPEMap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

/**
 * Decoding and encoding JSON documents through the parser's public calls.
 */
class ZenithJSONParserTest {

    @Test
    void decodesAndEncodesADocument() throws Exception {
        String json = "{\r\n\t\"name\": \"Ada \\\"L\\\" \\u00e9\", // a comment\n\t\"tags\": [\"x\", 1.5, true, null],\n"
                + "\t\"inner\": {\"empty\": []}\n}";

        ZPEMap map = (ZPEMap) ZenithJSONParser.json_decode(json);

        assertEquals("Ada \"L\" \u00e9", map.get("name").toString());
        ZPEList tags = (ZPEList) map.get("tags");
        assertEquals("1.5", tags.get(1).toString());
        assertNull(tags.get(3));
        assertEquals("{\"tags\" : [\"x\",\"1.5\",\"true\",null]}",
                ZenithJSONParser.json_encode(ZenithJSONParser.json_decode("{\"tags\": [\"x\", 1.5, true, null]}")));
        ZPEType list = new ZenithJSONParser().jsonDecode("[1, [2, 3], {\"a\": \"b\"}]", false);
        assertEquals("[\"1\",[\"2\",\"3\"],{\"a\" : \"b\"}]", new ZenithJSONParser().jsonEncode(list));
    }

    @ParameterizedTest
    @ValueSource(strings = {"{\"a\" 1}", "[1, 2", "{\"a\": \"b}", "{a: 1}", "[1, 01]", "{\"a\": 1,}"})
    void malformedJsonRaisesItsException(String json) {
        assertThrows(MalformedJSONException.class, () -> ZenithJSONParser.json_decode(json));
    }
}
