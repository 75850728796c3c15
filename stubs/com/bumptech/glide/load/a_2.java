/*
 * Stand-in for the image library's obfuscated name com.bumptech.glide.load.a_2 (the decode
 * format, DecodeFormat), as used by GlideConfiguration. The image library is not part of this
 * app; only what GlideConfiguration uses exists here.
 */
package com.bumptech.glide.load;

public enum a_2 {
    ALWAYS_ARGB_8888,
    PREFER_ARGB_8888,
    PREFER_RGB_565
}
