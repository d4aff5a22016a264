/*
 * Common contract for textures and parts of textures: draw with GL10, report four edges, advance
 * by elapsed milliseconds and release resources.
 */
package com.zaldarel.core;

import javax.microedition.khronos.opengles.GL10;

public  interface Drawable
{

    abstract void draw(GL10 gl);
    
    abstract float getLeft();
    
    abstract float getRight();
    
    abstract float getTop();
    
    abstract float getBottom();
    
    abstract void update(long delayMilis);
    
    abstract void release();
}
