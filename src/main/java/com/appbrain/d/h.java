package com.appbrain.d;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.LevelListDrawable;

import cmn.aa;

/**
 * Shows an empty placeholder until the image at the given url is loaded,
 * then switches to level 10.
 */
public final class h extends LevelListDrawable {
    /**
     * Level the drawable is pinned to: 1 while loading, 10 once the image arrives.
     */
    int b;
    Context a;
    private int d;
    Runnable c;
    
    public h(Context ctx, String url) {
        super();
        this.a = ctx;
        this.d = 0;
        // Levels 0 to 2 show a transparent placeholder.
        this.addLevel(0, 2, new ColorDrawable(0));
        this.b = 1;
        this.setLevel(1);
        aa.a(null, url, new i(this));
    }

    @Override
    protected final boolean onLevelChange(int level) {
        // keep the drawable on its own level whatever is requested
        if(level != this.b) {
            // This re-enters onLevelChange with b, which then matches, so it recurses only once.
            this.setLevel(this.b);
        }

        return super.onLevelChange(this.b);
    }
}
