/*
 * Builds a bracketed, comma-separated listing by walking iterator() once, passing each element
 * through a SwitchFunction built with kind 0 over this collection.
 */
package unnamed;

import java.util.AbstractCollection;
import java.util.Iterator;

/**
 * A collection that prints its elements in brackets, itself as "(this Collection)".
 */
public abstract class BaseCollection extends AbstractCollection {
    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder("[");
        SwitchFunction render = new SwitchFunction(0, this);
        Iterator iterator = iterator();
        while (iterator.hasNext()) {
            builder.append(render.invoke(iterator.next()));
            // The separator goes only between elements, so an empty collection gives "[]" and a
            // single element gives no trailing comma.
            if (iterator.hasNext()) {
                builder.append(", ");
            }
        }
        return builder.append(']').toString();
    }
}
