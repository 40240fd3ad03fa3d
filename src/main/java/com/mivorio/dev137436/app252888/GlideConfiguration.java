package com.mivorio.dev137436.app252888;

import com.bumptech.glide.f_2;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements com.bumptech.glide.d.a_2 {
    @Override
    public final void a(f_2 builder) {
        // Decode bitmaps in full-quality ARGB_8888.
        builder.g = DecodeFormat.PREFER_ARGB_8888;
    }
}
