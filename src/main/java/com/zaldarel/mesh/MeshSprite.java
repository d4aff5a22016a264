package com.zaldarel.mesh;

import com.zaldarel.core.Drawable;
import com.zaldarel.core.Texture;

import engine.gl.util.buffer.BufferHelper;

import java.io.InputStream;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

import javax.microedition.khronos.opengles.GL10;

/**
 * Textured quad built from a Drawable's edges and drawn as two triangles.
 */
public class MeshSprite implements Renderable
{
   /**
    * Shared by every instance. Each draw passes its own arrays through BufferHelper.fill before GL
    * reads them.
    */
   static FloatBuffer texCoordBuffer = null;
   static FloatBuffer vertexBuffer = null;
   static ShortBuffer indexBuffer = null;
   
   
   float[] texCoords = null;
   float[] vertices = null;
   short[] indices = null;
   
   Drawable drawable;
   

   
   public MeshSprite(GL10 gl, Drawable drawable, float left, float top, float width, float height)
   {
      this.drawable = drawable;
      init( gl,  left,  top,  width,  height);
   }
   
   public MeshSprite(GL10 gl, InputStream stream, float left, float top, float width, float height)
   {
      // A texture made from a stream is owned here and freed by release.
      this.drawable = new Texture( gl, stream );
      init( gl,  left,  top,  width,  height);
   }
   
   
   private void init(GL10 gl, float left, float top, float width, float height)
   {
      float left1 = this.drawable.getLeft();
      float right = this.drawable.getRight();
      float top1 = this.drawable.getTop();
      float bottom =  this.drawable.getBottom();
      // Vertex 0 takes the bottom texture edge, so a bitmap stored top row first shows upright
      // when y grows upward.
      texCoords = new float[] { left1, bottom, right, bottom, right, top1, left1, top1 };
      
      // width and height are used as far-edge coordinates, so the quad spans left..width and
      // top..height.
      vertices = new float[] { left, top, width, top,  width, height, left, height };
      
      // Two triangles, 0-1-2 and 0-2-3, share the diagonal 0-2.
      indices = new short[] { 0, 1, 2, 0, 2, 3 };
   }
   
   private void updateTexCoords()
   {
      if (texCoords != null )
      {
         if(drawable != null)
         {
            float left1 = this.drawable.getLeft();
            float right = this.drawable.getRight();
            float top1 = this.drawable.getTop();
            float bottom =  this.drawable.getBottom();

            this.texCoords[0] = left1;
            this.texCoords[1] = bottom ;
            this.texCoords[2] = right;
            this.texCoords[3] = bottom;
            this.texCoords[4] = right;
            this.texCoords[5] = top1;
            this.texCoords[6] = left1;
            this.texCoords[7] = top1;
         }
      }
   }

   @Override
   public void draw(GL10 gl,float alpha)
   {
      if(null != drawable)
      {
         // Binds the texture before the arrays are drawn.
         drawable.draw(gl);
      }          
         
      texCoordBuffer = BufferHelper.fill( texCoordBuffer, texCoords );
      vertexBuffer = BufferHelper.fill( vertexBuffer, vertices );
      indexBuffer  = BufferHelper.fill( indexBuffer, indices );
       
      gl.glTexCoordPointer( 2, GL10.GL_FLOAT, 0, texCoordBuffer );
      gl.glVertexPointer( 2, GL10.GL_FLOAT, 0, vertexBuffer );
      // The color array is turned off so the single glColor4f applies to every vertex.
      gl.glDisableClientState( GL10.GL_COLOR_ARRAY );
      // With GL_MODULATE, scaling all four channels fades color as well as opacity.
      gl.glColor4f( alpha, alpha, alpha, alpha );
      gl.glDrawElements( GL10.GL_TRIANGLES, 6, GL10.GL_UNSIGNED_SHORT, indexBuffer );
   }

   
   @Override
   public void update(long delayMillis)
   {
      if(null != drawable)
      {
         drawable.update( delayMillis );
         // Edges are read again after update, so an animated frame change shows.
         updateTexCoords();
      }
      
   }
   
   @Override
   public void release()
   {
      if(null != drawable)
      {
         // Also frees a texture handed in by the caller.
         drawable.release();
         drawable = null;
      }
   }
}
