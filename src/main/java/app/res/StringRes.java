/*
 * One int string identifier, a compile-time constant copied into callers when compiled.
 */
package app.res;

public final class StringRes {
    public static final int string_a = 0x7f110084;
}
