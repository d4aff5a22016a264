/*
 * Exposes the bytes of a Buffer's segment chain as a ByteString without copying them. segments
 * holds the segment arrays; the first half of directory holds each segment's cumulative end offset
 * in this string and the second half the position where its data starts in its array. The
 * constructor flags each borrowed segment as shared. byteAt, toByteArray, write, rangeEquals and
 * hashCode walk the segments through the directory, while the text, case and substring methods
 * first copy everything into a flat ByteString.
 */
package bytes;

import java.util.Arrays;

final class SegmentedByteString extends ByteString {
  final transient byte[][] segments;
  final transient int[] directory;

  SegmentedByteString(Buffer buffer, int byteCount) {
      super(null);
      // byteCount may be less than the buffer size, in which case the last segment is only partly
      // used.
      Util.checkOffsetAndCount(buffer.size, 0L, byteCount);
      int offset = 0;
      int segmentCount = 0;
      // The first pass only counts how many segments, from head onward, cover byteCount, so both
      // arrays can be allocated at their final size.
      for(Segment s = buffer.head; offset < byteCount; ++segmentCount) {
          if(s.limit == s.pos) {
              throw new AssertionError("s.limit == s.pos");
          }

          offset += s.limit - s.pos;
          s = s.next;
      }

      this.segments = new byte[segmentCount][];
      this.directory = new int[segmentCount * 2];
      offset = 0;
      int segmentIndex = 0;
      Segment s1;
      for(s1 = buffer.head; offset < byteCount; ++segmentIndex) {
          this.segments[segmentIndex] = s1.data;
          offset += s1.limit - s1.pos;
          // Example: segments of 3 bytes at pos 5 and 4 bytes at pos 0 with byteCount 6 give
          // directory [3, 6, 5, 0], the second end clamped from 7 to 6.
          if(offset > byteCount) {
              offset = byteCount;
          }

          this.directory[segmentIndex] = offset;
          this.directory[this.segments.length + segmentIndex] = s1.pos;
          // The segment is flagged shared because its array is now referenced by this string as
          // well.
          s1.shared = true;
          s1 = s1.next;
      }

  }

    @Override
    public String utf8() {
        return this.copyAsByteString().utf8();
    }

    @Override
    public String base64() {
        return this.copyAsByteString().base64();
    }

    @Override
    public String hex() {
        return this.copyAsByteString().hex();
    }

    @Override
    public ByteString toAsciiLowercase() {
        return this.copyAsByteString().toAsciiLowercase();
    }

    @Override
    public ByteString substring(int beginIndex, int endIndex) {
        return this.copyAsByteString().substring(beginIndex, endIndex);
    }

    @Override
    public byte byteAt(int pos) {
        // directory[segments.length - 1] is the total size; a pos outside it fails the check
        // before any array is read.
        Util.checkOffsetAndCount(this.directory[this.segments.length - 1], pos, 1L);
        int segment = this.segmentIndex(pos);
        int segmentOffset = segment == 0?0:this.directory[segment - 1];
        int dataOffset = this.directory[this.segments.length + segment];
        // With directory [3, 6, 5, 0], pos 2 reads segments[0][7] and pos 3 reads segments[1][0].
        return this.segments[segment][pos - segmentOffset + dataOffset];
    }

    private int segmentIndex(int pos) {
        // Ends are exclusive, so the segment holding pos is the first whose end exceeds pos;
        // searching pos + 1 makes an exact hit land on that index and a miss return its insertion
        // point. For ends [3, 6], pos 2 finds 3 at 0, and pos 3 misses 4 with insertion point 1.
        int i = Arrays.binarySearch(this.directory, 0, this.segments.length, pos + 1);
        return i >= 0?i:~i;
    }

    @Override
    public int size() {
        return this.directory[this.segments.length - 1];
    }

    @Override
    public byte[] toByteArray() {
        byte[] result = new byte[this.directory[this.segments.length - 1]];
        int segmentOffset = 0;

        for(int index = 0; index < this.segments.length; ++index) {
            byte[] segment = this.segments[index];
            int dataOffset = this.directory[this.segments.length + index];
            int endOffset = this.directory[index];
            // Each segment contributes its end minus the previous end, read from its data
            // position.
            System.arraycopy(segment, dataOffset, result, segmentOffset, endOffset - segmentOffset);
            segmentOffset = endOffset;
        }

        return result;
    }

    @Override
    void write(Buffer buffer) {
        int segmentOffset = 0;

        for(int index = 0; index < this.segments.length; ++index) {
            byte[] segment = this.segments[index];
            int dataOffset = this.directory[this.segments.length + index];
            int endOffset = this.directory[index];
            // The new Segment wraps the same array without copying, limited to this segment's
            // slice.
            Segment segmentCopy = new Segment(segment, dataOffset, dataOffset + endOffset - segmentOffset);
            // An empty buffer gets the segment as a one-element ring; otherwise push is called on
            // the last segment, head.prev.
            if(buffer.head == null) {
                segmentCopy.prev = segmentCopy;
                segmentCopy.next = segmentCopy;
                buffer.head = segmentCopy;
            } else {
                buffer.head.prev.push(segmentCopy);
            }

            segmentOffset = endOffset;
        }

        // segmentOffset now equals the full size, which is added once after the loop.
        buffer.size += segmentOffset;
    }

    @Override
    public boolean rangeEquals(int offset, ByteString other, int otherOffset, int byteCount) {
        // An out-of-range request returns false instead of throwing; the other string's bounds are
        // left to its own rangeEquals.
        if(offset >= 0 && offset <= this.size() - byteCount) {
            int segmentIndex = this.segmentIndex(offset);

            while(byteCount > 0) {
                int segmentOffset = segmentIndex == 0?0:this.directory[segmentIndex - 1];
                // This reduces to the smaller of byteCount and the bytes left in the segment after
                // offset, so each step stops at a segment boundary.
                int segmentByteCount = Math.min(byteCount, segmentOffset + (this.directory[segmentIndex] - segmentOffset) - offset);
                int arrayOffset = offset - segmentOffset + this.directory[this.segments.length + segmentIndex];
                if(!other.rangeEquals(otherOffset, this.segments[segmentIndex], arrayOffset, segmentByteCount)) {
                    return false;
                }

                offset += segmentByteCount;
                otherOffset += segmentByteCount;
                byteCount -= segmentByteCount;
                ++segmentIndex;
            }

            return true;
        } else {
            return false;
        }
    }

    @Override
    public boolean rangeEquals(int offset, byte[] other, int otherOffset, int byteCount) {
        // Bounds of both this string and the array are checked before any bytes are compared.
        if(offset >= 0 && offset <= this.size() - byteCount && otherOffset >= 0 && otherOffset <= other.length - byteCount) {
            int segmentIndex = this.segmentIndex(offset);

            while(byteCount > 0) {
                int segmentOffset = segmentIndex == 0?0:this.directory[segmentIndex - 1];
                int segmentByteCount = Math.min(byteCount, segmentOffset + (this.directory[segmentIndex] - segmentOffset) - offset);
                int arrayOffset = offset - segmentOffset + this.directory[this.segments.length + segmentIndex];
                if(!Util.rangeEquals(this.segments[segmentIndex], arrayOffset, other, otherOffset, segmentByteCount)) {
                    return false;
                }

                offset += segmentByteCount;
                otherOffset += segmentByteCount;
                byteCount -= segmentByteCount;
                ++segmentIndex;
            }

            return true;
        } else {
            return false;
        }
    }

    private ByteString copyAsByteString() {
        return new ByteString(this.toByteArray());
    }

    @Override
    public boolean equals(Object o) {
        if(o == this) {
            return true;
        } else if(o instanceof ByteString) {
            ByteString that = (ByteString)o;
            // Sizes are compared first, so rangeEquals over the full length decides the rest; any
            // ByteString with the same bytes is equal, segmented or flat.
            return that.size() == this.size() && this.rangeEquals(0, that, 0, this.size());
        } else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        // A hash of 0 means not yet computed, so a string whose real hash is 0 is recomputed on
        // each call.
        int result = this.hash;
        if(result == 0) {
            // Starting at 1 and folding each byte as 31 * result + b gives the same value as
            // Arrays.hashCode on toByteArray(), without building the array.
            result = 1;
            int segmentOffset = 0;

            for(int index = 0; index < this.segments.length; ++index) {
                byte[] segment = this.segments[index];
                int dataOffset = this.directory[this.segments.length + index];
                int endOffset = this.directory[index];

                for(int i = dataOffset + (endOffset - segmentOffset); dataOffset < i; ++dataOffset) {
                    result = 31 * result + segment[dataOffset];
                }

                segmentOffset = endOffset;
            }

            this.hash = result;
        }

        return result;
    }

    @Override
    public String toString(){
        return this.copyAsByteString().toString();
    }
}
