/*
 * Both ad methods return at once, doing nothing.
 */
package com.mivorio.dev763603.app852071;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * STAND-IN for the app's ad code, which is not part of this build: it shows no ad. The screens'
 * ad container stays empty.
 */
public final class AdManager {
	private AdManager() {
	}

	/** Would load the content ad into the layout; shows nothing. */
	public static void loadContentAd(Activity activity, LinearLayout layout) {
	}

	/** Would start a new ad session when a screen comes back; does nothing. */
	public static void refresh() {
	}
}
