package bytes;

// Own buffer segment: bytes data[pos, limit) of a possibly shared array, linked in a Buffer's circular list.
final class Segment {
  final byte[] data;
  int pos, limit;
  // Another holder also reads data, so it must not be written in place.
  boolean shared;
  Segment next, prev;

  // Wraps an array someone else also holds, hence shared.
  Segment(byte[] data, int pos, int limit) {
    this.data = data;
    this.pos = pos;
    this.limit = limit;
    shared = true;
  }

  // Links segment right after this one and returns it.
  Segment push(Segment segment) {
    segment.prev = this;
    segment.next = next;
    next.prev = segment;
    next = segment;
    return segment;
  }
}
