package com.c.effects;

import com.zaldarel.core.SceneNode;

public class OverlayEffect extends SceneNode {
    private float offsetX = 0;
    private float offsetY = 0;

    /**
     * Not SceneNode's visibility: while it is true, Live2DManager loads the effect on the next
     * frame.
     */
    private boolean loadRequested = false;

    public boolean isLoadRequested() {
        return loadRequested;
    }

    public void setLoadRequested(boolean loadRequested) {
        this.loadRequested = loadRequested;
    }

    public float getOffsetX() {
        return offsetX;
    }

    public float getOffsetY() {
        return offsetY;
    }

    public void setOffset(float x, float y) {
        offsetX = x;
        offsetY = y;
    }
}
