/*
 * A string-keyed map of typed values that writes itself to a DataOutput and reads itself back from
 * a DataInput. put removes a key when given null, so the map never holds a null value, and get
 * wraps whatever is stored, or null, in a Value. getTypeNull picks the one-byte type code that
 * writeValue writes before each value and readValue switches on. Lists and maps recurse through
 * the same pair of methods, and the Boxed* types write themselves. The LinkedHashMap keeps
 * insertion order, so writeTo emits entries in the order they were first put.
 */
package sk.quabevan.aedict.util.typedmap;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import sk.quabevan.aedict.util.Boxable;
import sk.quabevan.aedict.util.Boxables;
import sk.quabevan.aedict.util.Writable;

/**
 * The typed map itself. Stream format: the entry count (int), then per entry the key (UTF), the
 * value's type code from {@link #getTypeNull(Object)} (byte) and the value.
 */
public class Box extends AbstractTypedMap<Box> implements Writable {
    /**
     * Each code is written to the stream as one byte, so renumbering one makes previously written
     * boxes unreadable. Codes NULL through UUID_ (0 to 8) form the basic range that isBasic
     * checks. UNSUPPORTED is never written, because writeValue throws first.
     */
    static final int NULL = 0, STRING = 1, INTEGER = 2, SHORT = 3, BYTE = 4, FLOAT = 5, BOOLEAN = 6,
            LONG = 7, UUID_ = 8, BYTE_ARRAY = 9, LIST_OF_BOXES = 10, BOX = 11, ENUM_SET = 12, LIST = 13,
            MAP = 14, UNSUPPORTED = -10;

    /**
     * Insertion order decides the order of writeTo, while equals and hashCode ignore order.
     */
    private final Map<String, Object> map = new LinkedHashMap<>();

    @Override
    public Value<Object> get(String key) {
        // Because put never stores null, a null here means the key is absent.
        return new Value<>(key, map.get(key));
    }

    @Override
    protected Box put(String key, Object value) {
        // Removing on null keeps size and contains counting only real values, and it also means a
        // top-level entry is never written with the NULL code.
        if (value == null) {
            map.remove(key);
        } else {
            map.put(key, value);
        }
        return this;
    }

    @Override
    public int size() {
        return map.size();
    }

    @Override
    public boolean contains(String key) {
        return map.containsKey(key);
    }

    /**
     * The type code of a stored value, null included; lists and maps qualify only when all their
     * items are basic values. Returns -10 for an unsupported value.
     */
    public static int getTypeNull(Object value) {
        if (value == null) return NULL;
        if (value instanceof String) return STRING;
        if (value instanceof Integer) return INTEGER;
        if (value instanceof Short) return SHORT;
        if (value instanceof Byte) return BYTE;
        if (value instanceof Float) return FLOAT;
        if (value instanceof Boolean) return BOOLEAN;
        if (value instanceof Long) return LONG;
        if (value instanceof UUID) return UUID_;
        if (value instanceof BoxedByteArray) return BYTE_ARRAY;
        if (value instanceof BoxedListOfBoxes) return LIST_OF_BOXES;
        if (value instanceof BoxedBox) return BOX;
        if (value instanceof BoxedEnumSet) return ENUM_SET;
        // Only one level of nesting is allowed: a list inside a list gets code 13, which is
        // outside the basic range, so the outer list is UNSUPPORTED. For example, ["a", 1] gives
        // LIST, while [["a"]] does not.
        if (value instanceof Collection) {
            for (Object item : (Collection<?>) value) {
                if (!isBasic(item)) return UNSUPPORTED;
            }
            return LIST;
        }
        // A null key or value counts as basic, because NULL is inside the range.
        if (value instanceof Map) {
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                if (!isBasic(entry.getKey()) || !isBasic(entry.getValue())) return UNSUPPORTED;
            }
            return MAP;
        }
        return UNSUPPORTED;
    }

    private static boolean isBasic(Object value) {
        final int type = getTypeNull(value);
        // Boxed types, lists and maps fall outside 0 to 8, so they cannot be items of a LIST or
        // MAP.
        return type >= NULL && type <= UUID_;
    }

    public static <T extends Boxable> T unbox(Class<T> clazz, Box box) {
        return Boxables.read(clazz, box);
    }

    @Override
    public void writeTo(DataOutput out) throws IOException {
        // The count comes first so that readFrom knows how many key-value pairs follow.
        out.writeInt(map.size());
        for (Map.Entry<String, Object> entry : map.entrySet()) {
            out.writeUTF(entry.getKey());
            writeValue(entry.getValue(), out);
        }
    }

    public static Box readFrom(DataInput in) throws IOException {
        final Box box = new Box();
        final int size = in.readInt();
        for (int i = 0; i < size; i++) {
            final String key = in.readUTF();
            box.put(key, readValue(in));
        }
        return box;
    }

    private static void writeValue(Object value, DataOutput out) throws IOException {
        final int type = getTypeNull(value);
        // The check runs before the type byte is written, so no unsupported code ever reaches the
        // stream.
        if (type == UNSUPPORTED) {
            throw new IllegalArgumentException("Parameter value: invalid value " + value + " of " + value.getClass() + ": this value type is not supported");
        }
        out.writeByte(type);
        switch (type) {
            case NULL: break;
            case STRING: out.writeUTF((String) value); break;
            case INTEGER: out.writeInt((Integer) value); break;
            case SHORT: out.writeShort((Short) value); break;
            case BYTE: out.writeByte((Byte) value); break;
            case FLOAT: out.writeFloat((Float) value); break;
            case BOOLEAN: out.writeBoolean((Boolean) value); break;
            case LONG: out.writeLong((Long) value); break;
            // The UUID is written most significant half first. readValue's new UUID(in.readLong(),
            // in.readLong()) reads it back in the same order because Java evaluates arguments left
            // to right.
            case UUID_:
                out.writeLong(((UUID) value).getMostSignificantBits());
                out.writeLong(((UUID) value).getLeastSignificantBits());
                break;
            case LIST:
                out.writeInt(((Collection<?>) value).size());
                for (Object item : (Collection<?>) value) {
                    writeValue(item, out);
                }
                break;
            case MAP:
                out.writeInt(((Map<?, ?>) value).size());
                for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                    writeValue(entry.getKey(), out);
                    writeValue(entry.getValue(), out);
                }
                break;
            // The remaining codes, BYTE_ARRAY, LIST_OF_BOXES, BOX and ENUM_SET, are written by the
            // value's own writeTo, and readValue reads each one with the matching class's
            // readFrom.
            default: ((Writable) value).writeTo(out);
        }
    }

    private static Object readValue(DataInput in) throws IOException {
        // Any byte outside the known codes, including -10, ends in the IOException below.
        final byte type = in.readByte();
        switch (type) {
            case NULL: return null;
            case STRING: return in.readUTF();
            case INTEGER: return in.readInt();
            case SHORT: return in.readShort();
            case BYTE: return in.readByte();
            case FLOAT: return in.readFloat();
            case BOOLEAN: return in.readBoolean();
            case LONG: return in.readLong();
            case UUID_: return new UUID(in.readLong(), in.readLong());
            case BYTE_ARRAY: return BoxedByteArray.readFrom(in);
            case LIST_OF_BOXES: return BoxedListOfBoxes.readFrom(in);
            case BOX: return BoxedBox.readFrom(in);
            case ENUM_SET: return BoxedEnumSet.readFrom(in);
            case LIST: {
                final int size = in.readInt();
                // Any Collection comes back as an ArrayList, so a Set that was written is read
                // back as a List.
                final List<Object> list = new ArrayList<>();
                for (int i = 0; i < size; i++) {
                    list.add(readValue(in));
                }
                return list;
            }
            case MAP: {
                final int size = in.readInt();
                // Maps come back as a HashMap, so their entry order is not kept.
                final Map<Object, Object> map = new HashMap<>();
                for (int i = 0; i < size; i++) {
                    // The key is read before the value because Java evaluates arguments left to
                    // right, which matches the order in writeValue.
                    map.put(readValue(in), readValue(in));
                }
                return map;
            }
            default: throw new IOException("Corrupted box: unknown value type " + type);
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Equality requires exactly the same class, so a subclass instance never equals a plain
        // Box.
        if (o == null || getClass() != o.getClass()) return false;
        return map.equals(((Box) o).map);
    }

    @Override
    public int hashCode() {
        return map.hashCode();
    }

    @Override
    public String toString() {
        return "Box" + map;
    }
}
