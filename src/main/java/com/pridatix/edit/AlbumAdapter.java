/*
 * Binds an album list RecyclerView to the shared AlbumStore. The row count is the size of
 * albumNames. Row 0 shows a localized default-album label with the store's totalCount, and every
 * other row looks up its name in albumsByName to show that album's name and item count. Rows are
 * inflated from album_list_item, and their views are cached in AlbumHolder, so binding only sets
 * text.
 */
package com.pridatix.edit;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.pridatix.phed.R;

public class AlbumAdapter extends RecyclerView.Adapter<AlbumAdapter.AlbumHolder> {

    Context context;
    /**
     * getInstance returns one shared store, so this adapter sees whatever the store holds at bind
     * time; changes appear only when rows are rebound.
     */
    AlbumStore albumStore = AlbumStore.getInstance();

    AlbumAdapter(Context context) {
        this.context = context;
    }

    @Override
    public int getItemCount() { return albumStore.albumNames.size(); }

    @Override
    public void onBindViewHolder(AlbumAdapter.AlbumHolder holder, int i) {
        TextView nameView = holder.nameView;
        TextView countView = holder.countView;
        // Row 0 never reads albumNames.get(0), yet that entry still counts in getItemCount, so
        // index 0 of albumNames is taken by the default row.
        if (i == 0) {
            // default album
            nameView.setText(context.getResources().getString(R.string.default_album_name_in_list));
            countView.setText(Integer.toString(albumStore.totalCount));
        } else {
            String albumName = albumStore.albumNames.get(i);
            // A name missing from albumsByName gives a null info, and the next line then throws
            // NullPointerException.
            AlbumStore.AlbumInfo info = albumStore.albumsByName.get(albumName);
            nameView.setText(info.name);
            countView.setText(Integer.toString(info.count));
        }
    }

    @Override
    public AlbumAdapter.AlbumHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater
                .from(parent.getContext())
                .inflate(R.layout.album_list_item,  parent, false);
        AlbumHolder holder = new AlbumHolder(itemView);
        holder.nameView = itemView.findViewById(R.id.name);
        holder.countView = itemView.findViewById(R.id.count);
        holder.coverView = itemView.findViewById(R.id.cover);
        return holder;
    }

    public static class AlbumHolder extends RecyclerView.ViewHolder {
        View coverView;
        TextView nameView;
        TextView countView; // num items

        public AlbumHolder(View itemView) {
            super(itemView);
        }

    }

}
