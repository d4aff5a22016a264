// Stand-in for the wallpaper IPC library's engine service binder: the system's
// android.service.wallpaper.IWallpaperService under another name (attachWindow = attach).
package wallpaper.engine.ipc;

import android.app.WallpaperInfo;
import android.app.WallpaperManager;
import android.graphics.Rect;
import android.os.IBinder;
import android.os.RemoteException;
import android.service.wallpaper.IWallpaperConnection;
import android.service.wallpaper.IWallpaperService;
import android.view.WindowManager;

public interface WallpaperEngineBinder {
	void attachWindow(WallpaperWindow window, IBinder windowToken, int displayId, boolean isPreview, int width, int height, Rect padding) throws RemoteException;

	/** A wallpaper service's binder: the system's attach is handed on to attachWindow. */
	abstract class EngineBinderStub extends IWallpaperService.Stub implements WallpaperEngineBinder {
		@Override public void attach(IWallpaperConnection connection, IBinder windowToken, int windowType, boolean isPreview, int width, int height, Rect padding, int displayId, int which, WallpaperInfo info) throws RemoteException {
			attachWindow(WallpaperWindow.of(connection, displayId), windowToken, displayId, isPreview, width, height, padding);
		}

		// The window goes away with its engine (WallpaperEngineCallback.release).
		@Override public void detach(IBinder windowToken) {}

		/** Wraps a wallpaper service's binder; the window is attached as the system wallpaper. */
		public static WallpaperEngineBinder fromBinder(IBinder binder) {
			IWallpaperService service = IWallpaperService.Stub.asInterface(binder);
			return (window, token, displayId, isPreview, width, height, padding) -> service.attach(WallpaperWindow.toConnection(window), token,
					WindowManager.LayoutParams.TYPE_WALLPAPER, isPreview, width, height, padding, displayId, WallpaperManager.FLAG_SYSTEM, null);
		}
	}
}
