/*
 * Shows image thumbnails in a RecyclerView grid built from a list of ImageItem. Binding takes the
 * bitmap from BitmapCache when it is there. Otherwise it starts a ThumbnailTask that loads the
 * thumbnail through MediaStoreHelper, applies the EXIF orientation below Android 10, then fills
 * the view and the cache. holder.boundId ties each holder to the image it currently shows. The
 * task checks it before loading, after loading and on the main thread, so a result arriving for a
 * holder that was reused for another image is dropped.
 */
package com.pridatix.edit;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.AsyncTask;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.pridatix.phed.R;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.RejectedExecutionException;

public class GridAdapter extends RecyclerView.Adapter<GridAdapter.ThumbnailHolder> {

    /**
     * A shared empty list, so items is never null and getItemCount works before any setItems call.
     */
    static final List<ImageItem> EMPTY_ITEMS = new ArrayList<>(0);

    Context context;
    BitmapCache bitmapCache;
    // replaced through setItems, never null
    List<ImageItem> items = EMPTY_ITEMS;

    GridAdapter(Context context, BitmapCache bitmapCache) {
        this.context = context;
        this.bitmapCache = bitmapCache;
    }


    @Override
    public int getItemCount() { return items.size(); }

    @Override
    public long getItemId(int i) {
        // Uses mediaId as the item id; RecyclerView relies on it only when stable ids are enabled.
        return items.get(i).mediaId;
    }

    @Override
    public void onBindViewHolder(ThumbnailHolder holder, int i) {
        ImageItem item = items.get(i);
        long imgId = item.mediaId;

        // avoid reloading the bitmap unless this view is being reused for a different image
        if (holder.boundId == imgId && holder.thumbView != null) return;
        // boundId is set before any load starts, so tasks still running for the previous image see
        // a mismatch and discard their result.
        holder.boundId = imgId;

        Bitmap bitmap = bitmapCache.getBitmap(holder.boundId);
        if (bitmap != null) {
            // use a bitmap we already have
            holder.thumbView.setImageBitmap(bitmap);
        } else {
            // Clears the previous image so a reused view doesn't show the wrong thumbnail while
            // the new one loads.
            holder.thumbView.setImageBitmap(null);
            // item not in cache: load it async and store result in cache
            try {
                // The thread pool throws RejectedExecutionException when it cannot accept more
                // work; the catch then queues the task on the serial executor.
                new ThumbnailTask(holder, holder.boundId).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } catch (RejectedExecutionException ex) {
                // fallback to the default serial executor
                new ThumbnailTask(holder, holder.boundId).execute();
            }
        }
    }

    @Override
    public ThumbnailHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater
                .from(parent.getContext())
                .inflate(R.layout.grid_item,  parent, false);
        return new ThumbnailHolder(itemView);
    }

    // ViewHolder is to store pointer to the View and related data
    public static class ThumbnailHolder extends RecyclerView.ViewHolder {
        /**
         * volatile because doInBackground reads it on a worker thread while binding writes it on
         * the main thread. -1 means nothing has been bound yet.
         */
        volatile long boundId = -1;
        ImageView thumbView;

        public ThumbnailHolder(View itemView) {
            super(itemView);
            thumbView = itemView.findViewById(R.id.thumb);
        }
    }

    // AsyncTask to load thumbnails
    private class ThumbnailTask extends AsyncTask<Void, Void, Bitmap> {
        GridAdapter.ThumbnailHolder holder;
        long imageId;

        public ThumbnailTask(GridAdapter.ThumbnailHolder holder, long imageId) {
            this.holder = holder;
            this.imageId = imageId;
        }

        @Override
        protected Bitmap doInBackground(Void...ignored) {
            Bitmap bmap = null;
            // Skips the whole load when the holder was rebound between scheduling and running.
            if (holder.boundId == imageId) {
                // don't load thumbnail if scrolled to a different image
                bmap = MediaStoreHelper.loadThumbnail(context, imageId);
                // Checks again after the load, so no EXIF work is done for a holder that was
                // rebound meanwhile.
                if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.Q && bmap != null && holder.boundId == imageId) {
                    // below Android 10 the EXIF orientation is applied here
                    int orientation = MediaStoreHelper.getExifOrientationById(context, holder.boundId);
                    if (orientation != 0) {
                        ExifHelper.ExifInfo exifInfo = new ExifHelper.ExifInfo();
                        ExifHelper.applyExifOrientation(orientation, exifInfo);
                        Matrix matrix = new Matrix();
                        // A horizontal flip takes precedence: if both flags are set, only that
                        // flip is applied. Scaling is added before rotation, so the flip happens
                        // first.
                        if (exifInfo.flipHorizontal) {
                            matrix.postScale(-1F, 1F);
                        } else if (exifInfo.flipVertical) {
                            matrix.postScale(1F, -1F);
                        }
                        if (exifInfo.rotation != 0) {
                            matrix.postRotate(exifInfo.rotation);
                        }
                        // Builds a new filtered bitmap with the flip and rotation applied to the
                        // whole source.
                        bmap = Bitmap.createBitmap(bmap, 0, 0, bmap.getWidth(), bmap.getHeight(), matrix, true);
                    }
                }
            }
            return bmap;
        }

        @Override
        protected void onPostExecute(Bitmap bmap) {
            // Runs on the main thread. A result for an image the holder no longer shows is neither
            // displayed nor cached, so the next bind of that image loads it again.
            if (bmap != null && holder.boundId == imageId) {
                holder.thumbView.setImageBitmap(bmap);
                // we have it in memory anyway, keep it cached in case the view is reused
                bitmapCache.putBitmap(imageId, bmap);
            }
        }

        @Override
        protected void finalize() throws Throwable {
            super.finalize();
        }
    }

    /**
     * A null argument becomes EMPTY_ITEMS. The method only swaps the reference and does not notify
     * the adapter itself.
     */
    void setItems(List<ImageItem> items) { this.items = items != null? items : EMPTY_ITEMS; }

}
