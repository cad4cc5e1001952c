/*
 * Wraps a delegate map and passes each write, whichever typed putter made it, to a listener once
 * the write is applied.
 */
package sk.quabevan.aedict.util.typedmap;

import java.io.Serializable;

public class ValueChangeObserverTypedMap extends DelegatingTypedMap implements Serializable {
    public final ValueChangedListener listener;

    public ValueChangeObserverTypedMap(AbstractTypedMap<?> delegate, ValueChangedListener listener) {
        super(delegate);
        this.listener = listener;
    }

    @Override
    protected DelegatingTypedMap put(String key, Object value) {
        // A non-null value first clears the key in the delegate and is then stored. The listener
        // gets the new value, or null for a removal, even when it equals the old one.
        if (value != null) {
            super.put(key, null);
        }
        super.put(key, value);
        listener.onValueChanged(key, value);
        return this;
    }

    public interface ValueChangedListener extends Serializable {
        void onValueChanged(String key, Object value);
    }
}
