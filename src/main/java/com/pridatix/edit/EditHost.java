package com.pridatix.edit;

/**
 * Told when editing controls close; applied is false when leaving by back.
 */
public interface EditHost {
    void onDismiss(boolean applied);
}
