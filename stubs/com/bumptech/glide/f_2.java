/*
 * Stand-in for the image library's obfuscated name com.bumptech.glide.f_2 (the builder,
 * GlideBuilder), as used by GlideConfiguration. The image library is not part of this app;
 * only what GlideConfiguration uses exists here.
 */
package com.bumptech.glide;

public class f_2 {

    /** The decode format (decodeFormat). */
    public com.bumptech.glide.load.a_2 g;
}
