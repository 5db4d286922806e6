package com.pridatix.edit;

/**
 * Redraws the editor's preview after a change; with waitForRender the screen also stays busy until
 * the engine reports the render.
 */
public interface EditHost {
    void requestRender(boolean waitForRender);
}
