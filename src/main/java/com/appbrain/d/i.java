package com.appbrain.d;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

import cmn.p;

final class i implements p {
    final h a;
    
    i(h drawable) {
        super();
        this.a = drawable;
    }

    @Override
    public final void a(Object result) {
        Bitmap bitmap = (Bitmap)result;
        // Range 9 to 11 makes level 10 select the bitmap.
        this.a.addLevel(9, 11, new BitmapDrawable(this.a.a.getResources(), bitmap));
        // Update b first, or onLevelChange would pull the level back to 1.
        this.a.b = 10;
        this.a.setLevel(10);
        // Optional callback run after the switch; null when nobody waits.
        if(this.a.c != null) {
            this.a.c.run();
        }

    }
}
