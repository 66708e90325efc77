package net.tellalix.sdklite;

/**
 * Intentionally empty.
 */
public final class Placeholder {
}
