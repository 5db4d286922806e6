/*
 * Supplies thumbnail rows to a RecyclerView from a ThumbSource, with source indices one above
 * adapter positions (row 0 uses index 1). Binding takes the thumb from the source, then from the
 * shared BitmapCache. Otherwise it shows a gray placeholder while a background task waits for the
 * source, renders the thumb and caches it. The selected row is kept here, highlighted on bind and
 * reported to the source on click.
 */
package com.pridatix.edit;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.pridatix.phed.R;

class ThumbAdapter extends RecyclerView.Adapter<ThumbAdapter.ThumbHolder> {
    interface ThumbSource {
        void renderThumb(Bitmap thumb, int pos);

        boolean isReady();

        void onThumbSelected(int pos);

        Bitmap getThumb(int pos);

        String getTitle(int pos);
    }

    ThumbSource source;
    /**
     * Row count, set by setCount rather than read from the source.
     */
    int count = 0;
    /**
     * Adapter position of the selected row, -1 for none.
     */
    int selected = -1;
    /**
     * Shared dark gray image shown while a thumb is rendered.
     */
    Bitmap placeholder;
    BitmapCache cache;
    int thumbSize;

    ThumbAdapter(Context context, ThumbSource source, BitmapCache cache) {
        thumbSize =  Math.round(context.getResources().getDimension(
                R.dimen.fui_thumb_dim));
        placeholder = Bitmap.createBitmap(thumbSize, thumbSize,
                Bitmap.Config.ARGB_8888);
        placeholder.eraseColor(Color.DKGRAY);
        this.source = source;
        this.cache = cache;
    }


    /**
     * This and the selection setters below rebind every row.
     */
    void setCount(int count) {
        this.count = count;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return count;
    }

    void setSelectedIndex(int index) {
        selected = index;
        notifyDataSetChanged();
    }

    void clearSelection() {
        selected = -1;
        notifyDataSetChanged();
    }

    int getSelectedIndex() {
        return selected;
    }

    /**
     * Renders one missing thumb off the UI thread. The holder may be rebound to another row
     * meanwhile, so boundPosition is compared before rendering and again before showing and
     * caching.
     */
    private class ThumbLoadTask extends AsyncTask<Void, Void, Void> {

        ThumbHolder holder;
        int position;
        Bitmap thumb;

        public ThumbLoadTask(ThumbHolder holder, int position) {
            this.holder = holder;
            this.position = position;
        }

        @Override
        protected Void doInBackground(Void... params) {
            thumb = Bitmap.createBitmap(thumbSize, thumbSize, Bitmap.Config.ARGB_8888);
            thumb.eraseColor(Color.DKGRAY);
            // Polls every 30 ms until the source can render; interruptions are ignored and polling
            // goes on.
            while (!source.isReady()) {
                try {
                    Thread.sleep(30);
                }
                catch (InterruptedException ie) {
                }

            }
            if (position == holder.boundPosition)
                source.renderThumb(thumb, position + 1);
            return null;
        }

        @Override
        protected void onPostExecute(Void v) {
            // Runs on the UI thread; a result for a rebound holder is dropped and not cached.
            if (position == holder.boundPosition && thumb != null) {
                holder.image.setImageBitmap(thumb);
                cache.putBitmap(position + 1, thumb);
            }
        }

        @Override
        protected void finalize() throws Throwable {
            super.finalize();
        }
    }

    /**
     * Starts a load task only when both source and cache miss; the label is hidden for a null or
     * empty title.
     */
    @Override
    public void onBindViewHolder(ThumbHolder holder, int position) {
        holder.boundPosition = position;
        String label = source.getTitle(position + 1);
        if (label == null || label.length() == 0)
            holder.label.setVisibility(View.GONE);
        else {
            holder.label.setVisibility(View.VISIBLE);
            holder.label.setText(label);
        }
        Bitmap thumb = source.getThumb(position + 1);
        if (thumb == null) {
            thumb = cache.getBitmap(position + 1);
            if (thumb == null) {
                holder.image.setImageBitmap(placeholder);
                new ThumbLoadTask(holder, position).execute();
            } else
                holder.image.setImageBitmap(thumb);
        } else
            holder.image.setImageBitmap(thumb);
        holder.itemView.setSelected(position == selected);
    }

    @Override
    public ThumbHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.fui_thumb_container, parent, false);
        return new ThumbAdapter.ThumbHolder(view);
    }

    public class ThumbHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener {
        /**
         * Volatile because the load task reads it on a background thread while binding writes it
         * on the UI thread.
         */
        volatile int boundPosition;
        ImageView image;
        TextView label;

        public ThumbHolder(View view) {
            super(view);
            image = view.findViewById(R.id.image);
            label  = view.findViewById(R.id.text);
            boundPosition = -1;
            view.setOnClickListener(this);
        }

        @Override
        protected void finalize() throws Throwable {
            super.finalize();
        }

        /**
         * Moves the selection to the clicked row, redraws the old and new rows and reports the
         * index one above the position. Clicks on a row without a position, such as one being
         * removed, are ignored.
         */
        @Override
        public void onClick(View view) {
            int oldSelected;

            int pos = getAdapterPosition();
            if (pos == RecyclerView.NO_POSITION)
                return;
            oldSelected = selected;
            selected = pos;
            notifyItemChanged(pos);
            notifyItemChanged(oldSelected);
            source.onThumbSelected(selected+1);
        }

    }

}
