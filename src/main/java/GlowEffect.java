/**
 * Copies a glyph's ARGB pixels into a shared square buffer one pixel wider on every side, then
 * marks neighbouring transparent pixels with glowColor. The first apply sizes the buffer through
 * init from its glyph size, and later calls reuse that size; a glyph of size 8 gives a 10 by 10
 * buffer, and its pixel (0,0) lands at index 11. Mode 4 marks the four orthogonal neighbours;
 * modes 0, 1, 2 and 3 mark one diagonal each (down-right, down-left, up-left, up-right); other
 * modes copy only. markGlow writes only where alpha is zero, so glyph pixels already placed stay,
 * while later glyph pixels overwrite glow.
 */
final class GlowEffect {
   static int[] buffer;
   static int size, glowColor =
      0xFFDF2DB6;

   // Allocates the buffer with a one-pixel border
   public static final void init(
      int size) {
      // Set new size to render glow
      GlowEffect.size = size + 2;
      GlowEffect.buffer = new int[
         GlowEffect.size
            * GlowEffect.size];
   }

   public static final void apply(
      int[] glyph, int size, int mode) {
      // Init if non-existant
      if (buffer == null)
         init(size);

      // Clear buffer
      for (int i = 0; i < buffer.length;
         i++)
         buffer[i] = 0x00000000;

      // Render and make glow
      for (int i = 0,
         j = 0,
         offset = GlowEffect.size + 1,
         current; j < size; j++) {
         // Draw glyph
         for (int x = 0; x < size; x++) {
            // Glyph pixel
            if (glyph[i + x] != 0x00000000) {
               // Set glyph pixel
               current = offset + x;
               buffer[current] =
                  glyph[i + x];
               if (mode == 4) {
                  markGlow(current - 1);
                  markGlow(current + 1);
                  markGlow(current
                     - GlowEffect.size);
                  markGlow(current
                     + GlowEffect.size);
               } else // Glow in one diagonal direction
               if (mode == 0)
                  markGlow(current
                     + GlowEffect.size + 1);
               else if (mode == 1)
                  markGlow(current
                     + GlowEffect.size - 1);
               else if (mode == 2)
                  markGlow(current
                     - GlowEffect.size - 1);
               else if (mode == 3)
                  markGlow(current
                     - GlowEffect.size + 1);
            }
         }
         i += size;
         offset += GlowEffect.size;
      }
   }

   static final void markGlow(
      int position) {
      if ((buffer[position] & 0xFF000000) == 0x00000000)
         buffer[position] = glowColor;
   }
}
