/*
 * Unit-checks four helpers: RingBuffer indexing and removal, the copy WorkQueue makes when a node
 * is enqueued again, IntentReceiver's action filter and sticky delivery, and Reflector's lookup of
 * classes and fields.
 */
package app.util;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AppUtilTest {
	private final Context app = RuntimeEnvironment.getApplication();

	@Test
	public void ringBufferIndexesAlongPreviousLinksAndKeepsCursorOnRemoval() {
		RingBuffer<String> ring = new RingBuffer<>();
		for (String s : new String[] {"a", "b", "c", "d"}) {
			// appended as the provider's event loop does, at the end of the index order
			RingBuffer.Entry e = new RingBuffer.Entry(), head = ring.head.get();
			e.value.set(s);
			e.next.set(head.next.get());
			e.previous.set(head);
			head.next.get().previous.set(e);
			head.next.set(e);
			ring.size++;
		}
		assertEquals("c", ring.get(2));
		assertEquals("a", ring.get(0));
		assertEquals("d", ring.get(3));
		// Asking for an index equal to size returns null rather than throwing.
		assertNull(ring.get(4));
		assertEquals("d", ring.remove(3));
		assertEquals("c", ring.get(2));
		// Removing index 1 shifts "c" down from index 2 to index 1. remove on an empty ring
		// returns null, and size ends at 0.
		assertEquals("b", ring.remove(1));
		assertEquals("c", ring.get(1));
		assertEquals("a", ring.get(0));
		assertEquals("a", ring.remove(0));
		assertEquals("c", ring.remove(0));
		assertNull(ring.remove(0));
		assertEquals(0, ring.size);
	}

	@Test
	public void reEnqueuedNodeIsCopiedSoItsFirstQueueStaysIntact() {
		WorkQueue first = new WorkQueue("a"), second = new WorkQueue("b");
		WorkQueue.Node a = new WorkQueue.Node(), b = new WorkQueue.Node();
		assertNull(first.enqueue(a));
		assertSame(a, first.dequeue());
		// Node a has already passed through first, so second stores a copy. a itself stays out of
		// second, and first still yields b and then null.
		assertNull(second.enqueue(a));
		assertNull(first.enqueue(b));
		WorkQueue.Node copy = second.peek();
		assertNotNull(copy);
		assertNotSame(a, copy);
		assertSame(copy, second.dequeue());
		assertNull(second.dequeue());
		assertSame(b, first.dequeue());
		assertNull(first.dequeue());
	}

	@Test
	public void intentReceiverTakesItsActionsAndDeliversStickyOnRegistration() {
		app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED));
		List<String> got = new ArrayList<>();
		// The null and empty entries are skipped. The sticky BATTERY_CHANGED arrives during
		// construction, before any looper idle, and later only the listed SCREEN_OFF is delivered.
		new IntentReceiver(app, new String[] {null, "", Intent.ACTION_BATTERY_CHANGED, Intent.ACTION_SCREEN_OFF}, null) {
			@Override public void onIntent(Intent intent) {
				got.add(intent.getAction());
			}
		};
		assertEquals(Intent.ACTION_BATTERY_CHANGED, got.get(0));
		got.clear();
		app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
		app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(List.of(Intent.ACTION_SCREEN_OFF), got);
		// A list with no usable action is rejected.
		assertThrows(IllegalArgumentException.class, () -> new IntentReceiver(app, new String[] {null, ""}, null));
	}

	@Test
	public void reflectorResolvesPrimitiveNamesAndReadsFields() {
		Reflector reflector = new Reflector(app, "t");
		assertSame(int.class, reflector.resolveClass("int"));
		assertSame(char.class, reflector.resolveClass("char"));
		assertSame(Context.class, reflector.resolveClass("android.content.Context"));
		// An unknown name resolves to null instead of throwing.
		assertNull(reflector.resolveClass("integer"));
		assertEquals(Context.BIND_AUTO_CREATE, Reflector.getFieldValue(Context.class, "BIND_AUTO_CREATE", null));
		// The null target reads a static field, while the private instance field "context" is read
		// from the given reflector.
		assertSame(app, Reflector.getFieldValue(Reflector.class, "context", reflector));
		assertThrows(NoSuchFieldException.class, () -> Reflector.getFieldValue(Context.class, "NO_SUCH", null));
		assertThrows(IllegalArgumentException.class, () -> Reflector.getFieldValue(null, "context", null));
	}
}
