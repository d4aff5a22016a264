/*
 * Renders text once into a bitmap and shows it as a textured quad. The Builder fills in the text,
 * color, size, wrapping, shadow and quad edges on a private instance, and build rasterizes it. The
 * text is painted into a bitmap, turned into a Texture and wrapped in a MeshSprite spanning the
 * quad edges; draw, update and release then delegate to that sprite. Settings changed after build
 * have no effect unless build runs again.
 */
package com.zaldarel.mesh;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;

import com.zaldarel.core.Texture;
import com.c.effects.TextImageDrawer;

import javax.microedition.khronos.opengles.GL10;

public class TextLabel implements Renderable
{
   
   String text = "";   
   int color = Color.BLACK;
   int textSize = 30;
   boolean multiline = false; // 是否多行
   /**
    * Used only when multiline is true; StaticLayout breaks lines at this many pixels.
    */
   int wrapWidth = 0; // 变行宽度
   
   /**
    * Owned through sprite: releasing the label releases this texture via MeshSprite.
    */
   Texture texture = null;
   
   /**
    * The quad's edges; by default it spans -0.1..1.0 on both axes.
    */
   float left = -0.1f;
   float top = -0.1f;
   float right= 1.0f;
   float bottom = 1.0f;
   
   MeshSprite sprite;
   
   boolean shadowEnabled = false;// 是否有阴影
   
   float shadowDx;
   float shadowDy;
   float shadowRadius;
   int shadowColor; 
   
   /**
    * Kept from construction so rasterize can create the Texture and the MeshSprite.
    */
   private GL10 gl = null;
   
   
   private TextLabel(GL10 gl)
   {
      this.gl = gl;
   }
   
   private void rasterize()
   {
      // No text makes no texture: the label draws nothing.
      if (text == null || text.isEmpty()) return;
      Bitmap image = null;
 
      TextPaint paint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
      paint.setColor( this.color );
      paint.setTextSize( this.textSize );
      
      if(this.shadowEnabled)
      {
         paint.setShadowLayer( this.shadowDx, this.shadowDy, this.shadowRadius, this.shadowColor );
      }
      
      if (multiline)
      {
         // Uses normal alignment, a line-spacing multiplier of 1 with no extra spacing, and no
         // font padding.
         StaticLayout layout = new StaticLayout(this.text, paint, this.wrapWidth, Layout.Alignment.ALIGN_NORMAL, 1.0F, 0.0F, false);
         
         // The bitmap is as wide as the widest wrapped line, not as wide as wrapWidth: lines of
         // 180 and 240 pixels under a 300-pixel wrap give a 240-pixel bitmap.
         float maxLineWidth =  0;
         for (int i = 0; i < layout.getLineCount(); i++)
         {
            float lineWidth = layout.getLineWidth( i );
            if(lineWidth > maxLineWidth)
            {
               maxLineWidth = lineWidth;
            }
         }
         image = Bitmap.createBitmap( (int)maxLineWidth, layout.getHeight(), Bitmap.Config.ARGB_8888 );
         Canvas canvas = new Canvas(image);
         layout.draw( canvas );
         
         
      }
      else
      {
         Rect rect = new Rect();
         // The bounds cover the glyphs only. Text made only of spaces gives width 0, which
         // Bitmap.createBitmap rejects with an exception.
         paint.getTextBounds( this.text, 0, this.text.length(), rect );
         int textwidth =  rect.width();
         int textheight =  rect.height();
         
         image = Bitmap.createBitmap(textwidth, textheight, Bitmap.Config.ARGB_8888 );
         Canvas canvas = new Canvas(image);
         // Draws with the baseline at y equal to the bounds height, the bitmap's bottom edge.
         canvas.drawText( text, 0, textheight, paint );
         TextImageDrawer.drawText( image, text );
      }
      


      // The Texture takes over the image bitmap and recycles it, and the Texture's edges limit
      // sampling to the unpadded text area.
      texture = new Texture(gl, image);
      sprite = new MeshSprite(gl, texture, left, top, right, bottom);
   }

   @Override
   public void draw(GL10 gl, float alpha)
   {
      if(sprite != null)
      {
         sprite.draw( gl, alpha );
      }
   }

   @Override
   public void update(long delayMillis)
   {
      if(sprite != null)
      {
         sprite.update( delayMillis );
      }
      
   }
   
   @Override
   public void release()
   {
      // After release the sprite is null, so draw and update do nothing.
      if(null != sprite)
      {
         sprite.release();
         sprite = null;
      }
   }
   
   public static class Builder
   {
      private TextLabel label;
      
      public Builder(GL10 gl)
      {
         label = new TextLabel(gl);
      }
      
      public Builder setText( String text )
      {
         label.text = text;
         
         return this;
      }
      
      public Builder setColor( int color )
      {
         label.color = color;
         return this;
      }
      
      public Builder setTextSize( int textSize )
      {
         label.textSize = textSize;
         return this;
      }
      
      public Builder setWrapWidth( int wrapWidth )
      {
         // Setting a wrap width is what switches the label to multiline layout.
         label.multiline = true;
         label.wrapWidth = wrapWidth;
         return this;
      }
      
      public Builder setTransform( float left, float top, float right, float bottom )
      {
         label.left = left;
         label.top = top;
         label.right = right;
         label.bottom = bottom;
         
         return this;
      }
      
      public Builder setShadow( float dx, float dy, float radius, int shadowColor )
      {
         // The shadow is set on the TextPaint, so it is drawn into the bitmap itself.
         label.shadowEnabled = true;
         label.shadowDx = dx;
         label.shadowDy = dy;
         label.shadowRadius = radius;
         label.shadowColor = shadowColor;
         
         return this;
      }
      
      /**
       * Rasterizes and returns the same instance every time; the builder keeps referring to it.
       */
      public TextLabel build()
      {
         label.rasterize();
         return label;
      }
      
   }

}
