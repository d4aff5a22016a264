/*
 * Selects a pixel rectangle of a shared Texture and reports its edges as texture coordinates.
 * Drawing binds the whole texture, and MeshSprite uses the edges to sample only the rectangle.
 */
package com.zaldarel.core;

import javax.microedition.khronos.opengles.GL10;

public  class TextureRegion implements Drawable
{
    Texture texture;
    float left = 0.0f;
    float right = 0.0f;
    float top = 1.0f;
    float bottom = 1.0f;
    
    
    /**
     * Divides by the padded texture size, not the image size: x=128 and width=64 on a 256-wide
     * texture give left 0.5 and right 0.75.
     */
    public TextureRegion(Texture texture, int x, int y, int width, int height)
    {
        this.texture = texture;
        this.left = x/(float)texture.getTextureWidth();
        this.right= (x+width)/(float)texture.getTextureWidth();
        this.top = y/(float)texture.getTextureHeight();
        this.bottom = (y+height)/(float)texture.getTextureHeight();
    }
    
    public void draw(GL10 gl)
    {
        if(null != this.texture)
        {
            this.texture.bind(gl);
        }
    }

    @Override
    public float getLeft()
    {
        return left;
    }

    @Override
    public float getRight()
    {
        return  right;
    }

    @Override
    public float getTop()
    {
        return top;
    }

    @Override
    public float getBottom()
    {
        return bottom;
    }

    @Override
    public void update(long delayMilis)
    {
    }
    
    @Override
    public void release()
    {
        // Releases the shared texture itself, so every region and sprite built on it loses it.
        if(null != texture)
        {
            texture.release();
            texture = null;
        }
    }
       
}
