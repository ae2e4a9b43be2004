package solnotra.parsers.csv;

import org.junit.jupiter.api.Test;
import solnotra.zpe.core.types.ZPEList;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * Decoding and encoding CSV documents through the parser's public calls.
 */
class ZenithCSVParserTest {

    @Test
    void decodesAndEncodesADocument() {
        ZenithCSVParser parser = new ZenithCSVParser();

        ZPEList rows = (ZPEList) parser.CSV_String_To_ZPEList("name,city\r\nAda,\"London, UK\"\n\nBob, New York");

        assertEquals("[[name, city], [Ada, London, UK], [Bob, New York]]", rows.toString());
        String nl = System.lineSeparator();
        assertEquals("\"name\",\"city\"" + nl + "\"Ada\",\"London, UK\"" + nl + "\"Bob\",\"New York\"" + nl,
                parser.ZPEList_To_CSV(rows));
    }

    @Test
    void doubledQuotesAndBackslashesInQuotedFields() {
        ZenithCSVParser parser = new ZenithCSVParser();
        ZPEList rows = (ZPEList) parser.CSV_String_To_ZPEList("2,\"Bob \"\"B\"\"\",plain,\"C:\\temp\\new\"");

        assertEquals("[[2, Bob \"B\", plain, C:\\temp\\new]]", rows.toString());
        assertEquals(rows.toString(), parser.CSV_String_To_ZPEList(parser.ZPEList_To_CSV(rows)).toString());
    }

    @Test
    void emptyFieldsAreKeptAndWrittenBack() {
        ZenithCSVParser parser = new ZenithCSVParser();
        ZPEList rows = (ZPEList) parser.CSV_String_To_ZPEList("e1,,e3,\n,");

        assertEquals("[[e1, , e3, ], [, ]]", rows.toString());
        String nl = System.lineSeparator();
        assertEquals("\"e1\",\"\",\"e3\",\"\"" + nl + "\"\",\"\"" + nl, parser.ZPEList_To_CSV(rows));
        assertEquals("\"\",\"\"", parser.ZPEList_To_CSV((ZPEList) rows.get(1)));
    }

    @Test
    void backslashBeforeClosingQuoteIsOrdinary() {
        ZenithCSVParser parser = new ZenithCSVParser();
        ZPEList rows = (ZPEList) parser.CSV_String_To_ZPEList("a,\"C:\\dir\\\",b");

        assertEquals("[[a, C:\\dir\\, b]]", rows.toString());
        assertEquals(rows.toString(), parser.CSV_String_To_ZPEList(parser.ZPEList_To_CSV(rows)).toString());
    }
}
