/*
 * Forms a tree of transformable nodes. update walks the tree depth first, passing the same elapsed
 * time to each node's Renderable and to its children. draw saves the GL matrix, multiplies in this
 * node's transforms, draws the Renderable and then the children inside that frame, and restores
 * the matrix, so each child inherits its parent's placement. Opacity multiplies down the tree, and
 * release frees Renderables recursively and empties the child lists.
 */
package com.zaldarel.core;

import com.zaldarel.mesh.Renderable;

import java.util.ArrayList;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;

public class SceneNode
{
   
   /**
    * Null for grouping nodes; draw, update and release then skip it.
    */
   Renderable drawable;
   
   Matrix4 translation; //平移矩阵
   Matrix4 rotation; //旋转
   Matrix4 scale; //缩放
   
   /**
    * Created lazily by addChild and stays null for a leaf.
    */
   List<SceneNode> children = null; // 子节点
   
   boolean visible = true;
   
   float alpha = 1;
   
   Quaternion orientation = new Quaternion( 0, 0, 0, 1 );
   
   public SceneNode()
   {
   }
   
   /**
    * Replaces any earlier offset instead of adding to it; z is always 0.
    */
   public void translate( float x, float y )
   {
      if (null == translation)
      {
         translation = new Matrix4();
      }
      translation.setTranslation( x, y, 0 );
   }
   
   public float getX()
   {
      return translation == null ? 0 : translation.getValues()[12];
   }
   
   public float getY()
   {
      return translation == null ? 0 : translation.getValues()[13];
   }
   
   /**
    * Replaces the earlier scale; the z scale stays 1.
    */
   public void scaleBy( float scaleX, float scaleY )
   {
      if (null == scale)
      {
         scale = new Matrix4();
      }
      scale.setScale( scaleX, scaleY, 1 );
   }
   
   public float getScaleX()
   {
      return null == scale ? 1 : scale.getScaleX();
   }
   
   public float getScaleY()
   {
      return null == scale ? 1 : scale.getScaleY();
   }
   
   public void setVisible( boolean visible )
   {
      this.visible = visible;
   }
   
   public void setDrawable( Renderable drawable )
   {
      this.drawable = drawable;
   }
   
   public void addChild( SceneNode node )
   {
      if (null == children)
      {
         children = new ArrayList<SceneNode>();
      }
      children.add( node );
   }
   
   public void update( long delayMillis )
   {
      if (null != drawable)
      {
         drawable.update( delayMillis );
      }
      if (null != children)
      {
         for ( SceneNode node : children )
         {
            node.update( delayMillis );
         }
      }
   }
   
   public void draw( GL10 gl, float parentAlpha )
   {
      // An invisible node hides its whole subtree, not just its own Renderable.
      if (visible)
      {
         // Transforms are multiplied in the order translate, orientation, rotation, scale, so each
         // vertex is scaled first and translated last. Without the matching pop below, every later
         // sibling would inherit this node's transform.
         gl.glPushMatrix();
         if (null != translation)
         {
            gl.glMultMatrixf( translation.getValues(), 0 );
         }
         if (null != orientation)
         {
            // A new matrix is built from the quaternion on every draw.
            Matrix4 m = orientation.toMatrix();
            gl.glMultMatrixf( m.getValues(), 0 );
         }
         if (null != this.rotation)
         {
            gl.glMultMatrixf( this.rotation.getValues(), 0 );
         }
         
         if (null != scale)
         {
            gl.glMultMatrixf( scale.getValues(), 0 );
         }
         
         // Example: a parent alpha of 0.5 and a node alpha of 0.8 pass 0.4 to the Renderable and
         // to every child.
         float a = this.alpha * parentAlpha;
         
         if (null != drawable)
         {
            drawable.draw( gl, a );
         }
         
         if (null != children)
         {
            for ( SceneNode node : children )
            {
               node.draw( gl, a );
            }
         }
         gl.glPopMatrix();
      }
   }
   
   public void release()
   {
      if (null != drawable)
      {
         drawable.release();
         drawable = null;
      }
      
      if (null != children)
      {
         for ( SceneNode node : children )
         {
            node.release();
         }
         children.clear();
      }
   }
   
}
