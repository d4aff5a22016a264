/*
 * Draws one textured quad. The constructor takes the texture coordinates from a Drawable's four
 * edges and the corners from the given rectangle. update advances the Drawable and rereads its
 * edges, which lets an AnimatedSprite switch frames. draw binds the Drawable, copies the arrays
 * into the buffers and issues two triangles tinted by alpha.
 */
package com.zaldarel.mesh;

import com.zaldarel.core.Drawable;
import com.zaldarel.core.Texture;

import engine.gl.util.buffer.BufferHelper;

import java.io.InputStream;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

import javax.microedition.khronos.opengles.GL10;

public class MeshSprite implements Renderable
{
   /**
    * Shared by every instance and refilled from the current instance's arrays on each draw, so
    * draws must not overlap across threads.
    */
   static FloatBuffer texCoordBuffer = null;
   static FloatBuffer vertexBuffer = null;
   static ShortBuffer indexBuffer = null;
   
   
   float[] texCoords = null;
   float[] vertices = null;
   short[] indices = null;
   
   Drawable drawable;
   

   
   public MeshSprite(GL10 gl, Drawable drawable, float left, float top, float right, float bottom)
   {
      this.drawable = drawable;
      init( gl,  left,  top,  right,  bottom);
   }
   
   public MeshSprite(GL10 gl, InputStream stream, float left, float top, float right, float bottom)
   {
      this.drawable = new Texture( gl, stream );
      init( gl,  left,  top,  right,  bottom);
   }
   
   
   private void init(GL10 gl, float left, float top, float right, float bottom)
   {
      float texLeft = this.drawable.getLeft();
      float texRight = this.drawable.getRight();
      float texTop = this.drawable.getTop();
      float texBottom =  this.drawable.getBottom();
      // Corners pair up as (left, top) with (texLeft, texBottom) through (left, bottom) with
      // (texLeft, texTop), so the image is flipped vertically between vertex space and texture
      // space.
      texCoords = new float[] { texLeft, texBottom, texRight, texBottom, texRight, texTop, texLeft, texTop };
      
      vertices = new float[] { left, top, right, top,  right, bottom, left, bottom };
      
      // Two triangles, over corners 0-1-2 and 0-2-3, cover the quad.
      indices = new short[] { 0, 1, 2, 0, 2, 3 };
   }
   
   private void updateTexCoords()
   {
      if (texCoords != null )
      {
         if(drawable != null)
         {
            float texLeft = this.drawable.getLeft();
            float texRight = this.drawable.getRight();
            float texTop = this.drawable.getTop();
            float texBottom =  this.drawable.getBottom();

            this.texCoords[0] = texLeft;
            this.texCoords[1] = texBottom ;
            this.texCoords[2] = texRight;
            this.texCoords[3] = texBottom;
            this.texCoords[4] = texRight;
            this.texCoords[5] = texTop;
            this.texCoords[6] = texLeft;
            this.texCoords[7] = texTop;
         }
      }
   }

   @Override
   public void draw(GL10 gl,float alpha)
   {
      if(null != drawable)
      {
         drawable.draw(gl);
      }          
         
      texCoordBuffer = BufferHelper.fill( texCoordBuffer, texCoords );
      vertexBuffer = BufferHelper.fill( vertexBuffer, vertices );
      indexBuffer  = BufferHelper.fill( indexBuffer, indices );
       
      // Only sets the pointers; the vertex array, the texture coordinate array and texturing must
      // already be enabled.
      gl.glTexCoordPointer( 2, GL10.GL_FLOAT, 0, texCoordBuffer );
      gl.glVertexPointer( 2, GL10.GL_FLOAT, 0, vertexBuffer );
      gl.glDisableClientState( GL10.GL_COLOR_ARRAY );
      // With the Texture's GL_MODULATE mode, every channel is multiplied by alpha, so 0.5 halves
      // both color and opacity.
      gl.glColor4f( alpha, alpha, alpha, alpha );
      gl.glDrawElements( GL10.GL_TRIANGLES, 6, GL10.GL_UNSIGNED_SHORT, indexBuffer );
   }

   
   @Override
   public void update(long delayMillis)
   {
      // Without a Drawable, the texture coordinates keep their last values.
      if(null != drawable)
      {
         drawable.update( delayMillis );
         updateTexCoords();
      }
      
   }
   
   @Override
   public void release()
   {
      if(null != drawable)
      {
         drawable.release();
         drawable = null;
      }
   }
}
