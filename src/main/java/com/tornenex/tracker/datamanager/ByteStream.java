package com.tornenex.tracker.datamanager;

import java.util.Arrays;

/**
 * @brief 字节流
 */
public class ByteStream {
    /**
     * 普通流
     */
    public static final byte STREAM_TYPE_NORMAL = 0;
    /**
     * 循环流
     */
    public static final byte STREAM_TYPE_CIRC = 1;

    private final int DEFAULT_BUFFERSIZE = 200;
    private byte[] m_data;
    private int m_used = 0;
    private int m_readOffset = 0;
    /**
     * 流类型
     */
    private byte mStreamType = STREAM_TYPE_NORMAL;
    /**
     * 是否正在使用
     */
    private boolean mIsUsing = false;

    /**
     * Create byte stream with a 200 bytes size buffer.
     */
    public ByteStream() {
        m_data = new byte[DEFAULT_BUFFERSIZE];
    }

    /**
     * Create byte stream with a size buffer.
     *
     * @param size bytes which the stream will hold.
     */
    public ByteStream(int size) {
        m_data = new byte[size];
    }

    /**
     * Wrap a byte stream from a buffer.
     *
     * @param buffer   buffer that the stream wrap.
     * @param bufsize: buffer size.
     * @return wrapped stream.
     */
    public static ByteStream wrap(byte[] buffer, int bufsize) {
        // The given array is adopted, not copied, and its first bufsize bytes count as data; the
        // read offset starts at 0.
        ByteStream stream = new ByteStream(bufsize);
        stream.m_used = bufsize;
        stream.m_data = buffer;
        return stream;
    }

    /**
     * 拷贝当前流
     *
     * @return 新的流对象的引用
     */
    public ByteStream copy() {
        // Only the first size() bytes are copied into a buffer of the same capacity; the read
        // offset, stream type and in-use flag start fresh in the copy.
        ByteStream dst = new ByteStream(m_data.length);
        dst.m_used = m_used;
        System.arraycopy(m_data, 0, dst.m_data, 0, m_used);
        return dst;
    }

    /**
     * 移动当前流的数据至指定流中
     *
     * @param dst 指定流
     */
    public void move(ByteStream dst) {
        // The array is handed over without copying. Afterwards this stream holds no buffer and
        // must not be pushed to or read from until it is given one.
        dst.m_used = m_used;
        dst.m_data = m_data;

        m_used = 0;
        m_data = null;
    }

    /**
     * push a byte into stream.
     *
     * @param b byte to push.
     */
    public void push(byte b) {
        /**
         * Check buffer size.
         */
        if (m_used >= m_data.length) {
            // When full, the capacity doubles (for example 200 bytes become 400) and the used
            // bytes are kept.
            byte[] swap = m_data;
            m_data = new byte[m_data.length * 2];
            System.arraycopy(swap, 0, m_data, 0, m_used);
        }
        m_data[m_used] = b;
        m_used++;
    }

    /**
     * Force push a bytes to a byte stream.
     *
     * @param buffer    Buffer which push to this byte stream.
     * @param count     Number of bytes to push.
     */
    public void push(byte[] buffer, int count) {
        // Capacity keeps doubling until used plus count is strictly below it: 190 used plus 30 in
        // a 200-byte buffer grows once, to 400.
        while ((m_used + count) >= m_data.length) {
            byte[] swap = m_data;
            m_data = new byte[m_data.length * 2];
            System.arraycopy(swap, 0, m_data, 0, m_used);
        }
        // With a null buffer the count still advances. This reserves bytes that keep whatever the
        // array already held there.
        if (buffer != null)
            System.arraycopy(buffer, 0, m_data, m_used, count);
        m_used += count;
    }

    public void push(short s) {
        // Little-endian: 0x1234 goes in as 0x34, then 0x12.
        push((byte) (s & 0xff));
        push((byte) ((s >> 8) & 0xff));
    }

    /**
     * @param s 待存数值
     */
    public void push(int s) {
        // Little-endian: 0x12345678 goes in as 78 56 34 12.
        push((byte) (s & 0xff));
        push((byte) ((s >> 8) & 0xff));
        push((byte) ((s >> 16) & 0xff));
        push((byte) ((s >> 24) & 0xff));
    }

    /**
     * 以大字节序列方式存储<br/>
     *
     * @param s            待存数值
     * @param isBigEndian: yes for big endian and no for small endian.
     */
    public void push(int s, boolean isBigEndian) {
        if (isBigEndian) {
            // The most significant byte goes first: 0x12345678 goes in as 12 34 56 78.
            push((byte) ((s >> 24) & 0xff));
            push((byte) ((s >> 16) & 0xff));
            push((byte) ((s >> 8) & 0xff));
            push((byte) (s & 0xff));
        } else
            /**
             * Small
             */
            push(s);
    }

    /**
     * 以大字节序列方式存储<br/>
     *
     * @param s            待存数值
     * @param isBigEndian: yes for big endian and no for small endian.
     */
    public void push(short s, boolean isBigEndian) {
        if (isBigEndian) {
            // 0x1234 goes in as 0x12, then 0x34.
            push((byte) ((s >> 8) & 0xff));
            push((byte) (s & 0xff));
        } else
            /**
             * Small
             */
            push(s);
    }

    /**
     * Pop a byte out of stream.
     */
    public void pop() {
        // The count never drops below zero. The byte stays in the array; only the count shrinks.
        if (m_used != 0)
            m_used--;
    }

    /**
     * Returns the internal array simply.
     *
     * @return internal array.
     */
    public byte[] array() {
        // The array length is the capacity, which may exceed size(); only the first size() bytes
        // are data.
        return m_data;
    }

    /**
     * @param index position to read.
     * @return byte at index.
     */
    public byte at(int index) throws IndexOutOfBoundsException {
        if (index >= m_used || index < 0) {
            throw new IndexOutOfBoundsException();
        }

        return m_data[index];
    }

    /**
     * Set position end add a byte in stream. It throw a exception if index is negative or larger then stream size.
     *
     * @param index position to write.
     * @param b     byte to write.
     * @throws IndexOutOfBoundsException
     */
    public void set(int index, byte b) throws IndexOutOfBoundsException {
        if (index > m_used || index < 0) {
            throw new IndexOutOfBoundsException();
        }
        m_data[index] = b;
    }

    /**
     * Return true when stream is empty.
     */
    public boolean isEmpty() {
        return 0 == m_used;
    }

    /**
     * Clear the buffer by resetting used counter.
     */
    public void clear() {
        // This zeroes the whole capacity, not just the used bytes. Capacity and read offset are
        // left unchanged.
        Arrays.fill(m_data, (byte) 0);
        m_used = 0;
    }

    /**
     * @return how many bytes are use in stream.
     */
    public int size() {
        return m_used;
    }

    /**
     * set read offset
     *
     * @param offset read offset.
     */
    public void setOffset(int offset) {
        m_readOffset = offset;
    }

    /**
     * read one byte which
     * <ul>
     * <li>byte</li>
     * </ul>
     *
     * @return the read byte.
     */
    public byte at() {
        // The offset advances only after a successful read, so an out-of-range read leaves it in
        // place.
        byte b = at(m_readOffset);
        m_readOffset += 1;
        return b;
    }

    /**
     * The in-use flag and the stream type are only stored; no method of this class reads them.
     */
    public boolean isUsing() {
        return mIsUsing;
    }

    public void setUsing(boolean isUsing) {
        this.mIsUsing = isUsing;
    }

    public byte getStreamType() {
        return mStreamType;
    }

    public void setStreamType(byte type) {
        this.mStreamType = type;
    }
}
