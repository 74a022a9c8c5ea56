/*
 * Small view helpers: one converts density-independent pixels to whole pixels. The others edit a
 * view's FrameLayout layout params and set them back so the change takes effect.
 */
package com.avos.mixbit.utils;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.FrameLayout;

public class ViewUtils {
    private static final String TAG = ViewUtils.class.getSimpleName();

    public static int convertDipsToPixels(Context context, int dips) {
        Resources r = context.getResources();
        // applyDimension scales by the display density, and rounding gives the nearest pixel; 10
        // dips at density 1.5 give 15.
        float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dips,  r.getDisplayMetrics());
        return Math.round(px);
    }

    public static void setFrameLayoutViewGravity(View v, int g) {
        // Views whose layout params are not FrameLayout.LayoutParams, including a view with none,
        // are left unchanged after a warning.
        if (!(v.getLayoutParams() instanceof FrameLayout.LayoutParams)) {
            Log.w(TAG, "setFrameLayoutGravity. The parent ViewGroup is not FrameLayout.");
            return;
        }
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams)v.getLayoutParams();
        params.gravity = g;
        // Setting the params back makes the view request a new layout; changing the field alone
        // does not.
        v.setLayoutParams(params);
    }

    public static void setFrameLayoutViewMargin(View v, int margin) {
        if (!(v.getLayoutParams() instanceof FrameLayout.LayoutParams)) {
            Log.w(TAG, "setFrameLayoutGravity. The parent ViewGroup is not FrameLayout.");
            return;
        }
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams)v.getLayoutParams();
        // Only the top margin changes; the others keep their values.
        params.topMargin = margin;
        v.setLayoutParams(params);
    }

    public static void setFrameLayoutViewSize(View v, int w, int h) {
        if (!(v.getLayoutParams() instanceof FrameLayout.LayoutParams)) {
            Log.w(TAG, "setFrameLayoutGravity. The parent ViewGroup is not FrameLayout.");
            return;
        }
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams)v.getLayoutParams();
        params.width = w;
        params.height = h;
        v.setLayoutParams(params);
    }
}
