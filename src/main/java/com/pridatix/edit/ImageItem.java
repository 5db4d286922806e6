package com.pridatix.edit;

/**
 * Everything that we need to know about an image
 */
public class ImageItem {
    /**
     * MediaStore row id; thumbnails and file copies look the image up by this id.
     */
    long mediaId;
}
