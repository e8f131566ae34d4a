/**
 * Packs big-endian bytes into shorts or ints, high byte first: bytes 0x12, 0x34 give short 0x1234.
 * The output holds the input length divided by two or four, rounded down.
 */
public final class ByteConverter {
   public static final short[] toShortArray(byte[] data) {
      short[] output = new short[(data.length >> 1)];
      for (int i = 0; i < data.length - 1; i += 2) {
         output[(i >> 1)] = (short) (((data[i] & 0xFF) << 8) | (data[i + 1] & 0xFF));
      }
      return output;
   }

   public static final int[] toIntArray(byte[] data) {
      int[] output = new int[(data.length >> 2)];
      for (int i = 0; i < data.length - 1; i += 4) {
         output[(i >> 2)] = ((data[i] & 0xFF) << 24)
            | ((data[i + 1] & 0xFF) << 16)
            | ((data[i + 2] & 0xFF) << 8)
            | (data[i + 3] & 0xFF);
      }
      return output;
   }
}
