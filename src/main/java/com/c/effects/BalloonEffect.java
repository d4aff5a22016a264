/*
 * Loads an animated balloon overlay. The image comes from the file at texturePath, or from the
 * bundled "image/balloon.png" when the path is null or empty or the file cannot be opened. A run
 * of frames cut from that texture becomes an animated sprite, set as this node's drawable.
 * Live2DManager calls load from onDrawFrame after a load request, passing that frame's GL instance
 * and its stored balloonPath.
 */
package com.c.effects;

import android.text.TextUtils;

import com.zaldarel.core.AnimatedSprite;
import com.zaldarel.core.Texture;
import com.zaldarel.mesh.MeshSprite;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.khronos.opengles.GL10;

public class BalloonEffect extends OverlayEffect {
    /* 气球的起始帧*/
    private int startFrame = 0;

    /* 气球的帧数*/
    private int frameCount = 6;

    /**
     * Must run where gl is current, because the texture and meshes are created with it.
     */
    public void load(GL10 gl, String texturePath) {
        InputStream inputStream = null;
        try {
            if(!TextUtils.isEmpty(texturePath)) {
                inputStream = new FileInputStream(texturePath);
            } else {
                // TextUtils.isEmpty treats null as empty, so a null path also takes the bundled
                // image without trying a file.
                inputStream = c.a.q.a.c_2.a("image/balloon.png", true);
            }
        } catch (IOException e) {
            e.printStackTrace();
            // FileInputStream throws FileNotFoundException, an IOException, for a missing file, so
            // a bad path still ends up with the bundled image.
            try {
                inputStream = c.a.q.a.c_2.a("image/balloon.png", true);
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        Texture texture = new Texture(gl, inputStream);

        // The end index startFrame + frameCount - 1 makes the range inclusive: the defaults 0 and
        // 6 select frames 0 through 5.
        AnimatedSprite balloonFrames = new AnimatedSprite.Builder(gl)
                .setRegion(texture, 32, 32, startFrame, startFrame + frameCount - 1)
                .setFrameDuration(300L)
                .build();
        float dialogWidth = 0.3f;
        float dialogHeight = 0.3f;
        // Bounds run from -0.15 to 0.15 on both axes, so the sprite is centred on the node's
        // origin.
        setDrawable(new MeshSprite(gl, balloonFrames, -dialogWidth/2, -dialogHeight/2,
                dialogWidth/2, dialogHeight/2));

        // Closed only after Texture has read the stream.
        if(inputStream != null) {
            try {
                inputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
