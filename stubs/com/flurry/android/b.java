/*
 * Stand-in for the Flurry agent listener (kept under its obfuscated name b, as called).
 */
package com.flurry.android;

public interface b {
    /** Called when an analytics session starts. */
    void a();
}
