/*
 * Loads a speech-bubble overlay. A bubble image is drawn as a 1.0 by 0.5 mesh centred on this
 * node. A child node holds dialogText as a wrapped yellow label with a black shadow. Live2DManager
 * calls load from onDrawFrame after a load request, passing its stored bubblePath and bubbleText.
 */
package com.c.effects;

import android.graphics.Color;
import android.text.TextUtils;

import com.zaldarel.core.SceneNode;
import com.zaldarel.mesh.MeshSprite;
import com.zaldarel.mesh.TextLabel;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.khronos.opengles.GL10;

public class BubbleEffect extends OverlayEffect{

    /**
     * Uses the same texture lookup and fallback as BalloonEffect, but with the bubble image. Each
     * call first releases the previous sprite and label.
     */
    public void load(GL10 gl, String texturePath, String dialogText) {
        release();
        InputStream inputStream = null;
        try {
            if(!TextUtils.isEmpty(texturePath)) {
                inputStream = new FileInputStream(texturePath);
            } else {
                inputStream = c.a.q.a.c_2.a("image/bubble640.png", true);
            }
        } catch (IOException e) {
            e.printStackTrace();
            try {
                inputStream = c.a.q.a.c_2.a("image/bubble640.png", true);
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }

        // Gives x bounds of -0.5 to 0.5 and y bounds of -0.25 to 0.25.
        float dialogWidth = 1.0f;
        float dialogHeight = 0.5f;
        // MeshSprite reads the stream here, so the stream may only be closed after this call.
        setDrawable(new MeshSprite(gl, inputStream, -dialogWidth/2, -dialogHeight/2, dialogWidth/2, dialogHeight/2));

        SceneNode label = new SceneNode();
        // The label's box, -0.4 to 0.4 by -0.15 to 0.15, lies inside the bubble's bounds. That
        // leaves a 0.1 margin on each side and at the top and bottom.
        label.setDrawable(new TextLabel.Builder(gl).setText(dialogText)
                .setColor(Color.YELLOW).setTextSize(60).setWrapWidth(500).setTransform(-0.4f, -0.15f, 0.4f, 0.15f).setShadow(1.0f, 1.0f, 1.0f, Color.BLACK).build());
        // The label is attached as a child, so it sits in this node's subtree rather than being a
        // separate overlay.
        addChild(label);
        if(inputStream != null) {
            try {
                inputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
