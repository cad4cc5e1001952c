/*
 * Static null check that returns its argument or throws NullPointerException; the class cannot be
 * instantiated.
 */
package sk.quabevan.photoframe.util;

import android.support.annotation.NonNull;

public class Check {
    private Check() {
        throw new AssertionError();
    }

    @NonNull
    public static <T> T requireNotNull(@NonNull T obj) {
        //noinspection ConstantConditions
        if (obj == null)
            throw new NullPointerException();
        return obj;
    }
}
