package cn.galvilio.icdevicemanager.common;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Reads numbers from a byte array at a moving position; big-endian until SetLittleEndian(true).
 * Reading past the end throws BufferUnderflowException.
 */
public class ICStreamBuffer {

    public enum ICStreamBufferSeek {
        IC_STREAM_BUFFER_SEEK_BEGIN,
    }

    private final ByteBuffer buffer;

    private ICStreamBuffer(byte[] data) {
        buffer = ByteBuffer.wrap(data);
    }

    public static ICStreamBuffer createWithData(byte[] data) {
        return new ICStreamBuffer(data);
    }

    public void SetLittleEndian(boolean littleEndian) {
        buffer.order(littleEndian ? ByteOrder.LITTLE_ENDIAN : ByteOrder.BIG_ENDIAN);
    }

    /**
     * Moves to offset bytes from the origin.
     */
    public void Seek(ICStreamBufferSeek origin, int offset) {
        buffer.position(offset);
    }

    public void Skip(int count) {
        buffer.position(buffer.position() + count);
    }

    public byte ReadByte() {
        return buffer.get();
    }

    public int ReadInt() {
        return buffer.getInt();
    }
}
