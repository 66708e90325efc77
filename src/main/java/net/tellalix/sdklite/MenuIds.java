package net.tellalix.sdklite;

/**
 * Contains references to menu ids used by the SDK.
 */
public final class MenuIds {
    public static final int main_menu = 2131558400;
}
