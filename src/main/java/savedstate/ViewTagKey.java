/*
 * Holds the fixed int that ViewTreeOwnerKt uses as a view tag key.
 */
package savedstate;

public final class ViewTagKey {
	public static final int viewTagKey = 2131296755;
}
