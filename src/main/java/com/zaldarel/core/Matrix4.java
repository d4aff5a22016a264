/*
 * A 4x4 matrix stored as 16 floats in OpenGL column-major order and passed straight to
 * glMultMatrixf. Scale lives on the diagonal and translation in elements 12 to 14.
 */
package com.zaldarel.core;

public class Matrix4
{
   public Matrix4()
   {
      setIdentity();
   }
   
   protected float[] values = new float[16];
   
   public void setIdentity()
   {
      for (int i = 0; i < 16; i++)
      {
         // Indices 0, 5, 10 and 15 form the diagonal; they are the only ones where i % 5 == 0.
         values[i] = i % 5 == 0 ? 1.0f : 0f;
      }
   }
   
   /**
    * Returns the backing array itself, so writes through it change this matrix.
    */
   public float[] getValues()
   {
      return values;
   }
   
   public void setValues( float[] input )
   {
      // Null or wrong-length input is ignored silently and leaves the matrix unchanged.
      if (input != null && values.length == input.length)
      {
         for (int i = 0; i < 16; i++)
         {
            this.values[i] = input[i];
         }
      }
      
   }
   
   public float getScaleX()
   {
      return values[0];
   }
   
   public float getScaleY()
   {
      return values[5];
   }
   
   public void setTranslation(float x, float y, float z)
   {
      values[12] = x;
      values[13] = y;
      values[14] = z;
   }
   
   public void setScale( float x, float y, float z )
   {
      values[0] = x;
      values[5] = y;
      values[10] = z;
   }
   
}
