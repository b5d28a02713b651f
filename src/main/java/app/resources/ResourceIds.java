/*
 * Holds four fixed integer identifiers as public constants, shared across the app.
 */
package app.resources;

public final class ResourceIds {
    public static final int RES_ID_1 = 2130968885;
    public static final int RES_ID_2 = 2130969093;
    public static final int RES_ID_3 = 2130969621;
    public static final int RES_ID_4 = 2130969622;
}
