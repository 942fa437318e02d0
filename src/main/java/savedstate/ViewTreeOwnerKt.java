/*
 * Stores a SavedStateOwner as a View tag under ViewTagKey.viewTagKey; a null view throws.
 */
package savedstate;

import android.view.View;

import kotlin.jvm.internal.Intrinsics;

public final class ViewTreeOwnerKt {
	public static final void setViewTreeOwner(View view, SavedStateOwner vto) {
		Intrinsics.checkNotNullParameter(view, "<this>");
		view.setTag(ViewTagKey.viewTagKey, vto);
	}
}
