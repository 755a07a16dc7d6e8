/*
 * getAttrResourceId follows a theme attribute to a resource id, for instance a theme to hand to
 * getThemedContext. The colour getters read attributes from whatever context they receive, usually
 * one that getThemedContext wrapped, so the colours come from that theme and not from the screen's
 * own.
 */
package com.mivorio.dev763603.app852071;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.support.v7.view.ContextThemeWrapper;
import android.util.TypedValue;

/** Colours and themes read from the current theme, for the screens' player controls. */
public final class ThemeUtils {
	private ThemeUtils() {
	}

	/** The resource a theme attribute refers to (such as a theme), or 0 when it does not resolve. */
	public static int getAttrResourceId(Context context, int attr) {
		TypedValue value = new TypedValue();
		// With resolveRefs true, references are followed to the final value; false comes back when
		// the theme does not define the attribute at all.
		if (!context.getTheme().resolveAttribute(attr, value, true)) {
			return 0;
		}
		// resourceId is 0 also when the attribute holds a direct value, such as a literal colour,
		// rather than a reference.
		return value.resourceId;
	}

	/** The context seen through the given theme, for reading that theme's colours. */
	public static Context getThemedContext(Context context, int themeRes) {
		return new ContextThemeWrapper(context, themeRes);
	}

	/** The theme's primary text colour. */
	public static int getTextColor(Context themedContext) {
		return getAttrColor(themedContext, android.R.attr.textColorPrimary);
	}

	/**
	 * The primary colour dimmed as the theme dims secondary text: it takes the alpha of the
	 * theme's secondary text colour. Without one, the primary colour is returned.
	 */
	public static int getSecondaryColor(Context themedContext, int primaryColor) {
		TypedArray values = themedContext.obtainStyledAttributes(new int[] { android.R.attr.textColorSecondary });
		try {
			if (!values.hasValue(0)) {
				return primaryColor;
			}
			// The low 24 bits keep the primary colour's RGB and the top byte takes the secondary
			// alpha, so 0xFF202020 with a secondary of 0x8A000000 gives 0x8A202020.
			return (primaryColor & 0x00ffffff) | (Color.alpha(values.getColor(0, primaryColor)) << 24);
		}
		finally {
			// Recycled in finally so the TypedArray goes back even when the early return is taken.
			values.recycle();
		}
	}

	/** The colour of a theme attribute (a colour state list gives its default colour); -1 when unset. */
	public static int getAttrColor(Context context, int attr) {
		TypedArray values = context.obtainStyledAttributes(new int[] { attr });
		try {
			// The -1 default has the same int value as opaque white, 0xFFFFFFFF.
			return values.getColor(0, -1);
		}
		finally {
			values.recycle();
		}
	}
}
