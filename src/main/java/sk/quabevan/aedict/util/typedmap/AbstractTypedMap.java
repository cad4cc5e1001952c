/*
 * Stores typed values under string keys on top of the abstract primitives get, put, contains and
 * size, which subclasses implement; every typed putter funnels into put and returns T so calls
 * chain. Values with no direct storable form are wrapped first: byte arrays, bit sets and boolean
 * arrays become BoxedByteArray, a Boxable becomes BoxedBox, a collection of Boxables becomes
 * BoxedListOfBoxes, an enum set becomes BoxedEnumSet, a single enum becomes its byte ordinal, and
 * an enum map becomes a map keyed by ordinal bytes. get returns a Value, whose accessors check the
 * stored class and undo these wrappings. Each wrapper implements Writable and has a static
 * readFrom that reads back what writeTo wrote.
 */
package sk.quabevan.aedict.util.typedmap;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.lang.reflect.Array;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Collection;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import sk.quabevan.aedict.util.Boxable;
import sk.quabevan.aedict.util.Boxables;
import sk.quabevan.aedict.util.Check;
import sk.quabevan.aedict.util.Writable;

/**
 * T is the concrete subclass itself, so each putter returns the caller's own type and calls can be
 * chained.
 */
public abstract class AbstractTypedMap<T extends AbstractTypedMap<T>> {
    /**
     * Callers read typed data through the Value accessors, which let a null value pass every class
     * check and treat it as absent.
     */
    public abstract Value<Object> get(String key);

    /**
     * Single write path behind every putter; values arrive already wrapped, and remove passes
     * null.
     */
    protected abstract T put(String key, Object value);
    public abstract int size();

    public T putString(String key, String value) {
        return put(key, value);
    }

    public T putInt(String key, Integer value) {
        return put(key, value);
    }

    /**
     * Removal is routed through put with a null value, so the of(null) paths of the wrappers end
     * up here too.
     */
    public T remove(String key) {
        return put(key, null);
    }

    public abstract boolean contains(String key);

    public T putShort(String key, Short value) {
        return put(key, value);
    }

    public T putFloat(String key, Float value) {
        return put(key, value);
    }

    public T putByte(String key, Byte value) {
        return put(key, value);
    }

    public T putBoolean(String key, Boolean value) {
        return put(key, value);
    }

    public T putBitSet(String key, BitSet value) {
        // Stored exactly like a byte array, so byteArray() and bitSet() read the same entry; a
        // null set ends as put(key, null), the same as remove.
        return putByteArray(key, value == null ? null : value.toByteArray());
    }

    public T putUUID(String key, UUID value) {
        return put(key, value);
    }

    public <E extends Enum<E>> T putEnum(String key, E value) {
        if (value == null) {
            return remove(key);
        }
        // The ordinal is kept in a signed byte, so ordinals above 127 cannot be stored; e.g.
        // ordinal 5 is stored as (byte) 5 and read back by Value.enumValue.
        if (value.ordinal() > Byte.MAX_VALUE) {
            throw new IllegalArgumentException("Parameter value: invalid value " + value + ": has ordinal of " + value.ordinal());
        }
        return putByte(key, (byte) value.ordinal());
    }

    public <E extends Enum<E>> T putEnumSet(String key, EnumSet<E> value) {
        // A null set gives BoxedEnumSet.of(null), which is null, so the key is removed.
        return put(key, BoxedEnumSet.of(value));
    }

    /**
     * Used on read so that a stored ordinal with no matching constant in the enum is skipped or
     * read as absent.
     */
    protected static <E extends Enum<E>> boolean isValidOrdinal(Class<E> clazz, int i) {
        return clazz.getEnumConstants().length > i;
    }

    public T putSupportedObject(String key, Object value) {
        // Rejects what isSupportedValue refuses, then convert wraps the value into the same form
        // the matching typed putter would store.
        if (!isSupportedValue(value)) {
            throw new IllegalArgumentException("Parameter value: invalid value " + value.getClass() + ": this value type is not supported");
        }
        return put(key, convert(value));
    }

    private static Object convert(Object value) {
        if (!isSupportedValue(value)) {
            throw new IllegalArgumentException("Parameter value: invalid value " + value.getClass() + ": this value type is not supported");
        }

        if (value instanceof EnumSet) {
            return BoxedEnumSet.of((EnumSet<?>) value);
        }
        if (value instanceof Boxable) {
            return BoxedBox.of((Boxable) value);
        }
        if (value instanceof byte[]) {
            return BoxedByteArray.of((byte[]) value);
        }
        if (value instanceof BitSet) {
            return BoxedByteArray.of(((BitSet) value).toByteArray());
        }
        // Only the first element decides the list kind: Boxables are boxed, Strings keep the
        // collection itself, and anything else, including an empty collection or a null first
        // element, is rejected.
        if (value instanceof Collection) {
            Object first = ((Collection<?>)value).isEmpty() ? null : ((Collection<?>)value).iterator().next();
            if (first instanceof Boxable) {
                return BoxedListOfBoxes.of((Collection<? extends Boxable>) value);
            }
            if (first instanceof String) {
                return value;
            } else {
                throw new IllegalArgumentException("Parameter value: invalid value " + value + ": must be either a list of strings or a list of boxables");
            }
        }
        // Remaining values passed the Box.getTypeNull check and are stored unchanged.
        return value;
    }

    /**
     * The wrapper-backed types are accepted here directly because convert wraps them; null fails
     * every instanceof test and is judged by Box.getTypeNull as well.
     */
    public static boolean isSupportedValue(Object value) {
        if (value instanceof EnumSet) {
            return true;
        }
        if (value instanceof Boxable) {
            return true;
        }
        if (value instanceof byte[]) {
            return true;
        }
        if (value instanceof BitSet) {
            return true;
        }
        // Types not listed above are left to Box.getTypeNull.
        return Box.getTypeNull(value) != Box.UNSUPPORTED;
    }

    @Deprecated
    public T putListOfStrings(String key, Collection<String> value) {
        return putListOfBasics(key, value);
    }

    /**
     * Stores the collection as given, without the first-element check convert applies; read it
     * back with listOf or setOf.
     */
    public T putListOfBasics(String key, Collection<?> value) {
        return put(key, value);
    }

    public T putMapOfBasics(String key, Map<?, ?> value) {
        // EnumMaps are diverted so their keys are stored as ordinal bytes instead of enum objects.
        if (value instanceof EnumMap) {
            return putEnumMapOfBasics(key, (EnumMap<?, ?>) value);
        }
        return put(key, value);
    }

    public T putBoxable(String key, Boxable value) {
        return put(key, BoxedBox.of(value));
    }

    public T putByteArray(String key, byte[] value) {
        return put(key, BoxedByteArray.of(value));
    }

    public T putBooleanArray(String key, boolean[] value) {
        if (value == null) {
            return remove(key);
        }

        // The length must fit the two-byte header written below, so 65535 elements is the most
        // that can be stored.
        if (value.length > 0xFFFF) {
            throw new IllegalArgumentException("Parameter obj: invalid value " + value.length + ": must be 0xFFFF or less");
        }

        BitSet bits = new BitSet();
        for (int i = 0; i < value.length; i++) {
            if (value[i]) {
                bits.set(i);
            }
        }

        // the first two bytes hold the array length (low byte first), followed by the packed bits
        byte[] arr = bits.toByteArray();
        // E.g. 300 elements give header bytes 44 (300 & 0xFF) and 1 (300 / 0x100);
        // BitSet.toByteArray drops trailing zero bytes, so the payload can be shorter than length
        // / 8 and only the header restores the length; an empty array stores just [0, 0].
        byte[] arr2 = new byte[arr.length + 2];
        arr2[0] = (byte) (value.length & 0xFF);
        arr2[1] = (byte) (value.length / 0x100 & 0xFF);
        System.arraycopy(arr, 0, arr2, 2, arr.length);
        return putByteArray(key, arr2);
    }

    public T putLong(String key, Long value) {
        return put(key, value);
    }

    public T putListOfBoxables(String key, Collection<? extends Boxable> value) {
        return put(key, BoxedListOfBoxes.of(value));
    }

    public <E extends Enum<E>> T putEnumMapOfBasics(String key, EnumMap<E, ?> value) {
        // Each enum key is replaced by its ordinal as a byte, so the stored map holds only basic
        // keys; enumMapOfBasics reverses this.
        Map<Byte, Object> map = new HashMap<>(value.size());
        for (Map.Entry<E, ?> entry : value.entrySet()) {
            int ordinal = entry.getKey().ordinal();
            if (ordinal > Byte.MAX_VALUE) {
                throw new IllegalArgumentException("Parameter basics: invalid value " + value + ": contains enums with ordinal larger than 127");
            }
            map.put((byte)ordinal, entry.getValue());
        }
        return put(key, map);
    }

    /**
     * Wraps a byte array so equality and hashing compare contents rather than array identity;
     * serialized as a four-byte length followed by the bytes.
     */
    protected static class BoxedByteArray implements Writable {
        private final byte[] bytes;

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            BoxedByteArray that = (BoxedByteArray) o;

            return Arrays.equals(bytes, that.bytes);
        }

        @Override
        public int hashCode() {
            return Arrays.hashCode(bytes);
        }

        public BoxedByteArray(byte[] bytes) {
            this.bytes = Check.requireNotNull(bytes);
        }
        @Override
        public void writeTo(DataOutput out) throws IOException {
            out.writeInt(bytes.length);
            out.write(bytes);
        }

        /**
         * Reads the layout writeTo produces: an int length, then exactly that many bytes.
         */
        public static BoxedByteArray readFrom(DataInput in) throws IOException {
            byte[] arr = new byte[in.readInt()];
            in.readFully(arr);
            return new BoxedByteArray(arr);
        }

        /**
         * Null maps to null so a null array passes through to put as a removal.
         */
        public static BoxedByteArray of(byte[] obj) {
            return obj == null ? null : new BoxedByteArray(obj);
        }
    }

    /**
     * Holds a list of Boxables in one of two forms: the original objects when built by of, or the
     * decoded Box list when built by readFrom; the constructor keeps exactly one of the two fields
     * non-null.
     */
    protected static class BoxedListOfBoxes<T extends Boxable> implements Writable {
        private final ArrayList<Box> boxes;
        private final List<T> boxables;

        public static <T extends Boxable> BoxedListOfBoxes<T> of(Collection<T> value) {
            return value == null ? null : new BoxedListOfBoxes<>(null, value);
        }
        /**
         * When only the objects are held, they are boxed afresh on every call and the result is
         * not kept.
         */
        private ArrayList<Box> getBoxes() {
            if (boxes != null) {
                return boxes;
            }
            ArrayList<Box> list = new ArrayList<>(boxables.size());
            for (T boxable : boxables) {
                list.add(boxable.box());
            }
            return list;
        }

        private BoxedListOfBoxes(List<Box> boxes,Collection<T> boxables) {
            if (boxes == null && boxables == null) {
                throw new IllegalArgumentException("Parameter boxes: invalid value: both boxes and boxables is null");
            }
            // Whichever input is kept is copied into a new ArrayList, so later changes to the
            // caller's collection do not reach the stored list.
            this.boxes = boxes == null ? null: new ArrayList<>(boxes);
            this.boxables = boxes == null ? new ArrayList<>(boxables) : null;
        }

        @Override
        public String toString() {
            return getBoxes().toString();
        }

        private int getSize() {
            if (boxes == null) {
                return boxables.size();
            } else {
                return boxes.size();
            }
        }
        @Override
        public void writeTo(DataOutput out) throws IOException {
            // The count goes first so readFrom knows how many boxes follow; held objects are boxed
            // at write time.
            out.writeInt(getSize());
            if (boxes != null) {
                for (Box box : boxes) {
                    box.writeTo(out);
                }
            } else {
                for (T boxable : boxables) {
                    boxable.box().writeTo(out);
                }
            }
        }

        public static <T extends Boxable> BoxedListOfBoxes<T> readFrom(DataInput in) throws IOException {
            final int size = in.readInt();
            List<Box> boxes = new ArrayList<>(size);
            for (int i = 0; i < size; i++) {
                boxes.add(Box.readFrom(in));
            }
            return new BoxedListOfBoxes<T>(boxes, null);
        }

        /**
         * When built from objects, the stored list is returned as is and clazz is not used;
         * otherwise each Box is decoded through Boxables.read into a new list.
         */
        public <V extends Boxable> List<V> unbox(Class<V> clazz) {
            if(boxes == null) {
                return (List<V>) (List) boxables;
            } else {
                List<V> list = new ArrayList<>();
                for (Box box : boxes) {
                    list.add(Boxables.read(clazz, box));
                }
                return list;
            }
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            BoxedListOfBoxes<?> that = (BoxedListOfBoxes<?>) o;

            // Comparison goes through the boxed form, so a list read from a stream can equal one
            // built from the same objects.
            if (!getBoxes().equals(that.getBoxes())) return false;

            return true;
        }

        @Override
        public int hashCode() {
            return getBoxes().hashCode();
        }
    }

    /**
     * Pairs a key with its raw stored value; each typed accessor either returns this after a class
     * check or a new Value holding the unwrapped form.
     */
    public static class Value<T> {
        public final String key;
        public final T value;

        public Value(String key, T value) {
            this.key = key;
            this.value = value;
        }

        @SuppressWarnings("ConstantConditions")
        public T get() {
            checkPresent();
            return value;
        }

        public T orNull() {
            return value;
        }

        /**
         * Throws through fail when the value is null, otherwise returns this so calls can
         * continue.
         */
        public Value<T> checkPresent() {
            if (!isPresent()) {
                throw fail("must be present");
            }
            return this;
        }

        public T or(T alternative) {
            return value != null ? value : alternative;
        }

        public <V> Value<V> cast(Class<V> clazz) {
            // A null value passes for any class; a non-null value of another class makes fail
            // throw an IllegalStateException. The same object is returned, only retyped.
            if (value != null && !clazz.isInstance(value)) {
                throw fail("must be instance of " + clazz.getName());
            }
            @SuppressWarnings("unchecked")
            Value<V> cast = (Value<V>)this;
            clazz.cast(value);
            return cast;
        }

        public <E extends Enum<E>> Value<E> enumValue(Class<E> enumOfClass) {
            if (value == null) {
                return cast(enumOfClass);
            }
            // The stored byte indexes getEnumConstants() directly; an ordinal the enum does not
            // have reads as absent.
            Byte i = byteValue().get();
            return new Value<>(key, isValidOrdinal(enumOfClass, i) ? enumOfClass.getEnumConstants()[i] : null);
        }

        public boolean isPresent() {
            return value != null;
        }

        public IllegalStateException fail(String message) {
            // Throws the exception itself rather than returning it, with a message naming the key,
            // the value and its runtime type.
            throw new IllegalStateException(key + ": invalid value " + value + " of type " + (value == null ? "null" : value.getClass().getName()) + ": " + message);
        }

        public Value<String> string() {
            return cast(String.class);
        }

        public Value<Integer> integer() {
            return cast(Integer.class);
        }

        public Value<Short> shortValue() {
            return cast(Short.class);
        }

        public Value<Byte> byteValue() {
            return cast(Byte.class);
        }

        public Value<Float> floatValue() {
            return cast(Float.class);
        }

        public Value<Boolean> bool() {
            return cast(Boolean.class);
        }

        public Value<Long> longValue() {
            return cast(Long.class);
        }

        public Value<byte[]> byteArray() {
            // Unwraps the BoxedByteArray stored by putByteArray, putBitSet or putBooleanArray.
            BoxedByteArray array = cast(BoxedByteArray.class).orNull();
            return new Value<>(key, array == null ? null : array.bytes);
        }

        public Value<BitSet> bitSet() {
            BoxedByteArray array = cast(BoxedByteArray.class).orNull();
            // BitSet.valueOf reads the bytes in the little-endian order that BitSet.toByteArray
            // wrote in putBitSet.
            return new Value<>(key, array == null ? null : BitSet.valueOf(array.bytes));
        }

        public Value<boolean[]> booleanArray() {
            if (!isPresent()) {
                return cast(boolean[].class);
            }
            byte[] in = byteArray().get();
            // Reverses putBooleanArray: header bytes 44 and 1 give 44 + 1 * 256 = 300 elements;
            // bits beyond the stored payload read as false.
            int size = (in[0] & 0xFF) + (in[1] & 0xFF) * 0x100;
            boolean[] out = new boolean[size];
            // The buffer view starts after the two header bytes, so bit 0 is the first array
            // element.
            BitSet bits = BitSet.valueOf(ByteBuffer.wrap(in, 2, in.length - 2));
            for (int i = 0; i < out.length; i++) {
                out[i] = bits.get(i);
            }
            return new Value<>(key, out);
        }

        public <V extends Boxable> Value<V> boxable(Class<V> clazz) {
            // BoxedBox.unbox returns the original object when the entry was never read from a
            // stream, and decodes the Box otherwise.
            BoxedBox box = cast(BoxedBox.class).orNull();
            return new Value<>(key, box == null ? null  : (V) box.unbox(clazz));
        }

        public <E extends Enum<E>> Value<EnumSet<E>> enumSet(Class<E> clazz) {
            // BoxedEnumSet.toEnumSet rebuilds the set from the stored bitmask.
            BoxedEnumSet set = cast(BoxedEnumSet.class).orNull();
            return new Value<>(key, set == null ? null : set.toEnumSet(clazz));
        }

        public <T extends Boxable> Value<List<T>> boxables(Class<T> clazz) {
            BoxedListOfBoxes<T> obj = cast(BoxedListOfBoxes.class).orNull();
            return new Value<>(key, obj == null ? null : obj.unbox(clazz));
        }

        public <T> Value<List<T>> listOf(Class<T> clazz) {
            // Boxable element types go through boxables(); for other types the stored collection
            // is only cast to List, and its elements are not checked against clazz.
            if (Boxable.class.isAssignableFrom(clazz)) {
                return (Value) this.boxables(clazz.asSubclass(Boxable.class));
            }
            return (Value) cast(List.class);
        }

        @SuppressWarnings({"unchecked", "SuspiciousMethodCalls"})
        public <T> Value<Set<T>> setOf(Class<T> clazz) {
            // Lists of Boxables are stored as BoxedListOfBoxes rather than as a Collection, so
            // they are refused here. A stored Set is returned as is; any other collection is
            // copied into a HashSet, which collapses duplicates.
            if (Boxable.class.isAssignableFrom(clazz)) {
                throw new IllegalArgumentException("Parameter itemClass: invalid value " + clazz + ": only basic types are supported");
            }
            if (value == null || value instanceof Set) {
                return (Value) cast(Set.class);
            }
            return new Value<>(key, new HashSet<>((Collection) value));
        }

        public <T> Value<T[]> arrayOf(Class<T> itemClass) {
            List<T> val = listOf(itemClass).orNull();
            // The list from listOf is copied into an array typed by a zero-length array of
            // itemClass.
            return new Value<>(key, val == null ? null : val.toArray((T[])Array.newInstance(itemClass, 0)));
        }

        public <K, V> Value<Map<K, V>> mapOfBasics() {
            return (Value) cast(Map.class);
        }

        public <K extends Enum<K>, V> Value<EnumMap<K, V>> enumMapOfBasics(Class<K> clazz) {
            // Reverses putEnumMapOfBasics: each Byte key indexes getEnumConstants(), and keys with
            // no matching constant are dropped. E.g. a stored {2: x} read with a three-constant
            // enum maps its third constant to x.
            Map<Byte,V> map = this.<Byte, V>mapOfBasics().orNull();
            EnumMap<K, V> result;
            if (map == null) {
                result = null;
            } else {
                result = new EnumMap<K, V>(clazz);

                for (Map.Entry<Byte, V> entry : map.entrySet()) {
                    Byte i = entry.getKey();
                    if (isValidOrdinal(clazz, i)) {
                        result.put(clazz.getEnumConstants()[i], entry.getValue());
                    }
                }
            }
            return new Value<EnumMap<K, V>>(key, result);
        }

        public Value<UUID> uuid() {
            return cast(UUID.class);
        }

        @Override
        public String toString() {
            return key + "=" + value;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            Value value1 = (Value) o;

            // Only the stored values are compared and the key is ignored, matching hashCode.
            if (value != null ? !value.equals(value1.value) : value1.value != null) return false;

            return true;
        }

        @Override
        public int hashCode() {
            return value != null ? value.hashCode() : 0;
        }
    }

    /**
     * Uses the same two-form scheme as BoxedListOfBoxes for a single Boxable: the object when
     * built by of, or the Box when built by readFrom.
     */
    protected static class BoxedBox<T extends Boxable> implements Writable {
        private final Box box;
        private final T boxable;

        public static <T extends Boxable> BoxedBox<T> of(T value) {
            return value == null ? null : new BoxedBox<T>(null, value);
        }
        private Box getBox() {
            if (box != null) {
                return box;
            }
            return boxable.box();
        }

        private BoxedBox(Box box, T boxable) {
            if (box == null && boxable == null) {
                throw new IllegalArgumentException("Parameter box: invalid value: both box and boxables is null");
            }
            this.box = box;
            // When a Box is given, the object is not kept, so unbox decodes from the Box.
            this.boxable = box != null ? null: boxable;
        }

        @Override
        public String toString() {
            return getBox().toString();
        }

        @Override
        public void writeTo(DataOutput out) throws IOException {
            getBox().writeTo(out);
        }

        public static <T extends Boxable> BoxedBox<T> readFrom(DataInput in) throws IOException {
            return new BoxedBox<T>(Box.readFrom(in), null);
        }

        public <T extends Boxable> T unbox(Class<T> clazz) {
            return box == null ? (T) boxable : Box.unbox(clazz, box);
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            BoxedBox<?> boxedBox = (BoxedBox<?>) o;

            // Comparison goes through getBox, so an entry read from a stream can equal one built
            // from an equal object.
            if (!getBox().equals(boxedBox.getBox())) return false;

            return true;
        }

        @Override
        public int hashCode() {
            return getBox().hashCode();
        }
    }

    /**
     * Packs an enum set into a BigInteger bitmask with bit i set for ordinal i, kept as its
     * two's-complement bytes. E.g. ordinals 0 and 3 give 9, bytes [0x09]; ordinal 7 alone gives
     * 128, bytes [0x00, 0x80], because BigInteger adds a sign byte.
     */
    protected static class BoxedEnumSet implements Writable  {
        private final byte[] packed;

        protected static <E extends Enum<E>> BoxedEnumSet of(EnumSet<E> set) {
            return set == null ? null : new BoxedEnumSet(set);
        }

        private <E extends Enum<E>> BoxedEnumSet(EnumSet<E> set) {
            BigInteger val = BigInteger.ZERO;
            for (E e : set) {
                val = val.setBit(e.ordinal());
            }
            this.packed = val.toByteArray();
            // writeTo stores the length in a single signed byte, which readByte reads back, so at
            // most 127 packed bytes fit.
            if (packed.length > Byte.MAX_VALUE) {
                throw new IllegalArgumentException("Parameter set: invalid value - contains too much enums");
            }
        }

        private BoxedEnumSet(byte[] packed) {
            this.packed = packed;
        }

        public <E extends Enum<E>> EnumSet<E> toEnumSet(Class<E> classOfEnum) {
            BigInteger val = new BigInteger(packed);
            EnumSet<E> set = EnumSet.noneOf(classOfEnum);

            for (int i = 0; i < val.bitLength(); i++) {
                // Bits for ordinals with no constant in the given enum are skipped.
                if (val.testBit(i) && isValidOrdinal(classOfEnum, i)) {
                    set.add(classOfEnum.getEnumConstants()[i]);
                }
            }
            return set;
        }

        @Override
        public void writeTo(DataOutput out) throws IOException {
            out.writeByte(packed.length);
            out.write(packed);
        }

        public static BoxedEnumSet readFrom(DataInput in) throws IOException {
            byte[] arr = new byte[in.readByte()];
            in.readFully(arr);
            return new BoxedEnumSet(arr);
        }

        @Override
        public String toString() {
            // Shows the mask in hexadecimal, e.g. 9 for ordinals 0 and 3.
            return new BigInteger(packed).toString(16);
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            BoxedEnumSet that = (BoxedEnumSet) o;

            if (!Arrays.equals(packed, that.packed)) return false;

            return true;
        }

        @Override
        public int hashCode() {
            return Arrays.hashCode(packed);
        }
    }
}
