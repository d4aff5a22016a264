/*
 * Represents a rotation by the quaternion components x, y, z and w. On request it is converted
 * into a Matrix4, which SceneNode multiplies onto the GL matrix stack.
 */
package com.zaldarel.core;

public class Quaternion
{
   
   float x, y, z, w;
   
   public Quaternion( float x, float y, float z, float w )
   {
      this.x = x;
      this.y = y;
      this.z = z;
      this.w = w;
   }
   
   public Quaternion()
   {
   }
   
   /**
    * Builds the rotation matrix in column-major order from doubled products; the result is exact
    * only for a unit quaternion. (0,0,0,1) and the all-zero default both give the identity. (0, 0,
    * 0.7071, 0.7071), a quarter turn about z, gives data[0]=0, data[1]=1 and data[4]=-1, which
    * maps x onto y.
    */
   public Matrix4 toMatrix()
   {
      final float qx = this.x;
      final float qy = this.y;
      final float qz = this.z;
      final float qw = this.w;
      
      float xx2 = qx + qx, yy2 = qy + qy, zz2 = qz + qz;
      float xx = qx * xx2;
      float xy = qx * yy2;
      float xz = qx * zz2;
      float yy = qy * yy2;
      float yz = qy * zz2;
      float zz = qz * zz2;
      float wx = qw * xx2;
      float wy = qw * yy2;
      float wz = qw * zz2;
      
      float[] data = new float[16];
      data[0] = 1 - (yy + zz);
      data[4] = xy - wz;
      data[8] = xz + wy;
      data[12] = 0;
      
      data[1] = xy + wz;
      data[5] = 1 - (xx + zz);
      data[9] = yz - wx;
      data[13] = 0;
      
      data[2] = xz - wy;
      data[6] = yz + wx;
      data[10] = 1 - (xx + yy);
      data[14] = 0;
      
      data[3] = 0;
      data[7] = 0;
      data[11] = 0;
      data[15] = 1;
      
      Matrix4 ret = new Matrix4();
      ret.setValues( data );
      return ret;
   }
   
}
