// Stand-in for the wallpaper IPC library's window connection: the system's
// android.service.wallpaper.IWallpaperConnection under another name (attachCallback = attachEngine,
// detachCallback = engineShown, openFile = setWallpaper).
package wallpaper.engine.ipc;

import android.app.WallpaperColors;
import android.graphics.RectF;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;
import android.service.wallpaper.IWallpaperConnection;
import android.service.wallpaper.IWallpaperEngine;

public interface WallpaperWindow {
	void attachCallback(WallpaperEngineCallback engine) throws RemoteException;

	void detachCallback(WallpaperEngineCallback engine) throws RemoteException;

	ParcelFileDescriptor openFile(String name) throws RemoteException;

	/** An IWallpaperConnection handing on to this interface; wallpaper colours are not passed on. */
	abstract class WindowCallbackBase extends IWallpaperConnection.Stub implements WallpaperWindow {
		@Override public void attachEngine(IWallpaperEngine engine, int displayId) throws RemoteException {
			attachCallback(WallpaperEngineCallback.of(engine));
		}

		@Override public void engineShown(IWallpaperEngine engine) throws RemoteException {
			detachCallback(WallpaperEngineCallback.of(engine));
		}

		@Override public ParcelFileDescriptor setWallpaper(String name) throws RemoteException {
			return openFile(name);
		}

		@Override public void onWallpaperColorsChanged(WallpaperColors colors, int displayId) {}

		@Override public void onLocalWallpaperColorsChanged(RectF area, WallpaperColors colors, int displayId) {}
	}

	/** The connection as a window; engines are reported to it for displayId. */
	static WallpaperWindow of(IWallpaperConnection connection, int displayId) {
		return connection instanceof WallpaperWindow ? (WallpaperWindow) connection : new Remote(connection, displayId);
	}

	static IWallpaperConnection toConnection(WallpaperWindow window) {
		return window instanceof IWallpaperConnection ? (IWallpaperConnection) window : ((Remote) window).connection;
	}

	final class Remote implements WallpaperWindow {
		final IWallpaperConnection connection;
		private final int displayId;

		Remote(IWallpaperConnection connection, int displayId) {
			this.connection = connection;
			this.displayId = displayId;
		}

		@Override public void attachCallback(WallpaperEngineCallback engine) throws RemoteException {
			connection.attachEngine(WallpaperEngineCallback.toEngine(engine), displayId);
		}

		@Override public void detachCallback(WallpaperEngineCallback engine) throws RemoteException {
			connection.engineShown(WallpaperEngineCallback.toEngine(engine));
		}

		@Override public ParcelFileDescriptor openFile(String name) throws RemoteException {
			return connection.setWallpaper(name);
		}
	}
}
