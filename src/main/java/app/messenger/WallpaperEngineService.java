/*
 * Sits between the system's wallpaper binding and a separate engine service in the same package,
 * which it binds on the caller's behalf. Each attachWindow call from the system becomes an
 * AttachRequest on a command queue; one EventLoop thread drains that queue, forwards requests to
 * the engine binder and keeps them in a list so they can be re-attached after the engine is
 * rebound. Connection callbacks, a screen-off receiver and a messenger handler feed the same queue
 * with reset, memory-check and restart commands. ServiceState holds what these threads share; the
 * request list and bind bookkeeping change under its lock object.
 */
package app.messenger;

import android.app.ActivityManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.hardware.display.DisplayManager;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Debug;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.ParcelFileDescriptor;
import android.os.PowerManager;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.Display;
import android.view.MotionEvent;

import java.io.FileDescriptor;
import java.io.PrintWriter;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicReference;

import app.messenger.client.ClientMessengerConnection;
import app.util.CleanupThread;
import app.util.IntentReceiver;
import app.util.Reflector;
import app.util.ReleasingQueue;
import app.util.RingBuffer;
import app.util.WorkQueue;
import wallpaper.engine.ipc.WallpaperEngineBinder;
import wallpaper.engine.ipc.WallpaperEngineCallback;
import wallpaper.engine.ipc.WallpaperWindow;

public class WallpaperEngineService
extends Service {
	/**
	 * Both names serve as extra keys that sendServiceIntent writes and establishTunnel reads back,
	 * so the two sides must use the same strings.
	 */
	private static final String messengerName = Messenger.class.getSimpleName();
	private static final String tunnelClassName = ServiceState.class.getCanonicalName();
	public static final String SERVICE_INTERFACE = "android.service.wallpaper.WallpaperService";
	private ServiceState state;
	/**
	 * Optional bind flags looked up by reflection in onCreate; null when the Context constant
	 * cannot be read, and then left out of bindFlags.
	 */
	private Integer bindShowingUiFlag;
	private Integer bindForegroundFlag;

	/**
	 * Prefers the class named in preferences by createBinder, falling back to
	 * getDefaultServiceClass.
	 */
	private static Class resolveServiceClass( final ServiceState state) {
		return (state.serviceClass != null) ? state.serviceClass : state.service.getDefaultServiceClass();
	}

	/**
	 * Counts the bind and installs a fresh EngineConnection before binding, undoing both if
	 * binding fails or throws; the pending count is later consumed by the AttachRequest and
	 * EngineOnlineNode branches of the event loop.
	 */
	private static boolean bindWallpaperService( final ServiceState state, final int count) {
		boolean ret = false;
		Intent intent = new Intent(WallpaperEngineService.SERVICE_INTERFACE);
		intent.setPackage(state.context.getPackageName());
		intent.setClass(state.context, resolveServiceClass(state));
		state.connection = new EngineConnection(state);
		state.bindCount += count;
		try {
			ret = state.context.bindService(intent, state.connection, state.bindFlags);
		} catch (Throwable ex) {
			ret = false;
		}
		if (!ret) {
			state.connection = null;
			state.bindCount -= count;
		}
		return ret;
	}

	/**
	 * Returns the exception from unbindService instead of throwing; connection is cleared either
	 * way, and nothing happens when none is held.
	 */
	private static Throwable unbindWallpaper( final ServiceState state) {
		Throwable death = null;
		if (state.connection != null) {
			try {
				state.context.unbindService(state.connection);
			} catch (Throwable ex) {
				death = ex;
			}
			state.connection = null;
		}
		return death;
	}

	/**
	 * Total private dirty memory of the process in kB as reported by ActivityManager, or 0 when
	 * the lookup fails.
	 */
	private static long readPrivateDirty( final Context context, final int pid) {
		long dirty = 0;
		int[] pidArray = new int[] { pid };
		try {
			ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
			Debug.MemoryInfo[] info = am.getProcessMemoryInfo(pidArray);
			dirty = info[0].getTotalPrivateDirty();
		} catch (Throwable ex) { }
		return dirty;
	}

	/**
	 * Starts the engine service class with the handler's messenger and the state's hash code as
	 * extras; HandlerMessenger only accepts messages whose arg1 equals that hash code. A start
	 * failure is logged and returned, not thrown.
	 */
	private static Throwable sendServiceIntent( final ServiceState state) {
		Throwable death = null;
		Intent intentSend;
		intentSend = new Intent(state.service.getClass().getCanonicalName());
		intentSend.setPackage(state.context.getPackageName());
		intentSend.setClass(state.context, resolveServiceClass(state));
		intentSend.putExtra(messengerName, state.messenger);
		intentSend.putExtra(tunnelClassName, state.hashCode());
		try {
			state.context.startService(intentSend);
		} catch (Throwable ex) {
			death = ex;
			Log.w("IWPprSrvice", "unable to receive info.", death);
		}
		return death;
	}

	/**
	 * Returns null unless both extras are present; otherwise attaches the given connection with
	 * the messenger and token from the intent and returns it even if attach threw.
	 */
	public static ClientMessengerConnection establishTunnel( final ClientMessengerConnection connection, final Looper looper, final Intent intent, final Object state) {
		ClientMessengerConnection tunnel = null;
		if (intent.hasExtra(messengerName) && intent.hasExtra(tunnelClassName)) {
			tunnel = connection;
			try {
				tunnel.attach(looper, (Messenger) intent.getParcelableExtra(messengerName), intent.getIntExtra(tunnelClassName, 0), state);
			} catch (Throwable ex) {}
		}
		return tunnel;
	}

	/**
	 * Asks the event loop to check engine memory and screen state; queued by HandlerMessenger and
	 * by the screen-off receiver.
	 */
	static final class ScreenCheckNode
	extends WorkQueue.Node {
		ScreenCheckNode () {}

		@Override public final WorkQueue.Node copyInto( final WorkQueue.Node target) {
			ScreenCheckNode node = (ScreenCheckNode) target;
			return super.copyInto(node == null ? new ScreenCheckNode() : node);
		}
	}

	/**
	 * Asks the event loop to release all engine windows, unbind and rebind the engine. eventType
	 * is 0 for a restart requested through the messenger, 1 for a screen-off memory restart and 2
	 * after the engine was lost.
	 */
	static final class RestartNode
	extends WorkQueue.Node {
		int eventType;
		/**
		 * Milliseconds since the last engine connection; memoryKb is the engine's private dirty
		 * memory and stays 0 for a type 2 restart.
		 */
		long elapsedTime;
		long memoryKb;
		RestartNode () {}

		@Override public final WorkQueue.Node copyInto( final WorkQueue.Node target) {
			RestartNode node = (RestartNode) target;
			if (node == null) {
				node = new RestartNode();
			}
			node.eventType = eventType;
			node.elapsedTime = elapsedTime;
			node.memoryKb = memoryKb;
			return super.copyInto(node);
		}
	}

	/**
	 * Queued when the engine service disconnects; becomes a type 2 restart if the engine has not
	 * returned after a three second pause.
	 */
	private static final class ResetNode
	extends WorkQueue.Node {
		private ResetNode () {}

		@Override public final WorkQueue.Node copyInto( final WorkQueue.Node target) {
			ResetNode node = (ResetNode) target;
			return super.copyInto(node == null ? new ResetNode() : node);
		}
	}

	/**
	 * Queued after every engine connection, right after AttachNode, so stored requests can be
	 * re-attached once a restart has rebound the engine.
	 */
	private static final class EngineOnlineNode
	extends WorkQueue.Node {
		private EngineOnlineNode () {}

		@Override public final WorkQueue.Node copyInto( final WorkQueue.Node target) {
			EngineOnlineNode node = (EngineOnlineNode) target;
			return super.copyInto(node == null ? new EngineOnlineNode() : node);
		}
	}

	/**
	 * Makes the event loop send the messenger intent to the newly connected engine service.
	 */
	private static final class AttachNode
	extends WorkQueue.Node {
		private AttachNode () {}

		@Override public final WorkQueue.Node copyInto( final WorkQueue.Node target) {
			AttachNode node = (AttachNode) target;
			return super.copyInto(node == null ? new AttachNode() : node);
		}
	}

	/**
	 * One system attachWindow call, kept in the requests list while its window lives. engineWindow
	 * is replaced after each restart, listenerHolder keeps the last window state across restarts,
	 * and attachLatch lets the binder thread wait for the event loop.
	 */
	private static final class AttachRequest
	extends WorkQueue.Node {
		WallpaperWindow windowSession;
		IBinder windowToken;
		int displayId;
		boolean isPreview;
		int surfaceWidth;
		int surfaceHeight;
		Rect surfaceRect;
		Semaphore attachLatch;
		EngineListener listenerHolder;
		WindowCallbackStub listenerStub;
		WallpaperEngineCallback engineWindow;
		private AttachRequest () {}

		@Override public final WorkQueue.Node copyInto( final WorkQueue.Node target) {
			AttachRequest request = (AttachRequest) target;
			if (request == null) {
				request = new AttachRequest();
			}
			request.windowSession = windowSession;
			request.windowToken = windowToken;
			request.displayId = displayId;
			request.isPreview = isPreview;
			request.surfaceWidth = surfaceWidth;
			request.surfaceHeight = surfaceHeight;
			request.surfaceRect = surfaceRect;
			request.attachLatch = attachLatch;
			request.listenerHolder = listenerHolder;
			request.listenerStub = listenerStub;
			request.engineWindow = engineWindow;
			return super.copyInto(request);
		}
	}

	/**
	 * Registered with the system window session; caches the last size, insets and visibility so
	 * WindowCallbackStub can replay them to a new engine window, and forwards each event to the
	 * current engine window while the request is alive.
	 */
	private static final class EngineListener
	extends WallpaperEngineCallback.EngineCallbackStub {
		private ServiceState owner;
		AttachRequest request;
		Integer width;
		Integer height;
		Rect insets;
		Boolean visible;

		EngineListener( final ServiceState owner, final AttachRequest request) {
			super();
			this.owner = owner;
			this.request = request;
		}

		@Override public final void setSize( final int width, final int height) {
			this.width = Integer.valueOf(width);
			this.height = Integer.valueOf(height);
			// After release request is null, so values are still cached but no longer forwarded.
			if (request != null) {
				try {
					request.engineWindow.setSize(width, height);
				} catch (Throwable ex) {}
			}
		}

		@Override public final void setInsets( final Rect insets) {
			// Keeps a copy, so later changes to the caller's rect do not alter the insets replayed
			// on restart.
			this.insets = new Rect(insets);
			if (request != null) {
				try {
					request.engineWindow.setInsets(this.insets);
				} catch (Throwable ex) {}
			}
		}

		@Override public final void setVisible( final boolean visible) {
			this.visible = Boolean.valueOf(visible);
			if (request != null) {
				try {
					request.engineWindow.setVisible(visible);
				} catch (Throwable ex) {}
			}
		}

		@Override public final void dispatchTouch (final MotionEvent event) {
			if (request != null) {
				try {
					// MotionEvent.obtain gives the engine its own copy of the event.
					request.engineWindow.dispatchTouch(MotionEvent.obtain(event));
				} catch (Throwable ex) {}
			}
		}

		@Override public final void dispatchCommand( final String action, final int x, final int y, final int z, final Bundle extras) {
			if (request != null) {
				try {
					request.engineWindow.dispatchCommand(action, x, y, z, extras == null ? null : new Bundle(extras));
				} catch (Throwable ex) {}
			}
		}

		/**
		 * Unlinks this listener from its request, releases the engine window and removes the
		 * request from the owner's list by identity; setting i to the size ends the scan after the
		 * first match. Later calls do nothing because request is cleared.
		 */
		@Override public final void release () {
			if (request != null) {
				request.listenerHolder = null;
				if (request.engineWindow != null) {
					try {
						request.engineWindow.release();
					} catch (Throwable ex) {}
				}
				synchronized (owner.lock) {
					for (int i = 0; i < owner.requests.size; i++) {
						if (owner.requests.get(i) == request) {
							owner.requests.remove(i);
							i = (int) owner.requests.size;
						}
					}
				}
				request = null;
			}
		}
	}

	/**
	 * Handed to the engine in attachWindow; the engine reports its window through attachCallback
	 * and detachCallback and reads session files through openFile.
	 */
	private static final class WindowCallbackStub
	extends WallpaperWindow.WindowCallbackBase {
		private ServiceState owner;
		private AttachRequest request;
		private boolean attached;

		WindowCallbackStub( final ServiceState owner, final AttachRequest request) {
			super();
			this.owner = owner;
			this.request = request;
		}

		@Override public final void attachCallback( final WallpaperEngineCallback engineWindow) {
			// The calling pid names the engine process whose memory the event loop measures, and
			// is recorded even when the call is otherwise ignored.
			owner.enginePid = Integer.valueOf(Binder.getCallingPid());
			if (request == null || engineWindow == null) {
				return;
			}
			boolean defer = false;
			request.engineWindow = engineWindow;
			// No listener yet means this is the request's first engine window, so one is created
			// and registered with the session; otherwise the engine was restarted and the cached
			// state is replayed below.
			if (request.listenerHolder == null) {
				defer = true;
				request.listenerHolder = new EngineListener(owner, request);
			}
			if (defer) {
				try {
					request.windowSession.attachCallback(request.listenerHolder);
				} catch (Throwable ex) {}
			} else {
				// replay the last known window state to the new engine window
				attached = true;
				EngineListener listener = request.listenerHolder;
				AttachRequest request = listener.request;
				if (request != null) {
					if (listener.width != null && listener.height != null) {
						try {
							request.engineWindow.setSize(listener.width.intValue(), listener.height.intValue());
						} catch (Throwable ex) {}
					}
					if (listener.insets != null) {
						try {
							request.engineWindow.setInsets(listener.insets);
						} catch (Throwable ex) {}
					}
					if (listener.visible != null) {
						try {
							request.engineWindow.setVisible(listener.visible.booleanValue());
						} catch (Throwable ex) {}
					}
				}
			}
		}

		@Override public final void detachCallback( final WallpaperEngineCallback engine) {
			if (request != null && engine != null) {
				// If the window did not come from a replay, the listener registered by
				// attachCallback is removed from the session; after a replay only the flag is
				// reset.
				if (!attached) {
					try {
						request.windowSession.detachCallback(request.listenerHolder);
					} catch (Throwable ex) {}
				} else {
					attached = false;
				}
			}
			int action;
			Message message;
			// forward pending restart events to the client, stopping at the first one that cannot be sent
			for (WorkQueue.Node queue = owner.restartReports.peek(); queue != null; queue = owner.restartReports.peek()) {
				action = 0;
				// Type 1 maps to message 5 and type 2 to message 6; type 0 sends nothing and is
				// just dropped.
				switch (((RestartNode)queue).eventType) {
					case 1: {
						action = 5;
						break;
					}
					case 2: {
						action = 6;
						break;
					}
					case 0: {
						break;
					}
				}
				message = null;
				if (action > 0) {
					message = Message.obtain();
					message.what = action;
					// arg1 is whole seconds since the engine connected, so 125400 ms is sent as
					// 125; arg2 carries the memory in kB.
					message.arg1 = (int) (((RestartNode)queue).elapsedTime / 1000);
					message.arg2 = (int) ((RestartNode)queue).memoryKb;
					try {
						owner.clientMessenger.send(message);
						message = null;
					} catch (Throwable ex) {}
				}
				// message is null after a successful send or for type 0, so the node is dequeued;
				// a failed send leaves it at the head for the next detach.
				if (message == null) {
					owner.restartReports.dequeue();
				} else {
					break;
				}
			}
		}

		/**
		 * Returns the session's descriptor, or null when it fails or the request is gone.
		 */
		@Override public final ParcelFileDescriptor openFile ( final String name) {
			if (request != null) {
				try {
					return request.windowSession.openFile(name);
				} catch (Throwable ex) {}
			}
			return null;
		}
	}

	/**
	 * Each connect starts the event loop and queues AttachNode then EngineOnlineNode; each
	 * disconnect drops the engine binder and queues a ResetNode.
	 */
	private static final class EngineConnection
	implements ServiceConnection {
		private ServiceState owner;

		EngineConnection( final ServiceState owner) {
			this.owner = owner;
		}

		@Override public final void onServiceConnected ( final ComponentName className, final IBinder service) {
			owner.engine = WallpaperEngineBinder.EngineBinderStub.fromBinder(service);
			owner.connectedAt = SystemClock.elapsedRealtime();
			if (owner.loop.state.get() == 0) {
				owner.loop.startIfIdle();
			}
			owner.commandQueue.enqueue(new AttachNode());
			owner.commandQueue.enqueue(new EngineOnlineNode());
		}

		@Override public final void onServiceDisconnected( final ComponentName className) {
			owner.engine = null;
			owner.commandQueue.enqueue(new ResetNode());
		}
	}

	/**
	 * The single worker that drains commandQueue; shouldContinue reports whether this pass handled
	 * any command.
	 */
	private static final class EventLoop
	extends CleanupThread {
		private ServiceState owner;

		EventLoop( final Integer processor, final ServiceState state, final String tag) {
			super(processor, state.lastError, tag);
			this.owner = state;
		}

		@Override public final boolean shouldContinue() {
			boolean work = false;
			// restart makes later ScreenCheckNode and ResetNode commands in this pass do nothing;
			// restarted lets only the first RestartNode of a pass run.
			boolean restart = false;
			boolean restarted = false;
			RestartNode node = null;
			AttachRequest request;
			for (WorkQueue.Node command = owner.commandQueue.dequeue(); command != null; command = owner.commandQueue.dequeue()) {
				work = true;
				if (command instanceof AttachRequest) {
					request = (AttachRequest) command;
					synchronized (owner.lock) {
						// link the request in as the last entry of the list
						RingBuffer<AttachRequest> requests = owner.requests;
						RingBuffer.Entry entry = new RingBuffer.Entry();
						entry.next.set(requests.head.get().next.get());
						entry.previous.set(requests.head.get());
						entry.value.set(request);
						requests.head.get().next.get().previous.set(entry);
						requests.head.get().next.set(entry);
						requests.size += 1L;
						// Each new request consumes one pending client bind, never going below
						// zero.
						owner.bindCount = Math.max(0, owner.bindCount - 1);
					}
					request.listenerStub = new WindowCallbackStub(owner, request);
					// try the attach a few times before giving up
					int retries = 5;
					Throwable failure;
					do {
						try {
							owner.engine.attachWindow(request.listenerStub, request.windowToken, request.displayId, request.isPreview, request.surfaceWidth, request.surfaceHeight, request.surfaceRect);
							failure = null;
						} catch (Throwable ex) {
							failure = ex;
						}
						// With five tries the binder thread waits through up to four 3 s sleeps,
						// about 12 s, before the failure is logged and dropped.
						if (failure != null) {
							retries--;
							if (retries > 0) {
								try {
									Thread.sleep(3000);
								} catch (Throwable ex) {}
							} else {
								Log.w(getName(), "fail to attach " + request.windowSession, failure);
								failure = null;
							}
						}
					} while (failure != null);
					try {
						// Released whether or not the attach succeeded, so the blocked
						// attachWindow caller returns.
						request.attachLatch.release();
					} catch (Throwable ex) {}
				} else if (command instanceof AttachNode) {
					sendServiceIntent(owner);
				} else if (command instanceof RestartNode) {
					if (!restarted) {
						restart = true;
						// If no engine pid is ever known, memoryBase 2 gives a target of 8 / 12 =
						// 0 while memoryCheck stays 1, so the wait below sleeps all 15 times.
						long memoryBase = 2;
						long memoryCheck = 1;

						if (owner.enginePid != null) {
							memoryBase = readPrivateDirty(owner.context, owner.enginePid.intValue());
						}
						synchronized (owner.lock) {
							// idle is set when no client bind is pending; EngineOnlineNode
							// re-attaches stored requests only in that case.
							owner.idle = !(owner.bindCount > 0);
							for (int i = 0; i < owner.requests.size; i++) {
								request = owner.requests.get(i);
								try {
									request.engineWindow.release();
								} catch (Throwable ex) {}
								request.engineWindow = null;
							}
							unbindWallpaper(owner);
						}
						long memoryStart = SystemClock.elapsedRealtime();
						// wait until the engine process has given back most of its memory
						long memoryTarget = (4 * memoryBase) / 12;
						long memoryNow;
						// The target is a third of the starting figure, e.g. 300000 kB gives
						// 100000 kB; polling is once a second for at most 15 tries.
						int tries = 15;
						do {
							if (owner.enginePid != null) {
								memoryCheck = readPrivateDirty(owner.context, owner.enginePid.intValue());
							}
							if (memoryCheck > memoryTarget) {
								try {
									Thread.sleep(1000);
								} catch (Throwable ex) {}
								tries--;
							}
						} while (memoryCheck > memoryTarget && tries > 0);
						memoryNow = (SystemClock.elapsedRealtime() - memoryStart);
						Log.d(getName(), "restart " + memoryBase + " -> " + memoryCheck + " in " + memoryNow + " ms");

						synchronized (owner.lock) {
							if (owner.connection == null) {
								// The node is kept in restartReports so detachCallback can report it to the
								// client. The rebind uses count 0, so bindCount is unchanged.
								owner.restartReports.enqueue(command);
								bindWallpaperService(owner, 0);
							}
							restarted = true;
						}
					}
				} else if (command instanceof EngineOnlineNode) {
					synchronized (owner.lock) {
						// idle stays false until a restart or reset sets it. With no pending
						// client bind and idle set, each stored request is attached to the new
						// engine; otherwise one pending bind is consumed.
						if (!(owner.bindCount > 0 || !owner.idle)) {
							for (int i = 0; i < owner.requests.size; i++) {
								request = owner.requests.get(i);
								try {
									owner.engine.attachWindow(request.listenerStub, request.windowToken, request.displayId, request.isPreview, request.surfaceWidth, request.surfaceHeight, request.surfaceRect);
								} catch (Throwable ex) {
									Log.e(getName(), "IWP engine online failure", ex);
								}
							}
						} else {
							owner.bindCount = Math.max(0, owner.bindCount - 1);
						}
					}
				} else if (command instanceof ScreenCheckNode) {
					if (!restart) {
						boolean off = false;
						long memory = 0;
						if (owner.enginePid != null) {
							memory = readPrivateDirty(owner.context, owner.enginePid.intValue());
							// 200000 kB of private dirty memory is the threshold; below it, or
							// with no pid, no restart follows.
							off = memory > 200000;
						}
						if (off) {
							boolean unknown = false;
							// Display 0's state decides on API 20 and newer; on older releases or
							// if that throws, PowerManager.isScreenOn decides.
							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
								try {
									off = (Display.STATE_OFF == ((DisplayManager) owner.context.getSystemService(Context.DISPLAY_SERVICE)).getDisplays()[0].getState());
								} catch (Throwable ex) {
									unknown = true;
								}
							} else {
								unknown = true;
							}
							if (unknown) {
								try {
									PowerManager manager = (PowerManager) owner.context.getSystemService(Context.POWER_SERVICE);
									off = !manager.isScreenOn();
								} catch (Throwable ex) {}
							}
						}
						if (off) {
							node = new RestartNode();
							node.eventType = 1;
							node.elapsedTime = (SystemClock.elapsedRealtime() - owner.connectedAt);
							node.memoryKb = memory;
							owner.commandQueue.enqueue(node);
							// Keeps later screen checks and resets in this pass from queuing a
							// second restart.
							restart = true;
						}
					}
				} else if (command instanceof ResetNode) {
					if (!restart) {
						try {
							// After the pause, a type 2 restart is queued only if requests remain
							// and the engine has still not reconnected.
							Thread.sleep(3000);
						} catch (Throwable ex) {}

						boolean reset = false;
						synchronized (owner.lock) {
							owner.idle = !(owner.bindCount > 0);
							reset = owner.requests.size > 0 && owner.engine == null;
						}
						if (reset) {
							node = new RestartNode();
							node.eventType = 2;
							node.elapsedTime = (SystemClock.elapsedRealtime() - owner.connectedAt);
							owner.commandQueue.enqueue(node);
							restart = true;
						}
					}
				}
			}
			return work;
		}
	}

	/**
	 * The binder returned from onBind; turns each attachWindow call into an AttachRequest for the
	 * event loop.
	 */
	private static final class EngineWindowCallback
	extends WallpaperEngineBinder.EngineBinderStub {
		private ServiceState owner;

		EngineWindowCallback( final ServiceState owner) {
			super();
			this.owner = owner;
		}

		@Override public final void attachWindow( final WallpaperWindow sessionWindow, final IBinder windowToken, final int displayId, final boolean isPreview, final int surfaceWidth, final int surfaceHeight, final Rect surfaceRect) {
			AttachRequest request = new AttachRequest();
			request.windowSession = sessionWindow;
			request.windowToken = windowToken;
			request.displayId = displayId;
			request.isPreview = isPreview;
			request.surfaceWidth = surfaceWidth;
			request.surfaceHeight = surfaceHeight;
			request.surfaceRect = new Rect(surfaceRect);
			// The latch starts with no permits, so acquire waits for the loop's release after its
			// attach attempts.
			request.attachLatch = new Semaphore(0);
			owner.commandQueue.enqueue(request);
			// block the caller until the event loop has handled the request
			try {
				request.attachLatch.acquire();
			} catch (Throwable ex) {}
		}
	}

	/**
	 * Built with the messenger handler; queues a ScreenCheckNode for each screen-off intent it
	 * receives.
	 */
	private static final class ScreenOffReceiver
	extends IntentReceiver {
		private ServiceState owner;

		private ScreenOffReceiver( final ServiceState state, final String[] actions) {
			super(state.context, actions, state.handler);
			owner = state;
		}

		@Override public final void onIntent( final Intent intent) {
			if (TextUtils.equals(Intent.ACTION_SCREEN_OFF, intent.getAction())) {
				owner.commandQueue.enqueue(new ScreenCheckNode());
			}
		}
	}

	/**
	 * Shared by the service, its binders, the event loop and the messenger handler.
	 */
	static class ServiceState {
		/**
		 * Live onBind clients; handleUnbind drops the engine connection when this reaches zero.
		 */
		private int clientCount;
		private Object lock;
		private Context context;
		private WallpaperEngineService service;
		private Class serviceClass;
		/**
		 * Client binds not yet matched by an AttachRequest or EngineOnlineNode; kept at zero or
		 * above.
		 */
		private int bindCount;
		private int bindFlags;
		private HandlerThread thread;
		private Handler handler;
		Messenger clientMessenger;
		private Messenger messenger;
		private IntentReceiver screenReceiver;
		private RingBuffer<AttachRequest> requests;
		private Integer enginePid;
		ReleasingQueue commandQueue;
		private AtomicReference<Throwable> lastError;
		private EventLoop loop;
		private WorkQueue restartReports;
		private EngineConnection connection;
		private boolean idle;
		private WallpaperEngineBinder engine;
		private long connectedAt;
	}

	/**
	 * onCreate casts the result to WallpaperEngineService, so an override must return one.
	 */
	public Object getExportedServiceInstance () {
		return this;
	}

	/**
	 * Returns null here; a subclass can override it to name the engine service class used when no
	 * preference class is set.
	 */
	public Class getDefaultServiceClass () {
		return null;
	}

	/**
	 * Preference key whose string value names the engine class; null here skips the lookup.
	 */
	public String getServiceClassFromPreference () {
		return null;
	}

	@Override public void onCreate () {
		super.onCreate();
		Class contextClass = null;
		Reflector reflector = new Reflector(null, null);
		try {
			contextClass = reflector.resolveClass("android.content.Context");
		} catch (Throwable ex) {
			contextClass = null;
		}
		try {
			bindShowingUiFlag = (Integer) Reflector.getFieldValue(contextClass, "BIND_SHOWING_UI", null);
		} catch (Throwable ex) {
			bindShowingUiFlag = null;
		}
		try {
			bindForegroundFlag = (Integer) Reflector.getFieldValue(contextClass, "BIND_FOREGROUND_SERVICE_WHILE_AWAKE", null);
		} catch (Throwable ex) {
			bindForegroundFlag = null;
		}
		state = new ServiceState();
		state.lock = new Object();
		state.context = getApplicationContext();
		state.service = (WallpaperEngineService) getExportedServiceInstance();
		state.bindFlags = Context.BIND_AUTO_CREATE;
		if (bindShowingUiFlag != null) {
			state.bindFlags |= bindShowingUiFlag.intValue();
		}
		if (bindForegroundFlag != null) {
			state.bindFlags |= bindForegroundFlag.intValue();
		}
		state.requests = new RingBuffer();
		state.restartReports = new WorkQueue("IWPprSrvice");
		state.lastError = new AtomicReference();
		state.commandQueue = new ReleasingQueue("IWPprSrvice");
		state.loop = new EventLoop(Integer.valueOf(1), state, "IWPprSrvice");
		state.commandQueue.current.set(state.loop);
	}

	@Override public int onStartCommand( final Intent intent, final int flags, final int startId) {
		int start = super.onStartCommand(intent, flags, startId);
		try {
			// Each start request is stopped at once, so only bindings keep the service running.
			stopSelfResult(startId);
		} catch (Throwable ex) {}
		return start;
	}

	@Override public void onConfigurationChanged( final Configuration config) {
		super.onConfigurationChanged(config);
	}

	@Override public final IBinder onBind ( final Intent intent) {
		return createBinder();
	}

	@Override public void onRebind( final Intent intent) {
		super.onRebind(intent);
	}

	@Override public boolean onUnbind( final Intent intent) {
		return handleUnbind(intent);
	}

	@Override public void onDestroy() {
		// Unregisters the screen receiver, logging rather than throwing on failure.
		if (state.screenReceiver != null) {
			IntentReceiver receiver = state.screenReceiver;
			String error;
			Throwable cause;
			if (receiver.context != null) {
				try {
					receiver.context.unregisterReceiver(receiver);
					error = null;
					cause = null;
				} catch (Throwable ex) {
					cause = ex;
					error = "unable to release receiver";
				}
				receiver.context = null;
			} else {
				error = null;
				cause = null;
			}
			if (error != null) {
				Log.e(receiver.getName(), error, cause);
			}
			state.screenReceiver = null;
		}
		synchronized (state.lock) {
			// Empties the request list before unbinding the engine.
			while (state.requests.remove(0) != null) {}
			unbindWallpaper(state);
		}
		state.clientMessenger = null;
		super.onDestroy();
		// Puts a non-null value into the error reference the event loop was built with.
		state.lastError.set(new Throwable());
		if (state.thread != null) {
			state.thread.quit();
			state.thread = null;
		}
		state.messenger = null;
		state.handler = null;
	}

	/**
	 * Prints only a header naming this service.
	 */
	@Override protected void dump( final FileDescriptor fd, final PrintWriter writer, final String[] arguments) {
		writer.print("State of wallpaper ");
		writer.print(this);
		writer.println(":");
	}

	/**
	 * Each bind rereads the preference class and counts a client. When no engine connection exists
	 * it starts the messenger thread, registers the screen receiver and binds the engine with
	 * count 1; every call returns a new EngineWindowCallback over the same state.
	 */
	private final IBinder createBinder() {
		IBinder ret = null;
		synchronized (state.lock) {
			String prefName;
			state.serviceClass = null;
			prefName = getServiceClassFromPreference();
			if (!TextUtils.isEmpty(prefName)) {
				String clazz;
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(state.context);
				try {
					clazz = prefs.getString(prefName, null);
					// An unknown class name is ignored and leaves serviceClass null.
					if (clazz != null) state.serviceClass = Class.forName(clazz);
				} catch (ClassNotFoundException ex) {}
			}
			state.clientCount++;
			if (state.connection == null && state.thread == null) {
				state.thread = new HandlerThread("Messenger");
				state.thread.start();
				state.handler = new HandlerMessenger(state.thread.getLooper());
				state.messenger = new Messenger(state.handler);
				state.handler.sendMessage(state.handler.obtainMessage(1, state));
			}
			if (state.connection == null && state.screenReceiver == null) {
				String[] screenActions = new String[] {
						Intent.ACTION_SCREEN_OFF
				};
				try {
					state.screenReceiver = new ScreenOffReceiver(state, screenActions);
				} catch (Throwable ex) {}
			}
			if (state.connection == null) {
				bindWallpaperService(state, 1);
			}
			ret = new EngineWindowCallback(state);
		}
		return ret;
	}

	/**
	 * The last unbinding client releases the engine connection, and clientCount is clamped at zero
	 * against extra unbinds.
	 */
	private final boolean handleUnbind( final Intent intent) {
		boolean result = false;
		synchronized (state.lock) {
			state.clientCount--;
			if (state.clientCount <= 0) {
				unbindWallpaper(state);
				state.clientCount = 0;
			}
		}
		result = super.onUnbind(intent);
		return result;
	}
}
