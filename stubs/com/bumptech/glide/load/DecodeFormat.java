/*
 * Stand-in for Glide's DecodeFormat: the one constant the app uses.
 */
package com.bumptech.glide.load;

public enum DecodeFormat {
    PREFER_ARGB_8888
}
