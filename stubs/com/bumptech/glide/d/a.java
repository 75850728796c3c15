/*
 * Stand-in for the image library's obfuscated name com.bumptech.glide.d.a (the module interface,
 * GlideModule), as used by GlideConfiguration. The image library is not part of this app;
 * only what GlideConfiguration uses exists here.
 */
package com.bumptech.glide.d;

import com.bumptech.glide.f_2;

public interface a {

    /** applyOptions: lets a module change the builder's settings. */
    void a(f_2 builder);
}
