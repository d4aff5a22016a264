/*
 * Wraps one byte array and derives text, base64 and hex forms, slices, lowercase copies and range
 * comparisons from it. substring, toAsciiLowercase and toByteArray each work on a fresh copy,
 * while write hands the array itself to a Buffer as a new tail segment. equals compares through
 * size and rangeEquals, and hashCode caches its result in hash.
 */
package bytes;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;

// Own immutable byte string over one array; SegmentedByteString overrides it to read a Buffer's segments in place.
public class ByteString {
  final byte[] data;
  transient int hash;

  ByteString(byte[] data) {
    this.data = data;
  }

  public String utf8() {
    return new String(data, StandardCharsets.UTF_8);
  }

  public String base64() {
    return Base64.getEncoder().encodeToString(data);
  }

  public String hex() {
    StringBuilder sb = new StringBuilder(data.length * 2);
    // Each byte gives its high nibble then its low nibble; the mask drops sign extension, so 0xAB
    // (stored as -85) becomes "ab".
    for (byte b : data) sb.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
    return sb.toString();
  }

  public ByteString toAsciiLowercase() {
    byte[] lower = data.clone();
    // Only ASCII A to Z move up by 32; every other byte, including the bytes of non-ASCII UTF-8
    // characters, is kept as is.
    for (int i = 0; i < lower.length; i++) if (lower[i] >= 'A' && lower[i] <= 'Z') lower[i] += 'a' - 'A';
    return new ByteString(lower);
  }

  public ByteString substring(int beginIndex, int endIndex) {
    // endIndex equal to beginIndex is allowed and yields an empty string; on a size of 5,
    // substring(2, 5) copies 3 bytes.
    if (beginIndex < 0 || endIndex > data.length || endIndex < beginIndex) throw new IllegalArgumentException("begin=" + beginIndex + " end=" + endIndex + " size=" + data.length);
    return new ByteString(Arrays.copyOfRange(data, beginIndex, endIndex));
  }

  public byte byteAt(int pos) {
    return data[pos];
  }

  public int size() {
    return data.length;
  }

  public byte[] toByteArray() {
    return data.clone();
  }

  // Appends the bytes as one segment sharing this (never written) array.
  void write(Buffer buffer) {
    // An empty string adds no zero-length segment.
    if (data.length == 0) return;
    Segment s = new Segment(data, 0, data.length);
    // An empty buffer gets a segment linked to itself both ways; otherwise head.prev is the tail,
    // so pushing after it appends at the end.
    if (buffer.head == null) buffer.head = s.next = s.prev = s;
    else buffer.head.prev.push(s);
    buffer.size += data.length;
  }

  public boolean rangeEquals(int offset, ByteString other, int otherOffset, int byteCount) {
    // Swaps roles onto the array overload of other, so each offset is checked against its own
    // array.
    return other.rangeEquals(otherOffset, data, offset, byteCount);
  }

  public boolean rangeEquals(int offset, byte[] other, int otherOffset, int byteCount) {
    // Bounds use subtraction, so offset + byteCount can't overflow, and a range out of bounds
    // gives false instead of throwing.
    return offset >= 0 && offset <= data.length - byteCount && otherOffset >= 0 && otherOffset <= other.length - byteCount
        && Util.rangeEquals(data, offset, other, otherOffset, byteCount);
  }

  @Override
  public boolean equals(Object o) {
    return o == this || o instanceof ByteString && ((ByteString) o).size() == data.length && ((ByteString) o).rangeEquals(0, data, 0, data.length);
  }

  @Override
  public int hashCode() {
    // Zero means not yet computed, so an array whose hash really is 0 is hashed again on each
    // call.
    return hash != 0 ? hash : (hash = Arrays.hashCode(data));
  }

  @Override
  public String toString() {
    return "[hex=" + hex() + "]";
  }
}
