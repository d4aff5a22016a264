package bytes;

// Own byte buffer: a circular doubly linked list of segments starting at head, holding size bytes.
final class Buffer {
  Segment head;
  long size;
}
