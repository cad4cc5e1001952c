/*
 * Looks up an enum constant by name from a runtime class.
 */
package sk.quabevan.aedict.util;

public class Enums {
    public static Object enumValueOf(Class<?> enumClass, String name) {
        return Enum.valueOf((Class)enumClass, name);
    }
}
