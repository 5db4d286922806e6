package com.pridatix.edit;

import android.os.Bundle;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Lists the gallery's albums; a tap picks one for the main screen (row 0, the default album, is
 * null) and returns.
 */
public class AlbumsActivity extends BaseActivity {

    AlbumStore albumStore = AlbumStore.getInstance();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        RecyclerView list = new RecyclerView(this);
        list.setLayoutManager(new LinearLayoutManager(this));
        // Loading the buckets also clears any earlier album pick, so leaving this screen without a
        // tap selects the default album.
        MediaStoreHelper.loadImageBuckets(this, albumStore);
        list.setAdapter(new AlbumAdapter(this));
        list.addOnItemTouchListener(new AlbumTapListener(this, (view, position) -> {
            // The row position indexes albumNames directly, so row 0 stores null, which stands for
            // the default album.
            albumStore.selectedAlbum = albumStore.albumNames.get(position);
            finish();
        }));
        setContentView(list);
    }
}
