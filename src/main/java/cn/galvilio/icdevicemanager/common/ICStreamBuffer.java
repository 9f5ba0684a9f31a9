/*
 * Keeps the given array itself and one read position. Seek and Skip move the position, and
 * ReadByte and ReadInt advance it by 1 and 4.
 */
package cn.galvilio.icdevicemanager.common;

/**
 * Reads numbers from a byte array at a moving position; big-endian until SetLittleEndian(true).
 * A byte read past the end reads as 0.
 */
public class ICStreamBuffer {

    public enum ICStreamBufferSeek {
        IC_STREAM_BUFFER_SEEK_BEGIN,
    }

    private final byte[] _data;
    private int _pos;
    private boolean _littleEndian;

    private ICStreamBuffer(byte[] data) {
        _data = data;
    }

    public static ICStreamBuffer createWithData(byte[] data) {
        return new ICStreamBuffer(data);
    }

    public void SetLittleEndian(boolean littleEndian) {
        _littleEndian = littleEndian;
    }

    /**
     * Moves to offset bytes from the origin.
     */
    public void Seek(ICStreamBufferSeek origin, int offset) {
        // The origin is not read; offsets always count from the start.
        _pos = offset;
    }

    public void Skip(int count) {
        _pos += count;
    }

    public byte ReadByte() {
        // Past the end the position still advances.
        byte b = _pos < _data.length ? _data[_pos] : 0;
        _pos++;
        return b;
    }

    public int ReadInt() {
        int value = 0;
        for (int i = 0; i < 4; i++) {
            int b = ReadByte() & 0xff;
            // E.g. bytes 01 02 03 04 give 0x01020304 big-endian and 0x04030201 little-endian; a
            // top byte of 0x80 or more gives a negative int.
            value |= _littleEndian ? b << (8 * i) : b << (8 * (3 - i));
        }
        return value;
    }
}
