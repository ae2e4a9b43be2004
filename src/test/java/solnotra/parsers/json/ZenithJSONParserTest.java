package solnotra.parsers.json;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;
import solnotra.zpe.core.ZPEKit;
import solnotra.zpe.core.interfaces.ZPEType;
import solnotra.zpe.core.types.ZPEBoolean;
import solnotra.zpe.core.types.ZPEList;
import solnotra.zpe.core.types.ZPEMap;
import solnotra.zpe.core.types.ZPENumber;
import solnotra.zpe.core.types.ZPEString;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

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
        assertEquals("{\"tags\" : [\"x\",1.5,true,null]}",
                ZenithJSONParser.json_encode(ZenithJSONParser.json_decode("{\"tags\": [\"x\", 1.5, true, null]}")));
        ZPEType list = new ZenithJSONParser().jsonDecode("[1, [2, 3], {\"a\": \"b\"}]", false);
        assertEquals("[1,[2,3],{\"a\" : \"b\"}]", new ZenithJSONParser().jsonEncode(list));
    }

    @Test
    void numbersBooleansEscapesAndObjectsRoundTrip() throws Exception {
        String json = "[1,2.5,true,null,\"q\\\"uote\",\"back\\\\slash\\t\\n\"]";
        ZPEList list = (ZPEList) ZenithJSONParser.json_decode(json);

        assertTrue(list.get(0) instanceof ZPENumber && list.get(2) instanceof ZPEBoolean);
        assertEquals(json, ZenithJSONParser.json_encode(list));
        assertEquals("\"top\\\"level\"", ZenithJSONParser.json_encode("top\"level"));
        assertEquals("{\"a\":1}", ZenithJSONParser.json_encode(ZPEKit.jsonDecode("{\"a\": 1}", true)));
    }

    @Test
    void integerBeyondALongDecodesToANumber() throws Exception {
        ZPEList list = (ZPEList) ZenithJSONParser.json_decode("[12345678901234567890, 9223372036854775807]");

        assertEquals("[1.2345678901234567E19, 9223372036854775807]", list.toString());
    }

    @Test
    void mapKeysAreWrittenAsStrings() throws Exception {
        ZPEMap map = new ZPEMap();
        map.put(new ZPENumber(1), new ZPEString("one"));
        map.put(new ZPENumber(2), new ZPEString("two"));

        assertEquals("{\"1\" : \"one\",\"2\" : \"two\"}", ZenithJSONParser.json_encode(map));
    }

    @ParameterizedTest
    @ValueSource(strings = {"{\"a\" 1}", "[1, 2", "{\"a\": \"b}", "{a: 1}", "[1, 01]", "{\"a\": 1,}"})
    void malformedJsonRaisesItsException(String json) {
        assertThrows(MalformedJSONException.class, () -> ZenithJSONParser.json_decode(json));
    }
}
