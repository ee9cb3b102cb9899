/*
 * Visibility and quick-draw flags that a map overlay exposes for toggling.
 */
package com.jaldetor.pocketgrib.overlays;

public interface MapOverlay {

    boolean isVisible();
    boolean isDrawnQuickly();

    void setVisible(boolean visible);
    void setDrawnQuickly(boolean drawnQuickly);

}
