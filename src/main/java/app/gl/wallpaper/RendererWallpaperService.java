package app.gl.wallpaper;

import android.opengl.GLSurfaceView;
import android.service.wallpaper.WallpaperService;
import android.util.Log;
import android.view.SurfaceHolder;

import javax.microedition.khronos.egl.EGLContext;

/**
 * Wallpaper whose engines draw with a GLSurfaceView.Renderer on the engine's surface. The GL thread
 * is a GLSurfaceView that takes the engine's SurfaceHolder; it is made only where EGL is available,
 * otherwise the renderer is kept and only its callers drive it.
 */
public abstract class RendererWallpaperService extends WallpaperService {

    public class RendererEngine extends WallpaperService.Engine {
        private GLSurfaceView.Renderer renderer;
        private int renderMode = GLSurfaceView.RENDERMODE_CONTINUOUSLY;
        private EngineView view;

        class EngineView extends GLSurfaceView {
            EngineView() {
                super(RendererWallpaperService.this);
            }

            @Override
            public SurfaceHolder getHolder() {
                return RendererEngine.this.getSurfaceHolder();
            }

            void release() {
                onDetachedFromWindow();
            }
        }

        public void setRenderer(GLSurfaceView.Renderer renderer) {
            this.renderer = renderer;
            if (view == null && eglAvailable()) {
                view = new EngineView();
                view.setRenderer(renderer);
                view.setRenderMode(renderMode);
            }
        }

        public GLSurfaceView.Renderer getRenderer() {
            return renderer;
        }

        /** 0: render when asked, 1: render continuously. */
        public void setRenderMode(int renderMode) {
            this.renderMode = renderMode;
            if (view != null) {
                view.setRenderMode(renderMode);
            }
        }

        public int getRenderMode() {
            return renderMode;
        }

        @Override
        public void onDestroy() {
            super.onDestroy();
            if (view != null) {
                view.release();
                view = null;
            }
        }
    }

    static boolean eglAvailable() {
        try {
            return EGLContext.getEGL() != null;
        } catch (Throwable t) {
            Log.w("RendererWallpaper", "No EGL, no GL thread: " + t);
            return false;
        }
    }
}
