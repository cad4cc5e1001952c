/*
 * Argument checks that throw on null or blank input and otherwise return the argument, so a call
 * can wrap an assignment. Blankness is decided by MiscUtils.isBlank.
 */
package sk.quabevan.aedict.util;

@Deprecated
public class Check {
    private Check() {
        // Throwing here stops instantiation even through reflection.
        throw new AssertionError();
    }

    public static <T> T requireNotNull(T arg, String argName) {
        if (arg == null) throw new NullPointerException("Value " + argName + " is null");
        return arg;
    }

    public static <T> T requireNotNull(T arg) {
        if (arg == null) throw new NullPointerException();
        return arg;
    }

    public static String requireNotBlank(String arg) {
        if (MiscUtils.isBlank(arg)) throw new IllegalArgumentException("blank");
        return arg;
    }

    public static String requireNotBlank(String arg, String argName) {
        if (MiscUtils.isBlank(arg)) throw new IllegalArgumentException(argName + ": blank");
        return arg;
    }

    /**
     * The collection itself must be non-null, and each element is tested, so a null element counts
     * as blank.
     */
    public static void requireNoBlanks(Iterable<? extends String> arg, String argName) {
        requireNotNull(arg, argName);
        for (String s : arg) {
            if (MiscUtils.isBlank(s)) {
                throw new IllegalArgumentException(argName + ": collection "+arg+" contains blanks");
            }
        }
    }
}
