/*
 * A RecyclerView that calls swapAdapter(null, true) after being detached from its window, so it
 * drops its adapter and its existing views; the constructors only pass their arguments to
 * RecyclerView.
 */
package com.mivorio.dev763603.app852071;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class DetachingRecyclerView extends RecyclerView {
	public DetachingRecyclerView(Context context) {
		super(context);
	}

	public DetachingRecyclerView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public DetachingRecyclerView(Context context, AttributeSet attrs,
	                             int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// drop the adapter so its views are released once the list is detached
		swapAdapter(null, true);
	}
}
