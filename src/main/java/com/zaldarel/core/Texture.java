/*
 * Wraps one OpenGL texture made from a bitmap. Loading pads the image to power-of-two sides when
 * needed, uploads it with linear filtering and edge clamping, and records what fraction of the
 * texture the image covers. getRight and getBottom return those fractions as texture coordinates,
 * so a MeshSprite that draws the whole texture samples only the image. draw only binds the
 * texture, and release deletes it through the GL10 kept from loading.
 */
package com.zaldarel.core;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.opengl.GLUtils;
import android.util.Log;

import java.io.InputStream;

import javax.microedition.khronos.opengles.GL10;

public class Texture implements Drawable
{
    int textureWidth;
    int textureHeight;
    int width;
    int height;
    /**
     * Image size divided by texture size, between 0 and 1. These stay 1 when the stream cannot be
     * decoded.
     */
    float scaleX;
    float scaleY;
    /**
     * -1 means there is no GL texture: nothing was loaded, the decode failed, or the texture was
     * released. bind and release then do nothing.
     */
    int textureId =-1;
    private GL10 gl;
    
    
    public Texture(GL10 gl, Bitmap bitmap)
    {
        this.scaleX = 1.0f;
        this.scaleY = 1.0f;
        load(gl,bitmap);
    }
    
    public Texture(GL10 gl, InputStream stream)
    {
        this.scaleX = 1.0f;
        this.scaleY = 1.0f;
        
        Bitmap bitmap = BitmapFactory.decodeStream(stream);
        // A failed decode leaves the object with no texture and with width and height 0.
        if (null == bitmap)
        {
            Log.e("OX", "OXTexture:bitmap ==null");
        }
        else
        {
            load(gl,bitmap);
        }
    }
    
    private void load(GL10 gl, Bitmap bitmap)
    {
        this.gl = gl;
        this.width = bitmap.getWidth();
        this.height = bitmap.getHeight();
        // Example: a 100x64 image gets a 128x64 texture, so scaleX is 0.78125 and scaleY is 1.
        this.textureWidth = nextPowerOfTwo( bitmap.getWidth() );
        this.textureHeight = nextPowerOfTwo( bitmap.getHeight() );
        
        this.scaleX = (float) bitmap.getWidth() / (float) this.textureWidth;
        this.scaleY = (float) bitmap.getHeight() / (float) this.textureHeight;
        
        // pad the image to power-of-two dimensions when needed
        Bitmap uploadBitmap = bitmap;
        // Padding copies the image into the top-left corner of a larger bitmap with the same
        // config.
        if (this.scaleX != 1.0f || this.scaleY != 1.0f)
        {
            Bitmap tempBitmap = Bitmap.createBitmap( this.textureWidth, this.textureHeight, bitmap.getConfig() );
            Canvas c = new Canvas( tempBitmap );
            c.drawBitmap( bitmap, 0, 0, null );
            uploadBitmap = tempBitmap;
        }
        
        int[] temp = new int[1];
        gl.glGenTextures( 1, temp, 0 );
        this.textureId = temp[0];
        gl.glBindTexture( GL10.GL_TEXTURE_2D, this.textureId);
        gl.glTexParameterf( GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR );
        gl.glTexParameterf( GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR );
        gl.glTexParameterf( GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S, GL10.GL_CLAMP_TO_EDGE );
        gl.glTexParameterf( GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T, GL10.GL_CLAMP_TO_EDGE );
        gl.glTexEnvf( GL10.GL_TEXTURE_ENV, GL10.GL_TEXTURE_ENV_MODE, GL10.GL_MODULATE );
        // Uploads into the texture bound above, so the bind has to come first.
        GLUtils.texImage2D( GL10.GL_TEXTURE_2D, 0, uploadBitmap, 0 );
        // Both bitmaps are recycled after the upload, so the Texture consumes the caller's bitmap
        // and it must not be drawn or reused afterwards. When no padding was needed they are the
        // same object, and the second recycle is harmless.
        uploadBitmap.recycle();
        bitmap.recycle();
    }
    
    @Override
    public void draw(GL10 gl)
    {
        bind(gl);
    }

    
    public void bind(GL10 gl)
    {
        if (textureId != -1)
        {
            gl.glBindTexture( GL10.GL_TEXTURE_2D, textureId);
        }
    }
    
    @Override
    public float getLeft()
    {
        return 0;
    }

    @Override
    public float getRight()
    {
        return this.scaleX;
    }

    @Override
    public float getTop()
    {
        return 0;
    }

    @Override
    public float getBottom()
    {
        return this.scaleY;
    }

    @Override
    public void update(long delayMilis)
    {
    }
    
    public int getTextureWidth()
    {
        return this.textureWidth;
    }
    
    public int getTextureHeight()
    {
        return this.textureHeight;
    }
    
    public int getWidth()
    {
        return this.width;
    }
    
    public int getHeight()
    {
        return this.height;
    }
    
    /**
     * Returns the smallest power of two not below i: 100 gives 128, 64 gives 64 and 0 gives 1.
     */
    private int nextPowerOfTwo( int i )
    {
        int n = 1;
        while (n < i)
            n *= 2;
        return n;
    }
    
    @Override
    protected void finalize() throws Throwable
    {
        super.finalize();
    }
    
    @Override
    public void release()
    {
        // Resetting the id makes a second release do nothing.
        if(textureId != -1)
        {
            int[] temp = new int[1];
            temp[0] = this.textureId;
            this.gl.glDeleteTextures( 1, temp, 0 );
            this.textureId = -1;
        }
    }
       
}
