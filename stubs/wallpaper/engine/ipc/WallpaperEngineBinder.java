// Stand-in for the wallpaper IPC library's engine service binder: the system's
// android.service.wallpaper.IWallpaperService under another name (attachWindow = attach).
package wallpaper.engine.ipc;

import android.app.WallpaperInfo;
import android.app.WallpaperManager;
import android.graphics.Rect;
import android.os.IBinder;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;
import android.service.wallpaper.IWallpaperConnection;
import android.service.wallpaper.IWallpaperService;
import android.view.WindowManager;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public interface WallpaperEngineBinder {
	void attachWindow(WallpaperWindow window, IBinder windowToken, int displayId, boolean isPreview, int width, int height, Rect padding) throws RemoteException;

	/** A wallpaper service's binder: the system's attach is handed on to attachWindow. */
	abstract class EngineBinderStub extends IWallpaperService.Stub implements WallpaperEngineBinder {
		/** The engine reported to each window, by the window's token. */
		private final Map<IBinder, WallpaperEngineCallback> engines = Collections.synchronizedMap(new HashMap<>());

		@Override public void attach(IWallpaperConnection connection, IBinder windowToken, int windowType, boolean isPreview, int width, int height, Rect padding, int displayId, int which, WallpaperInfo info) throws RemoteException {
			WallpaperWindow window = WallpaperWindow.of(connection, displayId);
			attachWindow(new WallpaperWindow() {
				@Override public void attachCallback(WallpaperEngineCallback engine) throws RemoteException {
					engines.put(windowToken, engine);
					window.attachCallback(engine);
				}

				@Override public void detachCallback(WallpaperEngineCallback engine) throws RemoteException {
					window.detachCallback(engine);
				}

				@Override public ParcelFileDescriptor openFile(String name) throws RemoteException {
					return window.openFile(name);
				}
			}, windowToken, displayId, isPreview, width, height, padding);
		}

		/** The system drops a window: its engine is released, as the engine's own destroy does. */
		@Override public void detach(IBinder windowToken) throws RemoteException {
			WallpaperEngineCallback engine = engines.remove(windowToken);
			if (engine != null) {
				engine.release();
			}
		}

		/** Wraps a wallpaper service's binder; the window is attached as the system wallpaper. */
		public static WallpaperEngineBinder fromBinder(IBinder binder) {
			IWallpaperService service = IWallpaperService.Stub.asInterface(binder);
			return (window, token, displayId, isPreview, width, height, padding) -> service.attach(WallpaperWindow.toConnection(window), token,
					WindowManager.LayoutParams.TYPE_WALLPAPER, isPreview, width, height, padding, displayId, WallpaperManager.FLAG_SYSTEM, null);
		}
	}
}
