package app.messenger.client;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

/**
 * The engine's end of the tunnel to the provider's HandlerMessenger. It registers its own messenger
 * (message 2), hears restart reports (5: memory restart, 6: lost engine) and asks for memory
 * checks (3). Every message carries the provider's hash in arg1.
 */
public class ClientMessengerConnection {
	private Messenger provider;
	private int hash;

	public void attach( final Looper looper, final Messenger provider, final int hash, final Object state) throws RemoteException {
		this.provider = provider;
		this.hash = hash;
		Messenger own = new Messenger(new Handler(looper) {
			@Override public void handleMessage( final Message msg) {
				if (msg.what == 5) {
					onOutOfMemory(msg.arg2, msg.arg1);
				} else if (msg.what == 6) {
					onErrorRecovery(msg.arg1);
				}
			}
		});
		provider.send(Message.obtain(null, 2, hash, 0, own));
	}

	/** The engine was restarted for its memory (kB) after seconds connected. */
	public void onOutOfMemory( final int memoryKb, final int seconds) {}

	/** The engine was lost and restarted after seconds connected. */
	public void onErrorRecovery( final int seconds) {}

	/** Asks the provider for a memory check; failures (no tunnel, provider gone) are ignored. */
	public void sendDisconnect() {
		try {
			provider.send(Message.obtain(null, 3, hash, 0));
		} catch (Throwable ex) {}
	}
}
