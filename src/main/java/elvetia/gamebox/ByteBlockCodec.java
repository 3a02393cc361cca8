/*
 * Base for a block-based byte codec: a subclass supplies processBytes and isAlphabetByte, and this
 * class owns the growing output buffer and the decode driver. decode resets the shared state,
 * feeds the input to processBytes, calls it again with length -1 to flush the end, then copies out
 * the bytes between readPos and bufferLength. Subclasses call ensureCapacity before writing into
 * buffer and advance bufferLength.
 */
package elvetia.gamebox;

public abstract class ByteBlockCodec {
    
    private final int lineSeparatorLength;
    
    private final int unencodedBlockSize;
    
    private final int encodedBlockSize;
    
    /**
     * Line length rounded down to a whole number of encoded blocks, or 0 when lines are not split.
     */
    protected final int lineLength;
    
    protected byte[] buffer;
    
    protected int workPos;
    
    /**
     * Start of unread output; decode copies from here up to bufferLength.
     */
    private int readPos;
    
    protected int bufferLength;
    
    protected int modulus;
    
    protected boolean eof;
    
    protected ByteBlockCodec(int unencodedBlockSize, int encodedBlockSize,
                                                    int lineLength, int lineSeparatorLength) {
        this.unencodedBlockSize = unencodedBlockSize;
        this.encodedBlockSize = encodedBlockSize;
        int lineLen;
        // For example, lineLength 75 with 4-byte blocks gives 72; a non-positive length or
        // separator turns line splitting off.
        if (lineLength > 0 && lineSeparatorLength > 0) {
            lineLen = (lineLength / encodedBlockSize) * encodedBlockSize;
        } else {
            lineLen = 0;
        }
        this.lineLength = lineLen;
        this.lineSeparatorLength = lineSeparatorLength;
    }
    
    abstract void processBytes(final byte[] input, final int offset, final int length);
    
    protected void ensureCapacity(final int minCapacity) {
        // Grows only when the requested extra bytes don't fit after bufferLength: the first call
        // allocates 8192 bytes, and later calls double the array, keeping its contents.
        if (buffer == null || buffer.length < bufferLength + minCapacity) {
            if (buffer == null) {
                buffer = new byte[8192];
                bufferLength = 0;
                readPos = 0;
            } else {
                byte[] b = new byte[buffer.length * 2];
                System.arraycopy(buffer, 0, b, 0, buffer.length);
                buffer = b;
            }
        }
    }
    
    public byte[] decode(byte[] bytes) {
        buffer = null;
        bufferLength = 0;
        readPos = 0;
        modulus = 0;
        workPos = 0;
        eof = false;
        if (bytes == null || bytes.length == 0) {
            // Null or empty input is returned as is rather than as a new array.
            return bytes;
        }
        processBytes(bytes, 0, bytes.length);
        // a negative length signals the end of input
        processBytes(bytes, 0, -1);
        // If processBytes wrote nothing, buffer stays null and both positions are 0, so the result
        // is an empty array.
        final byte[] b = new byte[bufferLength - readPos];
        if (buffer != null) {
            final int len = Math.min(bufferLength - readPos, b.length);
            System.arraycopy(buffer, readPos, b, 0, len);
            this.readPos += len;
            if (this.readPos >= bufferLength) {
                buffer = null;
            }
        }
        return b;
    }
    
    protected abstract boolean isAlphabetByte(final byte octect);
    
    protected boolean containsEncodeSymbol(final byte[] arrayOctect) {
        if (arrayOctect == null) {
            return false;
        }
        for (int i = 0; i < arrayOctect.length; i++) {
            // 61 is the '=' padding byte
            if (61 == arrayOctect[i] || isAlphabetByte(arrayOctect[i])) {
                return true;
            }
        }
        return false;
    }
    
    public long getEncodedLength(byte[] pArray) {
        // Rounds up to whole blocks: 10 input bytes with 3-byte input and 4-byte output blocks
        // makes 4 blocks, or 16 bytes; with 76-byte lines and a 2-byte separator, that one line
        // adds 2, giving 18.
        long len = (long) ((pArray.length + unencodedBlockSize - 1) / unencodedBlockSize) * encodedBlockSize;
        if (lineLength > 0) { 
            len += ((len + lineLength - 1) / lineLength) * lineSeparatorLength;
        }
        return len;
    }
}
