package sk.quabevan.aedict.util.typedmap;

/**
 * Reads as the delegate, except that an absent key yields the default value.
 */
public class DefaultValTypedMap extends DelegatingTypedMap {
    public final Object defaultValue;

    public DefaultValTypedMap(AbstractTypedMap<?> delegate, Object defaultValue) {
        super(delegate);
        this.defaultValue = defaultValue;
    }

    @Override
    public Value<Object> get(String key) {
        final Value<Object> value = super.get(key);
        return value.isPresent() ? value : new Value<>(key, defaultValue);
    }
}
