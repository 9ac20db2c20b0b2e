package unnamed;

import java.util.Collection;

public final class IterableUtils {
    /**
     * The size of a collection, or 10 for any other iterable, as a starting capacity.
     */
    public static int collectionSizeOrDefault(Iterable iterable) {
        return iterable instanceof Collection ? ((Collection) iterable).size() : 10;
    }
}
