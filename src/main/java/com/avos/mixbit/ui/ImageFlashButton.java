/*
 * ImageView version of the flashing button, without a custom font: its touch listener turns the
 * background blue on ACTION_DOWN. On ACTION_UP or ACTION_CANCEL it sets the background
 * transparent, then applies the stored color and the stored image resource, each only if set. Both
 * setters store a value, reset the other field and re-run init.
 */
package com.avos.mixbit.ui;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

public class ImageFlashButton extends ImageView {
    /**
     * Unset is Color.TRANSPARENT for the color (release clears to it anyway) and -1 for the image;
     * each setter clears the other, so only one restore applies.
     */
    private int mBgColor = Color.TRANSPARENT;
    private int mBgResource = -1;

    public ImageFlashButton(Context context) {
        super(context);
        init();
    }

    public ImageFlashButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ImageFlashButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public void setUpBackgroundColor(int bgColor) {
        mBgColor = bgColor;
        mBgResource = -1;
        // Re-running init installs a new listener in place of the current one, including any
        // listener other code set on this view.
        init();
    }

    public void setUpBackgroundImage(int resid) {
        mBgColor = Color.TRANSPARENT;
        mBgResource = resid;
        init();
    }

    private void init() {
        setOnTouchListener(new OnTouchListener() {  
            @Override  
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) { 
                    case MotionEvent.ACTION_DOWN: {
                        ImageView b = (ImageView)v;
                        b.setBackgroundResource(0);
                        b.setBackgroundColor(Color.BLUE);
                        b.invalidate();
                        break;
                    }
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL: {
                        ImageView b = (ImageView)v;
                        b.setBackgroundColor(Color.TRANSPARENT);
                        if (mBgColor != Color.TRANSPARENT)
                            b.setBackgroundColor(mBgColor);
                        if (mBgResource >= 0)
                            b.setBackgroundResource(mBgResource);
                        b.invalidate();
                        break;
                    }
                }
                // Returns false so the ImageView's own touch handling still receives the event.
                return false;
           }
        });
    }
}
