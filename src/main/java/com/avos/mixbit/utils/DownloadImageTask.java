/*
 * Loads a bitmap from a URL off the UI thread through AsyncTask and stores it in the shared
 * BitmapCache under that URL. Back on the UI thread it shows the bitmap in the given ImageView and
 * updates optional companion views. The constructors choose which extras apply: a view to show
 * once done, a progress bar to hide, or a background color for the image view. Extras a
 * constructor doesn't take stay null or unset.
 */
package com.avos.mixbit.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.avos.mixbit.cache.BitmapCache;

import java.io.InputStream;
import java.net.URL;

public class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {
    private static final String TAG = DownloadImageTask.class.getSimpleName();
    ImageView imageView;
    View clipDurationViewGroup;
    ProgressBar progressBar;
    boolean hasImageViewBgColor = false;
    int imageViewBgColor = Color.WHITE;

    public DownloadImageTask(ImageView bmImage) {
        this.imageView = bmImage;
        this.progressBar = null;
        this.clipDurationViewGroup = null;
    }

    public DownloadImageTask(ImageView bmImage, View clipDuration) {
        this.imageView = bmImage;
        this.progressBar = null;
        this.clipDurationViewGroup = clipDuration;
    }    

    public DownloadImageTask(ImageView bmImage, View clipDuration, int bmImageBgColor) {
        this.imageView = bmImage;
        this.progressBar = null;
        this.clipDurationViewGroup = clipDuration;
        this.imageViewBgColor = bmImageBgColor;
        hasImageViewBgColor = true;
    }    

    public DownloadImageTask(ImageView bmImage, View clipDuration, ProgressBar progressBar) {
        this.imageView = bmImage;
        this.progressBar = progressBar;
        this.clipDurationViewGroup = clipDuration;
    }    

    @Override
    protected Bitmap doInBackground(String... urls) {
        Bitmap thumbnail = null;
        // Only the first URL is used; a null or empty one skips the download and yields a null
        // bitmap.
        if (urls[0] != null && !urls[0].isEmpty()) {
            String urldisplay = urls[0];
            try {
                InputStream in = new URL(urldisplay).openStream();
                thumbnail = BitmapFactory.decodeStream(in);
                in.close();
                BitmapCache.getInstance().addBitmapToMemoryCache(urls[0], thumbnail);
            } catch (Exception e) {
                if (e.getMessage() != null)
                    Log.e(TAG, e.getMessage());
                e.printStackTrace();
            }
        }
        return thumbnail;
    }

    @Override
    protected void onPostExecute(Bitmap result) {
        // Runs even when the result is null, which clears the image while still making the views
        // visible.
        imageView.setImageBitmap(result);
        imageView.setVisibility(View.VISIBLE);
        if (hasImageViewBgColor)
            imageView.setBackgroundColor(imageViewBgColor);
        if (progressBar != null)
            progressBar.setVisibility(View.GONE);
        if (clipDurationViewGroup != null)
            clipDurationViewGroup.setVisibility(View.VISIBLE);
    }
}
