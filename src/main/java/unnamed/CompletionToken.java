/*
 * An empty interface: implementers gain no methods through it.
 */
package unnamed;

public interface CompletionToken {
}
