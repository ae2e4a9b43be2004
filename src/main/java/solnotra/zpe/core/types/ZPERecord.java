package solnotra.zpe.core.types;

import solnotra.zpe.core.ZPEVariable;
import solnotra.zpe.core.exceptions.ZPERuntimeException;
import solnotra.zpe.core.interfaces.ZPEPropertyWrapper;
import solnotra.zpe.core.interfaces.ZPEType;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * An instance of a record: named, typed fields in declaration order. Once locked no field can be
 * added, only changed within its declared type.
 */
public class ZPERecord implements ZPEType {

    /** The type byte of records. */
    public static final byte TYPE = 110;

    private final String name;
    private final Map<String, ZPEVariable> fields = new LinkedHashMap<>();
    private boolean locked;

    /**
     * @param owner the scope the record was created in
     * @param name  the record type name
     */
    public ZPERecord(ZPEPropertyWrapper owner, String name) {
        this.name = name;
    }

    /** The record type name. */
    public String getName() {
        return name;
    }

    /**
     * Adds a field.
     *
     * @throws ZPERuntimeException when the record is locked
     */
    public void addField(String field, ZPEVariable variable) {
        if (locked) {
            throw new ZPERuntimeException("Record '" + name + "' is locked and cannot gain the field '" + field + "'.");
        }
        fields.put(field, variable);
    }

    /** Stops further fields being added. */
    public void lock() {
        locked = true;
    }

    /** The field names in declaration order. */
    public ZPEList getFieldNames() {
        ZPEList names = new ZPEList();
        names.addAll(fields.keySet());
        return names;
    }

    /**
     * Changes a field.
     *
     * @throws ZPERuntimeException when the field does not exist or the value has the wrong type
     */
    public void setField(String field, ZPEType value) {
        ZPEVariable variable = fields.get(field);
        if (variable == null) {
            throw new ZPERuntimeException("Record '" + name + "' has no field '" + field + "'.");
        }
        variable.setValue(value);
    }

    /** The value of a field, or UNDEFINED when there is no such field. */
    public ZPEType getField(String field) {
        ZPEVariable variable = fields.get(field);
        return variable == null ? Undefined.getInstance() : variable.getValue();
    }

    @Override
    public byte getTypeCode() {
        return TYPE;
    }

    @Override
    public String toString() {
        StringBuilder text = new StringBuilder(name).append("{");
        boolean first = true;
        for (Map.Entry<String, ZPEVariable> field : fields.entrySet()) {
            text.append(first ? "" : ", ").append(field.getKey()).append(" => ").append(field.getValue().getValue());
            first = false;
        }
        return text.append("}").toString();
    }
}
