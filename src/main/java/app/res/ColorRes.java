/*
 * Four int color identifiers; as compile-time constants they are inlined into callers.
 */
package app.res;

public final class ColorRes {
    public static final int color_a = 0x7f060064;
    public static final int color_b = 0x7f060065;
    public static final int color_c = 0x7f060066;
    public static final int color_d = 0x7f060067;
}
