package solnotra.zpe.core.types;

import solnotra.zpe.core.IAST;
import solnotra.zpe.core.ZPEMemberType;
import solnotra.zpe.core.ZPETypeDescriptor;
import solnotra.zpe.core.exceptions.BreakPointHalt;
import solnotra.zpe.core.exceptions.ExitHalt;
import solnotra.zpe.core.exceptions.ZPERuntimeException;
import solnotra.zpe.core.interfaces.ZPECoreType;
import solnotra.zpe.core.interfaces.ZPEType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.RandomAccess;

/**
 * A list, the value of a YASS list literal such as {@code [1, 2, 3]}. It prints as
 * {@code [1, 2, 3]}, is copied on assignment (the copy holds copies of the core values it
 * contains) and, once typed as {@code list<T>}, accepts only elements of that type.
 */
public class ZPEList extends ZPEMemberType implements List<ZPEType>, RandomAccess {

    /**
     * The type byte.
     */
    public static final byte TYPE = 122;

    /**
     * Names the scripts can call on a list, each mapped to its handler.
     */
    private static final Map<String, ZPEStaticRefMethod> methods = new HashMap<>(8);

    static {
        methods.put("put", ZPEList::add_Command);
        methods.put("append", ZPEList::add_Command);
        methods.put("get", ZPEList::get_Command);
        methods.put("size", ZPEList::size_Command);
        methods.put("length", ZPEList::size_Command);
        methods.put("clear", ZPEList::clear_Command);
        methods.put("to_string", ZPEMap::toString_Command);
    }

    private final ArrayList<ZPEType> values;
    private ZPETypeDescriptor elementTypeDescriptor;

    /**
     * Creates an empty list.
     */
    public ZPEList() {
        values = new ArrayList<>();
    }

    /**
     * Creates a list of strings.
     */
    public ZPEList(ArrayList<String> strings) {
        this();
        addAll(strings);
    }

    @Override
    public byte getTypeCode() {
        return TYPE;
    }

    /**
     * Makes every later write check its element against the descriptor, as {@code list<T>} does.
     */
    public void setElementTypeDescriptor(ZPETypeDescriptor descriptor) {
        elementTypeDescriptor = descriptor;
    }

    public ZPETypeDescriptor getElementTypeDescriptor() {
        return elementTypeDescriptor;
    }

    private ZPEType validate(ZPEType value) {
        if (elementTypeDescriptor != null) {
            elementTypeDescriptor.bind(value);
        }
        return value;
    }

    /**
     * Turns an index into a position in a sequence of the given length. A negative index counts
     * from the end, so -1 is the last element.
     *
     * @throws ZPERuntimeException when the index is outside the sequence
     */
    static int position(ZPENumber index, int length) {
        int position = index.intValue();
        if (position < 0) {
            position += length;
        }
        if (position < 0 || position >= length) {
            throw new ZPERuntimeException("Index " + index + " is out of bounds for length " + length + ".");
        }
        return position;
    }

    /**
     * The element at the index; a negative index counts from the end.
     *
     * @throws ZPERuntimeException when the index is outside the list
     */
    public ZPEType get(ZPENumber index) {
        return values.get(position(index, values.size()));
    }

    /**
     * Removes the element at the index; a negative index counts from the end.
     *
     * @throws ZPERuntimeException when the index is outside the list
     */
    public void removeAt(ZPENumber index) {
        values.remove(position(index, values.size()));
    }

    /**
     * Adds the text as a string element.
     */
    public boolean add(String value) {
        return add(new ZPEString(value));
    }

    /**
     * Adds each text as a string element.
     */
    public boolean addAll(Iterable<String> strings) {
        boolean changed = false;
        for (String s : strings) {
            changed |= add(s);
        }
        return changed;
    }

    /**
     * A new list holding a copy of each core value of this one (other values, such as objects,
     * are shared), with the same element type.
     */
    @Override
    public ZPEType copyOfMe() {
        ZPEList copy = new ZPEList();
        copyInto(copy);
        return copy;
    }

    /**
     * Adds copies of this list's elements to the target and gives it this list's element type.
     */
    protected final void copyInto(ZPEList target) {
        target.values.ensureCapacity(values.size());
        for (ZPEType value : values) {
            target.values.add(value instanceof ZPECoreType ? ((ZPECoreType) value).copyOfMe() : value);
        }
        target.elementTypeDescriptor = elementTypeDescriptor;
    }

    @Override
    protected ZPEMemberType runNative(IAST node, ZPEType[] arguments) throws ExitHalt, BreakPointHalt {
        return runFromTable(methods, node, arguments);
    }

    /**
     * Prints as {@code [1, 2, 3]}, each element by its own text; an empty list prints {@code []}.
     */
    @Override
    public String toString() {
        return values.toString();
    }

    /**
     * Equal to any list with equal elements in the same order.
     */
    @Override
    public boolean equals(Object o) {
        return o instanceof ZPEList && values.equals(((ZPEList) o).values);
    }

    @Override
    public int hashCode() {
        return values.hashCode();
    }

    @Override
    public int size() {
        return values.size();
    }

    @Override
    public boolean isEmpty() {
        return values.isEmpty();
    }

    @Override
    public boolean contains(Object o) {
        return values.contains(o);
    }

    @Override
    public Iterator<ZPEType> iterator() {
        return values.iterator();
    }

    @Override
    public Object[] toArray() {
        return values.toArray();
    }

    @Override
    public <T> T[] toArray(T[] a) {
        return values.toArray(a);
    }

    @Override
    public boolean add(ZPEType value) {
        return values.add(validate(value));
    }

    @Override
    public boolean remove(Object o) {
        return values.remove(o);
    }

    @Override
    public boolean containsAll(Collection<?> c) {
        return values.containsAll(c);
    }

    @Override
    public boolean addAll(Collection<? extends ZPEType> c) {
        return addAll(values.size(), c);
    }

    @Override
    public boolean addAll(int index, Collection<? extends ZPEType> c) {
        for (ZPEType value : c) {
            validate(value);
        }
        return values.addAll(index, c);
    }

    @Override
    public boolean removeAll(Collection<?> c) {
        return values.removeAll(c);
    }

    @Override
    public boolean retainAll(Collection<?> c) {
        return values.retainAll(c);
    }

    @Override
    public void clear() {
        values.clear();
    }

    @Override
    public ZPEType get(int index) {
        return values.get(index);
    }

    @Override
    public ZPEType set(int index, ZPEType value) {
        return values.set(index, validate(value));
    }

    @Override
    public void add(int index, ZPEType value) {
        values.add(index, validate(value));
    }

    @Override
    public ZPEType remove(int index) {
        return values.remove(index);
    }

    @Override
    public int indexOf(Object o) {
        return values.indexOf(o);
    }

    @Override
    public int lastIndexOf(Object o) {
        return values.lastIndexOf(o);
    }

    /**
     * A list iterator over the backing list; its writes skip the element type check.
     */
    @Override
    public ListIterator<ZPEType> listIterator() {
        return values.listIterator();
    }

    /**
     * A list iterator from the index; its writes skip the element type check.
     */
    @Override
    public ListIterator<ZPEType> listIterator(int index) {
        return values.listIterator(index);
    }

    /**
     * A view of part of the backing list; its writes skip the element type check.
     */
    @Override
    public List<ZPEType> subList(int fromIndex, int toIndex) {
        return values.subList(fromIndex, toIndex);
    }

    /*
    The methods scripts call on a list.
     */

    /**
     * put and append: adds the argument at the end and returns the list.
     */
    private static ZPEType add_Command(ZPEMemberType owner, ZPEType[] arguments) {
        ((ZPEList) owner).add(arguments[0]);
        return owner;
    }

    /**
     * get: the element at the index argument.
     */
    private static ZPEType get_Command(ZPEMemberType owner, ZPEType[] arguments) {
        if (!(arguments[0] instanceof ZPENumber)) {
            throw new ZPERuntimeException("A list index must be a number.");
        }
        return ((ZPEList) owner).get((ZPENumber) arguments[0]);
    }

    /**
     * size and length: the number of elements.
     */
    private static ZPEType size_Command(ZPEMemberType owner, ZPEType[] arguments) {
        return new ZPENumber(((ZPEList) owner).size());
    }

    /**
     * clear: removes every element and returns the list.
     */
    private static ZPEType clear_Command(ZPEMemberType owner, ZPEType[] arguments) {
        ((ZPEList) owner).clear();
        return owner;
    }
}
