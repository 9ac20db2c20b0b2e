/*
 * A callback that resumes with any value through one method.
 */
package unnamed;

public interface Resumable {
    void resume(Object value);
}
