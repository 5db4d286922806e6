/*
 * Checks bucket loading and per-bucket listing on five rows in three buckets, one of them a gif.
 * Loading resets the store's selection to null, does not count the gif and puts a null default
 * album at row 0. The rest are sorted by name ignoring case, so Beach, beach house, zoo.
 */
package com.pridatix.edit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MediaStoreHelperTest {

    @Test
    public void bucketsGroupJpgAndPngByAlbumSortedByNameWithTheDefaultOnTop() throws Exception {
        Application app = TestSupport.freshApp();
        TestSupport.addImage("zoo", "1.jpg", Color.RED, 1);
        TestSupport.addImage("Beach", "2.png", Color.RED, 2);
        TestSupport.addImage("zoo", "3.jpg", Color.RED, 3);
        TestSupport.addImage("beach house", "4.jpg", Color.RED, 4);
        TestSupport.addImage("zoo", "5.gif", Color.RED, 5);

        AlbumStore store = AlbumStore.getInstance();
        store.selectedAlbum = "left over";
        MediaStoreHelper.loadImageBuckets(app, store);
        assertNull(store.selectedAlbum);
        assertEquals(4, store.totalCount);
        assertNull(store.albumNames.get(0));
        List<String> shown = new ArrayList<>();
        for (String id : store.albumNames.subList(1, store.albumNames.size())) {
            shown.add(store.albumsByName.get(id).name + " " + store.albumsByName.get(id).count);
        }
        assertEquals(List.of("Beach 1", "beach house 1", "zoo 2"), shown);

        // Index 3 is zoo, after the null row and the two beach albums. Its images come newest
        // first, ids 3 then 1, without the gif.
        String zoo = store.albumNames.get(3);
        List<ImageItem> inZoo = MediaStoreHelper.listImagesInBucket(app, zoo);
        assertEquals(2, inZoo.size());
        assertEquals(3, inZoo.get(0).mediaId);
        assertEquals(1, inZoo.get(1).mediaId);
        assertEquals(0, MediaStoreHelper.listImagesInBucket(app, "no such album").size());
    }
}
