package com.mivorio.dev763603.app852071;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements com.bumptech.glide.d.a {
	@Override
	public final void a(GlideBuilder which) {
		// ARGB_8888 keeps full colour and alpha, at four bytes per pixel.
		which.g = DecodeFormat.PREFER_ARGB_8888;
	}
}
