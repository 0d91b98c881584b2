package com.appbrain.d;

import android.content.Context;
import android.graphics.Color;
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
    int level;
    Context context;
    private int d;
    Runnable onLoaded;
    
    public h(Context ctx, String url) {
        this.context = ctx;
        this.d = 0;
        // Levels 0 to 2 show a transparent placeholder.
        this.addLevel(0, 2, new ColorDrawable(Color.TRANSPARENT));
        this.level = 1;
        this.setLevel(1);
        aa.a(null, url, new i(this));
    }

    @Override
    protected final boolean onLevelChange(int level) {
        // keep the drawable on its own level whatever is requested
        if(level != this.level) {
            // This re-enters onLevelChange with this.level, which then matches, so it recurses only once.
            this.setLevel(this.level);
        }

        return super.onLevelChange(this.level);
    }
}
