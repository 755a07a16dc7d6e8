/*
 * Finds the app's display label: getLabelId yields a resource id or -1, and getLabel turns that
 * value into text.
 */
package com.mivorio.dev763603.app852071;

import android.content.Context;

/** The app's label, which the share text names when there is no track to name. */
public final class AppLabels {
	private AppLabels() {
	}

	/** The string resource of the app's label, or -1 when the label is not a resource. */
	public static int getLabelId(Context context) {
		int labelRes = context.getApplicationInfo().labelRes;
		// ApplicationInfo.labelRes is 0 when the label has no resource, and that 0 becomes -1.
		return labelRes != 0 ? labelRes : -1;
	}

	/** The label of the given id from {@link #getLabelId}; for -1, the label the system shows. */
	public static String getLabel(Context context, int labelId) {
		if (labelId != -1) {
			return context.getString(labelId);
		}
		return String.valueOf(context.getPackageManager().getApplicationLabel(context.getApplicationInfo()));
	}
}
