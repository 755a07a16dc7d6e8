/*
 * Shared base for the audio screens: its lifecycle callbacks call hooks that a screen overrides,
 * and the defaults keep the toolbar shown with no Up arrow. Up navigation goes through
 * ParentChecker, which returns the first of the screen's parent class names that the package
 * manager knows as an activity; that activity is brought to the front and the screen finishes. The
 * delayed ad hook is posted in onPostCreate and removed in onDestroy, so it does not run after
 * destruction.
 */
package com.mivorio.dev763603.app852071;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * The base of the audio screens. Its onCreate sets the screen's layout through the
 * {@link #setContentView()} hook, titles the window's toolbar (the theme's action bar) and offers
 * Up to the parent screen when {@link #isParentReachable()}. Once the screen's own onCreate has
 * run it hands the toolbar colours to {@link #onToolbarSwatchReady(int, int)}, and a little later
 * calls {@link #onDelayedAdLoad()}.
 */
public abstract class MivorioActivity extends AppCompatActivity {
	/** How long after creation {@link #onDelayedAdLoad()} runs. */
	private static final long AD_LOAD_DELAY_MILLIS = 1000L;

	/**
	 * new Handler() takes the looper of the thread creating the activity, the main thread, so
	 * onDelayedAdLoad runs on the UI thread.
	 */
	private final Handler handler = new Handler();
	private final Runnable delayedAdLoad = new Runnable() {
		@Override
		public void run() {
			onDelayedAdLoad();
		}
	};

	/**
	 * Tells whether a screen's parent can be reached: one of its parent class names
	 * ({@link MivorioActivity#getParentClassNamesArray()}) is an activity of this app.
	 */
	public static class ParentChecker {
		public ParentChecker() {
		}

		/** The style name is not used: every screen asks for "material", the only style here. */
		public boolean isReachable(MivorioActivity activity, String style) {
			return findParent(activity) != null;
		}

		/** The first parent class name declared as an activity in the manifest, or null. */
		String findParent(MivorioActivity activity) {
			String[] names = activity.getParentClassNamesArray();
			if (names == null) {
				return null;
			}
			PackageManager packageManager = activity.getPackageManager();
			for (String name : names) {
				try {
					// getActivityInfo throws NameNotFoundException for a class not declared as an
					// activity in this package, and that is how a name is rejected.
					packageManager.getActivityInfo(new ComponentName(activity, name), 0);
					return name;
				}
				catch (PackageManager.NameNotFoundException e) {
					// not an activity of this app; try the next name
				}
			}
			return null;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView();
		// The action bar comes from the theme and is null under a theme without one, in which case
		// both steps are skipped.
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			if (!isToolbarEnabled()) {
				actionBar.hide();
			}
			else if (isParentReachable()) {
				// isParentReachable() is false by default, so no Up arrow shows unless a screen
				// overrides it.
				actionBar.setDisplayHomeAsUpEnabled(true);
			}
		}
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// The screen's onCreate has inflated its controls by now, so they can take the colours.
		if (isToolbarEnabled()) {
			// Only the primary colour is known here, so the text colour is passed as -1.
			onToolbarSwatchReady(ThemeUtils.getAttrColor(this, R.attr.colorPrimary), -1);
		}
		handler.postDelayed(delayedAdLoad, AD_LOAD_DELAY_MILLIS);
	}

	@Override
	protected void onDestroy() {
		// Removing the pending post keeps onDelayedAdLoad from running after the screen is gone.
		handler.removeCallbacks(delayedAdLoad);
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			// The parent is looked up again on each tap, and only when isParentReachable() allows
			// Up; otherwise the item falls through to the default handling.
			String parent = isParentReachable() ? new ParentChecker().findParent(this) : null;
			if (parent != null) {
				Intent intent = new Intent().setClassName(this, parent);
				// CLEAR_TOP with SINGLE_TOP returns to an existing parent instance and closes the
				// screens above it, instead of stacking a new copy; finish() then drops this
				// screen.
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivity(intent);
				finish();
				return true;
			}
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Ends a screen's options menu, which the screen has already inflated with the inflater it
	 * passes. Unless the screen keeps its icons' own colours, they are tinted with the toolbar's
	 * text colour (the icons are drawn black, the toolbar theme may be dark).
	 */
	public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean keepIconColors) {
		int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		// A toolbar_theme attribute that resolves to 0, meaning it is not set, leaves the icons as
		// they are.
		if (!keepIconColors && toolbarTheme != 0) {
			int color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
			for (int i = 0; i < menu.size(); i++) {
				Drawable icon = menu.getItem(i).getIcon();
				if (icon != null) {
					// mutate() gives this icon its own state, so the tint does not spread to other
					// users of the same drawable resource.
					icon.mutate().setColorFilter(color, PorterDuff.Mode.SRC_IN);
				}
			}
		}
		// This is an overload, not an override, so the framework does not call it; its result is
		// the default answer for the menu.
		return super.onCreateOptionsMenu(menu);
	}

	/** Sets the screen's layout; called by onCreate, before it returns to the screen. */
	protected abstract void setContentView();

	public void setToolbarTitle(int titleRes) {
		setTitle(titleRes);
	}

	/**
	 * Called after onCreate with the toolbar's colour (-1: none) and the colour for text on it
	 * (-1: take it from the toolbar theme).
	 */
	protected void onToolbarSwatchReady(int color, int textColor) {
	}

	/** Called a second after creation, when ads may be loaded. */
	public void onDelayedAdLoad() {
	}

	protected boolean isToolbarEnabled() {
		return true;
	}

	protected boolean isParentReachable() {
		return false;
	}

	/** The class names of the screen's parent, in order of preference. */
	public String[] getParentClassNamesArray() {
		return new String[0];
	}

	/** Whether the screen shows one item in detail; the screens answer, the base needs no more. */
	protected boolean isDetailActivity() {
		return false;
	}

	/**
	 * Whether the screen colours its own window. When not (all screens here), the window keeps
	 * the theme's colours.
	 */
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/** The screen's name for analytics, which this build does not send. */
	protected String getActivityTitleForAnalytics() {
		return String.valueOf(getTitle());
	}

	/** The screen's kind for analytics, which this build does not send. */
	protected String getActivityTypeForAnalytics() {
		return "";
	}
}
