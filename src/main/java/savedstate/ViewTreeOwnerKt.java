package savedstate;

import android.view.View;

import c7.l_2;

public final class ViewTreeOwnerKt {
	public static final void setViewTreeOwner(View view, SavedStateOwner vto) {
		l_2.e(view, "<this>");
		// Stores the owner under viewTagKey. A null vto replaces any stored owner with null.
		view.setTag(ViewTagKey.viewTagKey, vto);
	}
}
