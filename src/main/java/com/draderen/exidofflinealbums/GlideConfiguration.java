package com.draderen.exidofflinealbums;

import com.bumptech.glide.d.a;
import com.bumptech.glide.f_2;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements a {

    @Override
    public final void a(f_2 b) {
        // PREFER_ARGB_8888 asks decoders for 32-bit pixels with alpha.
        b.g = DecodeFormat.PREFER_ARGB_8888;
    }
}
