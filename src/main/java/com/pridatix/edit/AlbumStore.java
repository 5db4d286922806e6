/*
 * Keeps album list state in one lazily created shared instance. albumNames gives the display
 * order, albumsByName maps each name to its AlbumInfo with an item count, and totalCount feeds the
 * default-album row. clear empties all of these and drops the selection.
 */
package com.pridatix.edit;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class AlbumStore {

    static class AlbumInfo {
        String name;
        int count;

        AlbumInfo(String name, int count) {
            this.name = name;
            this.count = count;
        }
    }

    static AlbumStore instance;
    List<String> albumNames = new ArrayList<>();
    HashMap<String, AlbumInfo> albumsByName = new HashMap<>();
    String selectedAlbum; // can be null
    int totalCount;

    private AlbumStore() {
    }

    /**
     * The first call creates the store; later calls return that same object, so every caller
     * shares the same lists.
     */
    static AlbumStore getInstance() {
        if (instance == null) {
            instance = new AlbumStore();
        }
        return instance;
    }

    void refresh() {
    }

    void clear() {
        selectedAlbum = null;
        totalCount = 0;
        albumNames.clear();
        albumsByName.clear();

    }

}
