/*
 * One int drawable identifier, a compile-time constant copied into callers when compiled.
 */
package app.res;

public final class DrawableRes {
    public static final int drawable_a = 0x7f0800ae;
}
