/*
 * Contract for scene-graph content: draw with an inherited alpha, advance by elapsed milliseconds
 * and release resources.
 */
package com.zaldarel.mesh;

import javax.microedition.khronos.opengles.GL10;

public interface Renderable
{
   public abstract void draw(GL10 gl,float alpha);
   
   public abstract void update(long delayMillis);
   
   public abstract void release();
}
