package unnamed;

/**
 * The tint hooks a store is given; this app adds none of its own.
 */
public final class TintHooks {
}
