/**
 * Reads big-endian values from a byte array, advancing pos by one per byte read. readInt takes
 * four bytes and readChar two, high byte first. readBytes copies at most the remaining bytes into
 * a buffer and returns the count. close drops the array.
 */
public final class ByteStream {
   /** DEFAULT USES BIG-ENDIAN */
   byte[] data;
   int pos;

   public ByteStream(byte[] data) {
      this.data = data;
      this.pos = 0;
   }

   public final int readUByte() {
      return data[pos++] & 0xFF;
   }

   public final int readInt() {
      return (readUByte() << 24) |
         (readUByte() << 16) |
         (readUByte() << 8) |
         readUByte();
   }

   public final char readChar() {
      return (char) ((readUByte() << 8) |
         readUByte());
   }

   public final int readBytes(
      byte[] buffer) {
      int read = Math.min(buffer.length,
         data.length - pos);
      System.arraycopy(this.data, this.pos,
         buffer, 0, read);
      return read;
   }

   public final void close() {
      data = null;
   }
}
