// Stand-in for the wallpaper IPC library's engine handle: the system's
// android.service.wallpaper.IWallpaperEngine under another name (setSize = setDesiredSize,
// setInsets = setDisplayPadding, setVisible = setVisibility, dispatchTouch = dispatchPointer,
// dispatchCommand = dispatchWallpaperCommand, release = destroy).
package wallpaper.engine.ipc;

import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Bundle;
import android.os.RemoteException;
import android.service.wallpaper.IWallpaperEngine;
import android.view.MotionEvent;
import android.view.SurfaceControl;

import java.util.List;

public interface WallpaperEngineCallback {
	void setSize(int width, int height) throws RemoteException;

	void setInsets(Rect insets) throws RemoteException;

	void setVisible(boolean visible) throws RemoteException;

	void dispatchTouch(MotionEvent event) throws RemoteException;

	void dispatchCommand(String action, int x, int y, int z, Bundle extras) throws RemoteException;

	void release() throws RemoteException;

	/** An IWallpaperEngine handing on to this interface; the calls it lacks do nothing. */
	abstract class EngineCallbackStub extends IWallpaperEngine.Stub implements WallpaperEngineCallback {
		@Override public void setDesiredSize(int width, int height) throws RemoteException {
			setSize(width, height);
		}

		@Override public void setDisplayPadding(Rect padding) throws RemoteException {
			setInsets(padding);
		}

		@Override public void setVisibility(boolean visible) throws RemoteException {
			setVisible(visible);
		}

		@Override public void dispatchPointer(MotionEvent event) throws RemoteException {
			dispatchTouch(event);
		}

		@Override public void dispatchWallpaperCommand(String action, int x, int y, int z, Bundle extras) throws RemoteException {
			dispatchCommand(action, x, y, z, extras);
		}

		@Override public void destroy() throws RemoteException {
			release();
		}

		@Override public void onScreenTurningOn() {}

		@Override public void onScreenTurnedOn() {}

		@Override public void setInAmbientMode(boolean inAmbientMode, long animationDuration) {}

		@Override public void requestWallpaperColors() {}

		@Override public void setZoomOut(float scale) {}

		@Override public void resizePreview(Rect position) {}

		@Override public void removeLocalColorsAreas(List<RectF> regions) {}

		@Override public void addLocalColorsAreas(List<RectF> regions) {}

		@Override public SurfaceControl mirrorSurfaceControl() {
			return null;
		}

		@Override public void applyDimming(float dimAmount) {}

		@Override public void setWallpaperFlags(int which) {}
	}

	static WallpaperEngineCallback of(IWallpaperEngine engine) {
		return engine == null || engine instanceof WallpaperEngineCallback ? (WallpaperEngineCallback) engine : new Remote(engine);
	}

	static IWallpaperEngine toEngine(WallpaperEngineCallback callback) {
		return callback == null || callback instanceof IWallpaperEngine ? (IWallpaperEngine) callback : ((Remote) callback).engine;
	}

	final class Remote implements WallpaperEngineCallback {
		final IWallpaperEngine engine;

		Remote(IWallpaperEngine engine) {
			this.engine = engine;
		}

		@Override public void setSize(int width, int height) throws RemoteException {
			engine.setDesiredSize(width, height);
		}

		@Override public void setInsets(Rect insets) throws RemoteException {
			engine.setDisplayPadding(insets);
		}

		@Override public void setVisible(boolean visible) throws RemoteException {
			engine.setVisibility(visible);
		}

		@Override public void dispatchTouch(MotionEvent event) throws RemoteException {
			engine.dispatchPointer(event);
		}

		@Override public void dispatchCommand(String action, int x, int y, int z, Bundle extras) throws RemoteException {
			engine.dispatchWallpaperCommand(action, x, y, z, extras);
		}

		@Override public void release() throws RemoteException {
			engine.destroy();
		}
	}
}
