/*
 * Feeds a grid with one cell per clip of a `VideoProject`. Each cell shows a 1-based clip number
 * and a thumbnail taken from the memory cache or downloaded asynchronously. The playing clip's
 * cell is tinted with a color from `Constants.CLIP_COLORS`. `setIsScrolling` and the
 * `handledPositions` set decide whether `getView` loads or hides a thumbnail, and
 * `setPlayingClipIndex` triggers the redraw when the highlight moves.
 */
package com.avos.mixbit.project;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.avos.mixbit.Constants;
import com.avos.mixbit.R;
import com.avos.mixbit.api.domain.VideoClip;
import com.avos.mixbit.api.domain.VideoProject;
import com.avos.mixbit.cache.BitmapCache;
import com.avos.mixbit.utils.DownloadImageTask;
import com.avos.mixbit.utils.Utils;

import java.util.ArrayList;
import java.util.HashSet;

public class ClipGridViewArrayAdapter extends ArrayAdapter<VideoClip> {
	final static public String TAG = ClipGridViewArrayAdapter.class.getSimpleName();
	
    private Context mContext;
    private int mLayoutResourceId;
    private VideoProject videoProject;
    /**
     * A value of -1 matches no position, so no cell is tinted until `setPlayingClipIndex` is
     * called.
     */
    private  int mPlayingPosition;
    private boolean mIsScrolling;
    /**
     * Positions in this set are left alone by `getView`: no thumbnail is loaded for them and they
     * are not hidden, so they keep whatever the cell already shows.
     */
    private HashSet<Integer> handledPositions;
    
    public ClipGridViewArrayAdapter(Context context, int layoutResourceId, VideoProject videoProject) {
        super(context, layoutResourceId, videoProject.getClips());
        this.handledPositions = new HashSet<Integer>();
        this.mPlayingPosition = -1;
        this.mLayoutResourceId = layoutResourceId;
        this.mContext = context;
        this.videoProject = videoProject;
    }
    
    @Override
    public int getCount() {
        // The count is capped by both lists. For example, 5 clips with 4 timestamps give min(5, 3)
        // = 3 cells, and fewer than 2 timestamps gives 0.
        if (videoProject.getClips() != null
                && videoProject.getClips().size() > 0
                && videoProject.getTimestamps() != null
                && videoProject.getTimestamps().size() > 1) {
            return Math.min(videoProject.getClips().size(), videoProject.getTimestamps().size() - 1);
        }
        else {
            return 0;
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View item = convertView;
        ViewHolder holder = null;

        if (item == null) 
        {
            // The cast requires the adapter's `Context` to be an `Activity`; any other `Context`
            // throws `ClassCastException` here.
            LayoutInflater inflater = ((Activity)mContext).getLayoutInflater();
            item = inflater.inflate(mLayoutResourceId, parent, false);
            
            holder = new ViewHolder();
            
            holder.backgroundLayout = (FrameLayout) item.findViewById(R.id.clip_item_layout);
            holder.backgroundImage = (ImageView) item.findViewById(R.id.clip_item_bg_image);
            holder.clipNumberText = (TextView) item.findViewById(R.id.clip_number);
            
            item.setTag(holder);
        } 
        else 
        {
            holder = (ViewHolder) item.getTag();
        }
        // A recycled cell drops the result of the download started for its earlier position.
        if (holder.thumbnailTask != null)
            holder.thumbnailTask.cancel(false);
        
        VideoClip clip = videoProject.getClips().get(position);
        
        holder.clipNumberText.setText(String.format("%d", position + 1));
        // While scrolling, no cache lookup or download is done; the cell shows only its number
        // until a later `getView` call after scrolling stops.
        if (!mIsScrolling && !handledPositions.contains(position)) {
            // The resulting string is used both as the memory-cache key and as the download URL,
            // so a hit and a download refer to the same 150 by 150 image.
            String bodyUrl = Utils.getCachedUrl(
                    clip.getThumbnailUrl(videoProject.getUrlBase()),
                    150,
                    150,
                            clip.getTimeUpdated());
            if (bodyUrl != null) {
                Bitmap thumbnail = BitmapCache.getInstance().getBitmapFromMemCache(bodyUrl);
                if (thumbnail != null) {
                    holder.backgroundImage.setImageBitmap(thumbnail);
                    holder.backgroundImage.setVisibility(View.VISIBLE);
            		holder.clipNumberText.setVisibility(View.VISIBLE);
                } else {
                    // Hidden until the download shows this clip's thumbnail.
                    holder.backgroundImage.setVisibility(View.INVISIBLE);
                    // The task is kept on the holder so that the cancel at the top of `getView`
                    // can reach it when this cell is reused.
                    holder.thumbnailTask = loadClipThumbnailAsync(bodyUrl, holder.backgroundImage, holder.clipNumberText);
                }
            }
            else {
            	// Without a URL, there is no thumbnail to show, so only the number stays visible.
            	holder.backgroundImage.setVisibility(View.INVISIBLE);
            	holder.clipNumberText.setVisibility(View.VISIBLE);
            }
        } else if(!handledPositions.contains(position)) {
        	holder.backgroundImage.setVisibility(View.INVISIBLE);
        	holder.clipNumberText.setVisibility(View.VISIBLE);
        }

        // Set on every call so a recycled cell loses an earlier highlight. The color cycles by
        // position; with 4 colors, position 5 would use index 1.
        holder.backgroundLayout.setBackgroundColor(
                position == mPlayingPosition ? Constants.CLIP_COLORS[position % Constants.CLIP_COLORS.length] : Color.TRANSPARENT
                );
        
        return item;
    }
	
	private  DownloadImageTask loadClipThumbnailAsync(String bodyUrl, ImageView clipBackgroundView,
			TextView clipNumberView) 
	{
        DownloadImageTask task = new DownloadImageTask(clipBackgroundView, clipNumberView);
        // The thread-pool executor lets several thumbnails download at once instead of queuing on
        // `AsyncTask`'s serial default executor.
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, bodyUrl);
        return task;
	}
	
	public void setPlayingClipIndex(int clipIndex) {
		// Skipping an unchanged index avoids a needless redraw of the whole grid.
		if (mPlayingPosition != clipIndex) {
			mPlayingPosition = clipIndex;
			notifyDataSetChanged();
		}
	}

    private static class ViewHolder {
        FrameLayout backgroundLayout;
        ImageView backgroundImage;
        TextView clipNumberText;
        DownloadImageTask thumbnailTask;
    }
    
    /**
     * Clearing the flag does not redraw anything by itself; thumbnails load on each cell's next
     * `getView`.
     */
    public void setIsScrolling(boolean b) {
    	mIsScrolling = b;
    }
    
    /**
     * Keeps only positions in [start, start + count). For example, start 4 with count 3 keeps 4, 5
     * and 6. Removals are collected in a separate list first, because removing from the `HashSet`
     * inside its own for-each loop would throw `ConcurrentModificationException`.
     */
    public void keepHandledPositionsInNewView(int start, int count) {
    	ArrayList<Integer> itemToBeRemoveList = new ArrayList<Integer>();
    	for (Integer position : handledPositions) {
    		if (position >= start && position < (start + count)) {
    			continue;
    		}
    		itemToBeRemoveList.add(position);
    	}
    	for (Integer position : itemToBeRemoveList) {
    		handledPositions.remove(position);
    	}
    }
    
    public void clearHandledPositionsInNewView() {
    	handledPositions.clear();
    }
}
