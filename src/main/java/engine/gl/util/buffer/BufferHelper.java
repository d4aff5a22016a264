package engine.gl.util.buffer;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

/**
 * Copies arrays into direct native-order buffers for GL, reusing the given buffer when it is big
 * enough. The result is positioned at 0 with the array's length as limit.
 */
public class BufferHelper {
    public static FloatBuffer fill(FloatBuffer buffer, float[] values) {
        if (buffer == null || buffer.capacity() < values.length) {
            buffer = ByteBuffer.allocateDirect(values.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        }
        buffer.clear();
        buffer.put(values).flip();
        return buffer;
    }

    public static ShortBuffer fill(ShortBuffer buffer, short[] values) {
        if (buffer == null || buffer.capacity() < values.length) {
            buffer = ByteBuffer.allocateDirect(values.length * 2).order(ByteOrder.nativeOrder()).asShortBuffer();
        }
        buffer.clear();
        buffer.put(values).flip();
        return buffer;
    }
}
