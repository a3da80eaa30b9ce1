package com.ralbeno.ost.drakulacantik;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.d.a;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements a {
    @Override
    public final void a(GlideBuilder builder) {
        // ARGB_8888 is four bytes per pixel, so 1000x1000 pixels decode to about 4 MB.
        builder.g = DecodeFormat.PREFER_ARGB_8888;
    }
}
