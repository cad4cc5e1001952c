/*
 * Forwards get, put, contains and size to a wrapped map, so every typed putter inherited from
 * AbstractTypedMap writes through to the delegate, while chained calls return this wrapper.
 */
package sk.quabevan.aedict.util.typedmap;

public class DelegatingTypedMap extends AbstractTypedMap<DelegatingTypedMap> {
    public final AbstractTypedMap<?> delegate;

    public DelegatingTypedMap(AbstractTypedMap<?> delegate) {
        this.delegate = delegate;
    }

    @Override
    public Value<Object> get(String key) {
        return delegate.get(key);
    }

    @Override
    protected DelegatingTypedMap put(String key, Object value) {
        delegate.put(key, value);
        return this;
    }

    @Override
    public boolean contains(String key) {
        return delegate.contains(key);
    }

    @Override
    public int size() {
        return delegate.size();
    }
}
