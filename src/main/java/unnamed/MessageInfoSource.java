/*
 * Gives a class's MessageInfo and tells whether a class is supported.
 */
package unnamed;

public interface MessageInfoSource {
    MessageInfo messageInfoFor(Class cls);

    boolean isSupported(Class cls);
}
