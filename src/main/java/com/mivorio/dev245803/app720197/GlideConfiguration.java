/*
 * Stores DecodeFormat.PREFER_ARGB_8888 in a field of the GlideBuilder passed to it and keeps no
 * state of its own.
 */
package com.mivorio.dev245803.app720197;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.d.a;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements a {

    @Override
    public final void a(GlideBuilder builder) {
        builder.g = DecodeFormat.PREFER_ARGB_8888;
    }
}
