/*
 * Implements a so that its method a sets field g of the given builder to PREFER_ARGB_8888.
 */
package net.mivorio.dev260045.app472728;

import com.bumptech.glide.d.a;
import com.bumptech.glide.f_2;

public class GlideConfiguration implements a {

  @Override
  public final void a(f_2 builder) {
    builder.g = com.bumptech.glide.load.a_2.PREFER_ARGB_8888;
  }

}
