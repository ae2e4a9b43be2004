package solnotra.zpe.core.types;

import org.junit.jupiter.api.Test;
import solnotra.zpe.core.exceptions.ZPERuntimeException;
import solnotra.zpe.core.interfaces.ZPEType;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The rules of the value types that maps, assignment, comparison and printing rest on.
 */
class ZPEValueTypesTest {

    private static ZPEList list(ZPEType... values) {
        ZPEList list = new ZPEList();
        for (ZPEType value : values) {
            list.add(value);
        }
        return list;
    }

    private static ZPENumber n(int value) {
        return new ZPENumber(value);
    }

    @Test
    void equalValuesFindTheSameMapEntry() {
        ZPEMap map = new ZPEMap();
        map.put(new ZPEString("k"), n(1));
        map.put(list(n(1), new ZPEString("a")), n(2));
        map.put(new ZPEBoolean(true), n(3));

        assertEquals(n(1), map.get("k"));
        assertEquals(n(2), map.get(list(n(1), new ZPEString("a"))));
        assertEquals(n(3), map.get(ZPEBoolean.TRUE()));
        assertEquals(n(1), map.get(new ZPEString('k')));
        assertNotEquals(new ZPEString("1"), n(1));
        assertNotEquals(list(n(1)), list(n(1), n(1)));
    }

    @Test
    void copiesAreIndependentDownToNestedCoreValues() {
        ZPEMap inner = new ZPEMap();
        inner.put("a", 1);
        ZPEList original = list(list(n(1), n(2)), inner);
        ZPEList copy = (ZPEList) original.copyOfMe();

        ((ZPEList) copy.get(0)).set(0, n(9));
        ((ZPEMap) copy.get(1)).put("a", 7);
        copy.add(n(5));

        assertEquals("[[1, 2], [a=>1]]", original.toString());
        assertEquals("[[9, 2], [a=>7], 5]", copy.toString());

        ZPEArray array = new ZPEArray(n(0), 2);
        ZPEArray arrayCopy = (ZPEArray) array.copyOfMe();
        ((ZPENumber) arrayCopy.get(0)).setValue(4);
        assertEquals("[0, 0]", array.toString());
        assertEquals(ZPENumber.TYPE, arrayCopy.getDataType());
        assertEquals((byte) 118, new ZPEArray(list(n(1), new ZPEString("x"))).getDataType());
    }

    @Test
    void stringsOrderAsNumbersOnlyWhenBothAreNumbers() {
        assertTrue(new ZPEString("9").compareNumerically(new ZPEString("10")) < 0);
        assertTrue(new ZPEString("-2.5").compareNumerically(new ZPEString("1e1")) < 0);
        assertTrue(new ZPEString("9a").compareNumerically(new ZPEString("10a")) > 0);
        assertEquals(0, new ZPEString("1.0").compareNumerically(new ZPEString("1")));
        assertTrue(ZPEBoolean.FALSE().compareTo(ZPEBoolean.TRUE()) < 0);
    }

    @Test
    void valuesPrintInTheirYassForm() {
        assertEquals("[1, text, true, [], null]",
                list(n(1), new ZPEString("text"), ZPEBoolean.TRUE(), new ZPEList(), null).toString());
        assertEquals("undefined", Undefined.getInstance().toString());
        assertTrue(UndefinedPath.getInstance() instanceof Undefined);
        ZPETuple tuple = new ZPETuple(new byte[]{ZPENumber.TYPE, 118});
        tuple.setValue(n(3), 0);
        assertEquals("(3, null)", tuple.toString());
    }

    @Test
    void indexesCountFromTheEndAndFailOutsideTheValue() {
        ZPEList values = list(n(1), n(2), n(3));
        assertEquals(n(3), values.get(n(-1)));
        assertThrows(ZPERuntimeException.class, () -> values.get(n(3)));
        assertThrows(ZPERuntimeException.class, () -> values.get(n(-4)));
        values.removeAt(n(-3));
        assertEquals("[2, 3]", values.toString());

        assertEquals('c', new ZPEString("abc").charAt(n(-1)));
        assertThrows(ZPERuntimeException.class, () -> new ZPEString("abc").charAt(n(3)));
        assertThrows(IndexOutOfBoundsException.class, () -> new ZPETuple(new byte[1]).getIndex(n(1)));
    }

    @Test
    void scriptMethodsRunFromTheMethodTables() throws Exception {
        ZPEList values = list(n(1));
        assertSame(values, values.invokeMember("append", new ZPEType[]{n(2)}));
        assertEquals(n(2), values.invokeMember("get", new ZPEType[]{n(-1)}));
        assertEquals(n(2), values.invokeMember("length", new ZPEType[0]));
        assertEquals(new ZPEString("[1, 2]"), values.invokeMember("to_string", new ZPEType[0]));
        assertEquals(new ZPEString("c"), new ZPEString("abc").invokeMember("get", new ZPEType[]{n(2)}));
        assertEquals(n(3), new ZPEString("abc").invokeMember("size", new ZPEType[0]));
        assertEquals("[]", values.invokeMember("clear", new ZPEType[0]).toString());
    }
}
