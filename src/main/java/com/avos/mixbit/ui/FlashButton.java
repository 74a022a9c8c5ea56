/*
 * Button that draws its text in a bold font loaded from the app's assets and turns its background
 * blue while touched. A touch listener set up in init paints blue on ACTION_DOWN. On ACTION_UP or
 * ACTION_CANCEL it clears the background to transparent, then restores whichever color or image
 * the two setters last stored. The setters only change fields, so a new value takes effect at the
 * next release, not at once.
 */
package com.avos.mixbit.ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;

public class FlashButton extends Button {
    /**
     * Unset is Color.TRANSPARENT for the color (release clears to it anyway) and -1 for the image;
     * each setter clears the other field, so at most one of color or image is restored on release.
     */
    private int mUpBgColor = Color.TRANSPARENT;
    private int mUpBgResource = -1;

    public FlashButton(Context context) {
        super(context);
        // Each constructor ends in init, so every instance gets the font and the touch listener
        // however it is created or inflated.
        init();
    }

    public FlashButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public FlashButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public void setUpBackgroundColor(int bgColor) {
        mUpBgColor = bgColor;
        mUpBgResource = -1;
    }

    public void setUpBackgroundImage(int resid) {
        mUpBgColor = Color.TRANSPARENT;
        mUpBgResource = resid;
    }

    private void init() {
        Typeface font = Typeface.createFromAsset(getContext().getAssets(), "fonts/Gotham-Bold.ttf");
        setTypeface(font);

        setOnTouchListener(new OnTouchListener() {  
            @Override  
            public boolean onTouch(View v, MotionEvent event) { 
                switch (event.getAction()) { 
                    case MotionEvent.ACTION_DOWN: {
                        Button b = (Button)v;
                        b.setBackgroundResource(0);
                        b.setBackgroundColor(Color.BLUE);
                        b.invalidate();
                        break;
                    }
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL: {
                        Button b = (Button)v;
                        b.setBackgroundResource(0);
                        b.setBackgroundColor(Color.TRANSPARENT);
                        // A stored color is checked before the image; since each setter resets the
                        // other field, only one of them is set at a time.
                        if (mUpBgColor != Color.TRANSPARENT)
                            b.setBackgroundColor(mUpBgColor);
                        else if (mUpBgResource >= 0)
                            b.setBackgroundResource(mUpBgResource);
                        b.invalidate();
                        break;
                    }
                }
                // Returning false leaves the event unconsumed, so the Button's own touch handling,
                // such as clicks, still runs.
                return false;
           }
        });
    }
}
