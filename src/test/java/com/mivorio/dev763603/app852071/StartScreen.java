/*
 * Runs as a test but serves as a tool: it starts one screen through ScreenHost, so its bound
 * service and started services behave as in the tests. It then prints the title, each playlist row
 * and the named controls outside the list, and writes a picture of the window. Rows are printed
 * from view holders that are built and bound here for every adapter position, not only those on
 * screen. The picture is drawn with native graphics.
 */
package com.mivorio.dev763603.app852071;

import static org.junit.Assume.assumeTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command: starts the screen named by -Dscreen (such as Audio421123) from its launcher
 * entry, prints its title, its playlist rows and the player controls, and saves a picture of it
 * as target/SCREEN.png. Without -Dscreen it is skipped.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartScreen {
	@Test
	public void start() throws Exception {
		String screen = System.getProperty("screen");
		// With no name given, assumeTrue marks the test skipped rather than failed.
		assumeTrue(screen != null && screen.length() > 0);
		@SuppressWarnings("unchecked")
		Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(TestSupport.P + screen);
		Activity activity = new ScreenHost().launch(type).get();

		System.out.println("== " + screen + ": " + activity.getTitle());
		View content = activity.findViewById(android.R.id.content);
		// Takes the first RecyclerView found depth-first; the screen must have one.
		RecyclerView list = find(content, RecyclerView.class);
		RecyclerView.Adapter adapter = list.getAdapter();
		// A list with no adapter prints zero rows.
		int rows = (adapter == null) ? 0 : adapter.getItemCount();
		System.out.println("-- playlist (" + rows + " rows; > marks the current track)");
		for (int i = 0; i < rows; i++) {
			RecyclerView.ViewHolder row = adapter.createViewHolder(list, adapter.getItemViewType(i));
			adapter.bindViewHolder(row, i);
			// An activated row is the current track. Rows are numbered from 1.
			System.out.println((row.itemView.isActivated() ? " > " : "   ") + (i + 1) + ". " + texts(row.itemView));
		}
		System.out.println("-- player controls");
		controls(content, list);

		View window = activity.getWindow().getDecorView();
		Bitmap picture = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
		window.draw(new Canvas(picture));
		// The target directory must already exist for the stream to open.
		File file = new File("target", screen + ".png");
		try (OutputStream out = new FileOutputStream(file)) {
			// PNG is lossless, so the quality argument does not change the output.
			picture.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("-- picture: " + file.getPath() + " (" + picture.getWidth() + "x" + picture.getHeight() + ")");
	}

	private static <V extends View> V find(View view, Class<V> type) {
		// Checks the view itself, then its children depth-first, and gives null when nothing
		// matches.
		if (type.isInstance(view)) {
			return type.cast(view);
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				V found = find(((ViewGroup) view).getChildAt(i), type);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	private static String texts(View view) {
		if (view instanceof TextView) {
			// A hidden text gives "", which the join below drops.
			return (view.getVisibility() == View.VISIBLE) ? String.valueOf(((TextView) view).getText()) : "";
		}
		StringBuilder all = new StringBuilder();
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				String text = texts(((ViewGroup) view).getChildAt(i));
				if (text.length() > 0) {
					// Joins non-empty texts with " | ". For example, "Bell" and "0:03" give "Bell
					// | 0:03".
					all.append((all.length() > 0) ? " | " : "").append(text);
				}
			}
		}
		return all.toString();
	}

	/** Each named control outside the list: its id, whether it shows, and its text or position. */
	private static void controls(View view, View list) {
		// The list's subtree is skipped, since its rows were printed above.
		if (view == list) {
			return;
		}
		// Only views with an id and of these three kinds are printed; groups are walked but not
		// printed.
		if (view.getId() != View.NO_ID && (view instanceof TextView || view instanceof ImageView || view instanceof SeekBar)) {
			String state = (view.getVisibility() == View.VISIBLE) ? "shown" : (view.getVisibility() == View.GONE) ? "gone" : "hidden";
			if (!view.isEnabled()) {
				state += ", disabled";
			}
			if (view instanceof SeekBar) {
				state += ", at " + ((SeekBar) view).getProgress() + " of " + ((SeekBar) view).getMax();
			} else if (view instanceof TextView) {
				state += ", \"" + ((TextView) view).getText() + "\"";
			}
			// Printed by the id's resource entry name.
			System.out.println("   " + view.getResources().getResourceEntryName(view.getId()) + ": " + state);
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				controls(((ViewGroup) view).getChildAt(i), list);
			}
		}
	}
}
