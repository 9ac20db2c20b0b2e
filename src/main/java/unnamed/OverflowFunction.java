package unnamed;

import java.util.List;

import kotlin.text.StringsKt;

/**
 * Kotlin's string functions with their default arguments filled in.
 */
public final class OverflowFunction {
    public static List split(CharSequence text, String[] delimiters) {
        return StringsKt.split(text, delimiters, false, 0);
    }

    /**
     * Bit 2 of mask takes the default start index 0; the search never ignores case.
     */
    public static int indexOf(CharSequence text, String part, int from, int mask) {
        return StringsKt.indexOf(text, part, (mask & 2) != 0 ? 0 : from, false);
    }

    public static CharSequence trim(CharSequence text) {
        return StringsKt.trim(text);
    }

    public static String removePrefix(String text, CharSequence prefix) {
        return StringsKt.removePrefix(text, prefix);
    }

    /**
     * The whole text when the delimiter is missing.
     */
    public static String substringAfter(String text, String delimiter) {
        return StringsKt.substringAfter(text, delimiter, text);
    }

    public static boolean startsWith(String text, String prefix) {
        return StringsKt.startsWith(text, prefix, false);
    }
}
