package com.c.effects;

import com.zaldarel.core.SceneNode;

public class OverlayEffect extends SceneNode {
    private float offsetX = 0;
    private float offsetY = 0;

    /**
     * isVisible reports this flag, not SceneNode's visibility. While it is true, Live2DManager
     * loads the effect on the next frame.
     */
    private boolean visible2 = false;

    public boolean isVisible() {
        return visible2;
    }

    public void setVisible2(boolean visible) {
        this.visible2 = visible;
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
