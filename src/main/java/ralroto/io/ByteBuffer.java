package ralroto.io;

/**
 * A little-endian byte buffer over buf from start. The index and the length count from start. A
 * buffer created empty grows as it is written.
 */
public class ByteBuffer {

    byte[] buf;
    int start;
    int index = 0;
    int length;

    public ByteBuffer() {
        this( new byte[ 64 ], 0, 0 );
    }

    public ByteBuffer( byte[] buf, int start, int length ) {
        this.buf = buf;
        this.start = start;
        this.length = length;
    }

    /**
     * The current index becomes the start, so later indexes count from here.
     */
    public void setStart() {
        start += index;
        length -= index;
        index = 0;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex( int index ) {
        this.index = index;
    }

    public int getLength() {
        return length;
    }

    /**
     * Returns the bytes from start to length, copied when they are not the whole array.
     */
    public byte[] getBuffer() {
        if( start == 0 && length == buf.length ) return buf;
        byte[] ret = new byte[ length ];
        System.arraycopy( buf, start, ret, 0, length );
        return ret;
    }

    void advance( int n ) {
        index += n;
        if( index > length ) length = index;
    }

    void ensure( int n ) {
        if( start + index + n > buf.length ) {
            byte[] tmp = new byte[ Math.max( buf.length * 2, start + index + n )];
            System.arraycopy( buf, 0, tmp, 0, buf.length );
            buf = tmp;
        }
    }

    void check( int n ) throws EncodingException {
        if( index + n > length ) {
            throw new EncodingException( "Buffer underflow at index " + index, null );
        }
    }

    public void encodeUint8( int val ) {
        ensure( 1 );
        buf[start + index] = (byte)val;
        advance( 1 );
    }

    public void encodeUint16le( int val ) {
        encodeUint8( val );
        encodeUint8( val >> 8 );
    }

    public void encodeUint32le( int val ) {
        encodeUint16le( val );
        encodeUint16le( val >> 16 );
    }

    public void encodeBytes( byte[] src, int off, int len ) {
        ensure( len );
        System.arraycopy( src, off, buf, start + index, len );
        advance( len );
    }

    public void decodeBytes( byte[] dst, int off, int len ) throws EncodingException {
        check( len );
        System.arraycopy( buf, start + index, dst, off, len );
        index += len;
    }

    public int decodeUint16le() throws EncodingException {
        check( 2 );
        int i = start + index;
        index += 2;
        return (buf[i] & 0xFF) | ((buf[i + 1] & 0xFF) << 8);
    }

    public int decodeUint32le() throws EncodingException {
        int lo = decodeUint16le();
        return lo | (decodeUint16le() << 16);
    }
}
