package unnamed;

/**
 * What a generated message class tells of its fields.
 */
public interface MessageInfo {
}
