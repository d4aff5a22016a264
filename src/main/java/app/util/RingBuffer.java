/*
 * Holds elements in a circular doubly linked list around a sentinel head entry, with index 0 at
 * head.previous. A cursor entry and its index are kept between calls, so get and remove at nearby
 * indexes walk only a few links. size bounds every index, and an out-of-range index yields null
 * instead of throwing.
 */
package app.util;

import java.util.concurrent.atomic.AtomicReference;

public final class RingBuffer<E> {

    public AtomicReference<Entry> head;
    public volatile long size;

    private AtomicReference<Entry> cursor;
    private volatile long cursorIndex;

    public RingBuffer() {
        Entry head = new Entry();
        head.next.set(head);
        head.previous.set(head);
        this.head = new AtomicReference<>(head);
        this.cursor = new AtomicReference<>(head);
        // -1 marks the cursor as on the sentinel, so a walk from here to index i takes i + 1
        // previous links.
        this.cursorIndex = -1;
    }

    public final E get(final long index) {
        Object value = null;
        
        if ((index >= 0) && (index < this.size)) {
            this.moveCursor(index);
            value = this.cursor.get().value.get();
        }
        
        return (E) value;
    }

    private void moveCursor(final long index) {
        long nexts = 0;
        long prevs = 0;

        // Index grows along prev links: head.previous is index 0 and head.next is the last element.
        // Each move picks the shorter walk, either from the cursor or from head.
        long delta = index - this.cursorIndex;

        // Example with size 10: from cursor 2 to index 8, delta 6 exceeds the 2 next links from
        // head, so the walk restarts at head and goes head.next (index 9), then index 8. From
        // cursor 7 to index 1, 2 previous links from head beat 6 next links from the cursor.
        if (delta > 0) {
            nexts = (this.size - index);

            if (delta <= nexts) {
                prevs = delta;
                nexts = 0;
            } else {
                prevs = 0;
                this.cursor.set(this.head.get());
            }
        } else {
            if (delta >= 0) {
                nexts = 0;
                prevs = 0;
            } else {
                prevs = (index + 1);
                nexts = -delta;

                if (prevs < nexts) {
                    nexts = 0;
                    this.cursor.set(this.head.get());
                } else {
                    prevs = 0;
                }
            }
        }
        
        Entry node = this.cursor.get();

        while (prevs > 0) {
            node = node.previous.get();

            prevs -= 1;
        }
        
        while (nexts > 0) {
            node = node.next.get();

            nexts -= 1;
        }
        
        this.cursor.set(node);

        this.cursorIndex = index;
    }

    public final E remove(final long index) {
        Object value = null;
        
        if ((index >= 0) 
                && (index < this.size)) {
            this.moveCursor(index);

            final Entry node = this.cursor.get();
            
            // The cursor is moved to a neighbour before the entry is unlinked, while its links
            // still lead into the list.
            this.size -= 1;
            
            if (this.size == 0) {
                this.cursor.set(this.head.get());
                this.cursorIndex = -1;
            } else if (index < this.size) {
                this.cursor.set(this.cursor.get().previous.get());
            } else {
                this.cursor.set(this.cursor.get().next.get());
                this.cursorIndex -= 1;
            }

            // Joins the two neighbours; with one element both are head, so head points at itself
            // again.
            node.next.get().previous.set(node.previous.get());
            node.previous.get().next.set(node.next.get());
            
            value = node.value.get();
        }
        
        return (E) value;
    }

    public static final class Entry {

        public AtomicReference<Entry> next = new AtomicReference();

        public AtomicReference<Entry> previous = new AtomicReference();

        public AtomicReference<Object> value = new AtomicReference();

    }
}
