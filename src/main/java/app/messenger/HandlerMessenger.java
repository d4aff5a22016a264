/*
 * Turns messages on the messenger thread into service-state updates or event-loop commands:
 * message 1 stores the shared state, and messages 2 to 4 act only when arg1 equals that state's
 * hash code, the token sent out with the messenger.
 */
package app.messenger;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.SystemClock;
import android.util.Log;

final class HandlerMessenger
extends Handler {
	private WallpaperEngineService.ServiceState state;
	private long lastMemoryCheck;

	HandlerMessenger( final Looper looper) {
		super(looper);
	}

	@Override public final void handleMessage( final Message msg) {
		switch (msg.what) {
			// hand over the service state
			case 1: {
				// Only the first state handed over is kept; later type 1 messages are ignored.
				if (state == null) {
					state = (WallpaperEngineService.ServiceState) msg.obj;
				}
				break;
			}
			// client messenger for event reports
			case 2: {
				if (msg.arg1 == state.hashCode()) {
					try {
						state.clientMessenger = (Messenger) msg.obj;
					} catch (Throwable ex) {}
				}
				break;
			}
			// memory check, at most once every 30 seconds
			case 3: {
				if (msg.arg1 == state.hashCode()) {
					long now = SystemClock.elapsedRealtime();
					// lastMemoryCheck starts at 0; a request at 45000 ms after a check at 10000 ms
					// passes, since 35000 > 30000.
					if ((now - lastMemoryCheck) > 30000) {
						state.commandQueue.enqueue(new WallpaperEngineService.ScreenCheckNode());
						lastMemoryCheck = now;
						Log.d("IWPprSrvice", "memory check");
					}
				}
				break;
			}
			// restart request
			case 4: {
				if (msg.arg1 == state.hashCode()) {
					WallpaperEngineService.RestartNode node = new WallpaperEngineService.RestartNode();
					node.eventType = 0;
					state.commandQueue.enqueue(node);
				}
				break;
			}
		}
	}
}
