/*
 * Turns an EXIF orientation code into a rotation in degrees plus horizontal and vertical flip
 * flags. The result is written into an ExifInfo that the caller supplies, so one holder can be
 * reused across images.
 */
package com.pridatix.edit;

import android.util.Log;

/**
 * Methods for interpreting the EXIF orientation
 */
class ExifHelper {
    private static final String TAG = "ExifUtils";

    // Result of applyExifOrientation()
    public static class ExifInfo {
        int rotation;
        boolean flipVertical;
        boolean flipHorizontal;
        ExifInfo() { }
    }

    static public void applyExifOrientation(int orientation, ExifInfo info) {
        // All three fields are reset first, so a reused holder never keeps an earlier image's
        // result. Code 0 and unknown codes end with this identity result.
        info.rotation = 0;
        info.flipHorizontal = false;
        info.flipVertical = false;

        // MediaStoreHelper.getExifOrientationById returns 0 when it could read nothing, and that
        // value exits here before the switch without logging.
        if (orientation == 0) {
            return;
        }

        switch (orientation) {
            case 1: // normal
                break;
            case 2: // flip horizontal
                info.flipHorizontal = true;
                break;
            case 6: // rotate 90
                info.rotation = 90;
                break;
            case 4: // flip vertical
                info.flipVertical = true;
                break;
            case 5: // transpose
                info.rotation = 270;
                info.flipHorizontal = true;
                break;
            case 3: // rotate 180
                info.rotation = 180;
                break;
            case 7: // transverse
                info.rotation = 90;
                info.flipHorizontal = true;
                break;
            case 8: // rotate 270
                info.rotation = 270;
                break;
            default:
                Log.e(TAG, "EXIF: unknown orientation " + orientation);
                break;
        }
    }
}
