/*
 * Glide module that sets the decode format to PREFER_ARGB_8888, asking Glide for 32-bit ARGB
 * bitmaps, and registers no extra components.
 */
package com.mivorio.dev763603.app852071;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements com.bumptech.glide.module.GlideModule {
	@Override
	public final void applyOptions(Context context, GlideBuilder which) {
		which.setDecodeFormat(DecodeFormat.PREFER_ARGB_8888);
	}

	@Override
	public void registerComponents(Context context, Glide glide) {
	}
}
