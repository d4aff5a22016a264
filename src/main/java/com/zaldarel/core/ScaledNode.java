/*
 * A scene node whose update defers to SceneNode and whose draw passes its own alpha where the
 * parent's would go.
 */
package com.zaldarel.core;

import javax.microedition.khronos.opengles.GL10;

public class ScaledNode extends SceneNode
{
   
   public ScaledNode()
   {
   }
   
   @Override
   public void update(long delayMillis)
   {
      super.update(delayMillis);
   }
   
   @Override
   public void draw(GL10 gl, float parentAlpha)
   {
      super.draw(gl, this.alpha);
   }
   
}
