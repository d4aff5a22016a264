/*
 * Implements a linked queue of Node objects in which pool points at a sentinel whose next is the
 * first queued node. Producers swing tail with compareAndSet and then link the old tail to the new
 * node. obtainNode takes the node after the sentinel, stamps it with a sequence number and owner,
 * and makes it the new sentinel. The head field caches one obtained node, so peek can show what
 * the next dequeue returns.
 */
package app.util;

import android.util.Log;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

public class WorkQueue {

    private static final long[] RETRY_DELAYS = {1, 5, 10};

    private String name;

    private AtomicReference<Node> tail;
    private AtomicInteger sequence;
    private AtomicReference<Node> pool;
    private AtomicReference<Node> head;

    public WorkQueue(String name) {
        // Also serves as the log tag in doEnqueue.
        this.name = (name == null) ? "Que" : name;
        this.tail = new AtomicReference<>();

        Node head = new Node();

        head.next = new AtomicReference<>();
        this.tail.set(head);	//初始化实际就是一个node的链表
        this.pool = new AtomicReference<>(head);
        this.sequence = new AtomicInteger();
        this.head = new AtomicReference<WorkQueue.Node>();
    }

    public final Throwable enqueue(Node node) {
    	if (node != null){
    		return doEnqueue(node); 
    	}else {
    		return new IllegalArgumentException("parameter required");
    	}
    }

    public final Node dequeue() {
		Node first = this.head.get();
		// A node cached by peek is returned first; otherwise one is taken from the pool.
		if (first == null) {
			first = this.obtainNode();
		}
		if (first != null) {
			// The following node is taken ahead of time and cached, possibly null, so the next
			// dequeue or peek starts from it.
			Node next = obtainNode();
			this.head.set(next);
		} else{
			this.head.set(null);
		}
		return first;
	}

    public final Node peek() {
    	Node first = this.head.get();
		if (first == null) {
			first = this.obtainNode();
			if (first != null) {
				this.head.set(first);
			}
		}
		return first;
	}

    public void onEnqueued() {}

    @Override
    public String toString() {
        // Keeps the low 12 bits of the identity hash, so a hash of 0x1A2B3 prints as "Que2b3".
        int hashCode = System.identityHashCode(this) & 0xFFF;

        return "Que".concat(Integer.toHexString(hashCode));
    }

    private Throwable doEnqueue(final Node node) {
        Throwable last = null;
        Node queued = node;

        // A nonzero sequence means obtainNode already handed the node out, so a copy is queued
        // instead of relinking it.
        if (queued.nodeSequence.get() != 0) {
            try {
                queued = queued.copyInto(null);
            } catch (Throwable t) {
                last = t;
                queued = null;
            }
            
            if ((queued == null) && (last == null)) {
                // A null result from copyInto is reported as a failure.
                last = new IllegalArgumentException("copyTo() not implement");
            }
        }
        
        if ((queued != null) && (last == null)) {
            Node tail = null;

            // Link leaves next null, so a freshly built node gets its next reference before it is
            // published.
            do {
                if (queued.next == null) {
                    queued.next = new AtomicReference<>();
                }

                tail = this.tail.get();
            } while (!this.tail.compareAndSet(tail, queued));

            if (last != null) {
                Log.d(this.name, this + " en-queue", last);
            }

            // The new node becomes reachable from the pool only once the old tail points at it; a
            // dequeue between the compareAndSet and this line still sees the old tail as the end.
            tail.next.set(queued);

            // A throwable from the hook does not undo the enqueue; it is returned like a copy
            // failure, and a null result means success.
            try {
                onEnqueued();
            } catch (Throwable t) {
                if (last == null) {
                    last = t;
                }
            }
        }

        return last;
    }

    private Node obtainNode() {
        Node head = this.pool.get();
        Node next = (Node) head.next.get();

        if (next != null) {
            // The first stamped node gets 1, so the zero sequence of a new node tells doEnqueue it
            // was never handed out.
            int seq = sequence.get() + 1;
            sequence.set(seq);

            next.nodeSequence.set(seq);
            next.owner.set(this);

            this.pool.set(next);
            // The old sentinel is detached so it keeps no reference to the queue or to later
            // nodes.
            head.owner.set(null);
            head.next.set(null);
        }

        return next;
    }

    private static class Link {

        protected AtomicReference<Link> next;
        protected AtomicLong nodeSequence;
        protected AtomicReference<WorkQueue> owner;

        private Link() {
            this.owner = new AtomicReference<WorkQueue>();
            this.nodeSequence = new AtomicLong();
        }
    }

    public static class Node extends Link {

        public Node() {
            super();

        }

        /**
         * Returns copyTo unchanged, or a fresh empty Node when it is null, which is how doEnqueue
         * calls it.
         */
        public Node copyInto(Node copyTo) {
            return (copyTo == null) ? new Node()
            							: copyTo;
        }
    }
}
