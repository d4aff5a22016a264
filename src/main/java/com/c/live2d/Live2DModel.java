package com.c.live2d;

import android.util.Log;

import c.a.g.g_2;
import c.a.p.e_2;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.zaldarel.core.Texture;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.microedition.khronos.opengles.GL10;

/**
 * A Live2D model read from a Cubism 2 model.json (textures, motion groups, hit areas). The engine
 * stand-in draws no mesh, so the model keeps its own parameters and its hit areas' bounds: each hit
 * area carries "bounds": [left, top, right, bottom] in model units (x to the right, y up; the model
 * spans -1..1 across the screen at scale 1). Points given to hitTest and setDragPoint are in view
 * units; setDragVector gives the model's offset and scale in the view.
 */
public class Live2DModel {
    public ModelSetting modelSetting;
    private g_2 motionManager = new g_2();
    private final List<Texture> textures = new ArrayList<>();
    private final Map<String, Float> params = new HashMap<>();
    private String dir = "";
    private boolean builtin;
    private float dragX, dragY, offsetX, offsetY, scale = 1;

    public static class ModelSetting {
        public List<String> textures = new ArrayList<>();
        public Map<String, List<Motion>> motions = new LinkedHashMap<>();
        public List<HitArea> hit_areas = new ArrayList<>();

        public String[] getMotionGroupNames() {
            return motions.keySet().toArray(new String[0]);
        }

        public int getMotionCount(String group) {
            List<Motion> list = motions.get(group);
            return list == null ? 0 : list.size();
        }

        public int getHitAreaCount() {
            return hit_areas.size();
        }

        public String getHitAreaName(int i) {
            return hit_areas.get(i).name;
        }
    }

    public static class Motion {
        public String file;
    }

    public static class HitArea {
        public String name, id;
        public float[] bounds;
    }

    /** Reads path (in the assets when builtin, else a file) and loads its textures; throws on failure. */
    public void load(GL10 gl, String path, boolean builtin) throws IOException {
        release();
        this.builtin = builtin;
        dir = path.substring(0, path.lastIndexOf('/') + 1);
        ModelSetting setting;
        try (InputStream in = c.a.q.a.c_2.a(path, builtin)) {
            setting = new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
                    .readValue(in, ModelSetting.class);
        }
        for (String file : setting.textures) {
            try (InputStream in = c.a.q.a.c_2.a(dir + file, builtin)) {
                Texture texture = new Texture(gl, in);
                textures.add(texture);
                if (texture.getWidth() == 0) throw new IOException("Bad texture " + file);
            }
        }
        modelSetting = setting;
    }

    /** Initial pose: no motion, gaze ahead, parameters unset. */
    public void prepare() {
        motionManager = new g_2();
        dragX = dragY = 0;
        params.clear();
    }

    public void release() {
        for (Texture texture : textures) texture.release();
        textures.clear();
        modelSetting = null;
    }

    public g_2 getMotionManager() {
        return motionManager;
    }

    /** Plays a random motion of group, unless a motion of the same or higher priority runs (3 forces). */
    public void startMotion(String group, int priority) {
        int count = modelSetting.getMotionCount(group);
        if (count == 0 || priority < 3 && priority <= motionManager.a()) return;
        String file = modelSetting.motions.get(group).get((int) (Math.random() * count)).file;
        try (InputStream in = c.a.q.a.c_2.a(dir + file, builtin)) {
            motionManager.a(in, priority);
        } catch (IOException e) {
            Log.e("Live2DModel", "Cannot read motion " + file);
        }
    }

    public boolean hitTest(String area, float x, float y) {
        float mx = (x - offsetX) / scale, my = (y - offsetY) / scale;
        for (HitArea hit : modelSetting.hit_areas) {
            if (hit.name.equals(area) && hit.bounds != null) {
                float[] b = hit.bounds;
                return mx >= b[0] && mx <= b[2] && my <= b[1] && my >= b[3];
            }
        }
        return false;
    }

    public void setDragVector(float x, float y, float scale) {
        offsetX = x;
        offsetY = y;
        this.scale = scale;
    }

    /** Gaze toward the point, -1..1 on each axis. */
    public void setDragPoint(float x, float y) {
        dragX = Math.max(-1, Math.min(1, (x - offsetX) / scale));
        dragY = Math.max(-1, Math.min(1, (y - offsetY) / scale));
    }

    /**
     * Per frame: the idle group starts when no motion runs and idleMotion is on; the gaze turns head
     * and eyes; with autoBlink the eyes close for 150 ms every 4 s; with lipSync the mouth is open while
     * a motion plays (the stand-in plays no sound to follow).
     */
    public void update(boolean autoBlink, boolean lipSync, boolean idleMotion) {
        if (idleMotion && motionManager.b()) startMotion("idle", 1);
        params.put("PARAM_ANGLE_X", dragX * 30);
        params.put("PARAM_ANGLE_Y", dragY * 30);
        params.put("PARAM_EYE_BALL_X", dragX);
        params.put("PARAM_EYE_BALL_Y", dragY);
        float eye = autoBlink && e_2.c() % 4000 < 150 ? 0 : 1;
        params.put("PARAM_EYE_L_OPEN", eye);
        params.put("PARAM_EYE_R_OPEN", eye);
        params.put("PARAM_MOUTH_OPEN_Y", lipSync && !motionManager.b() ? 1f : 0f);
    }

    public float getParam(String id) {
        Float value = params.get(id);
        return value == null ? 0 : value;
    }

    /** The engine stand-in draws no mesh; the model's textures are bound as it would bind them. */
    public void draw(GL10 gl) {
        for (Texture texture : textures) texture.bind(gl);
    }
}
