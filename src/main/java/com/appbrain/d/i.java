/*
 * Image-load callback for h: it casts the result to a Bitmap, adds it for levels 9 to 11, and
 * switches h to level 10 before running onLoaded if one is set.
 */
package com.appbrain.d;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

import cmn.p;

final class i implements p {
    final h drawable;
    
    i(h drawable) {
        this.drawable = drawable;
    }

    @Override
    public final void a(Object result) {
        Bitmap bitmap = (Bitmap)result;
        this.drawable.addLevel(9, 11, new BitmapDrawable(this.drawable.context.getResources(), bitmap));
        // Update level first, or onLevelChange would pull the level back to 1.
        this.drawable.level = 10;
        this.drawable.setLevel(10);
        if(this.drawable.onLoaded != null) {
            this.drawable.onLoaded.run();
        }

    }
}
