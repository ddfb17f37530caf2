/*
 * Stand-in for Glide's GlideModule interface (kept under its obfuscated name d.a, as called).
 */
package com.bumptech.glide.d;

import com.bumptech.glide.GlideBuilder;

public interface a {
    /** applyOptions. */
    void a(GlideBuilder builder);
}
