import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

final class BitmapFont {
   // CHARSET
   char[] chars;

   // Glyph size in pixels, bits per row (16 or 32)
   int glyphSize, bitsPerRow;

   // Glyph data (one var is always null!)
   short[] rows16;
   int[] rows32;

   // Control
   boolean narrow, // 16 or 32
      loaded;

   // For manually rendered font
   int[] buffer;

   // Renders glyphs through the RGB effect path
   boolean shadow = false;

   // Read font data from a stream
   public final void load(InputStream file)
      throws IOException {
      ByteArrayOutputStream data =
         new ByteArrayOutputStream();
      for (int b; (b = file.read()) >= 0;)
         data.write(b);
      parse(data.toByteArray());
   }

   // Parse font data
   public final void parse(byte[] data) {
      ByteStream file =
         new ByteStream(data);
      this.glyphSize = file.readInt();

      // Read charset
      chars =
         new char[file.readInt()];
      for (int i = 0; i < chars.length; i++)
         chars[i] = file.readChar();

      // Width selection
      narrow = glyphSize <= 16;
      bitsPerRow = narrow ? 16 : 32;

      // Read glyphs
      byte[] glyphs = new byte[
         chars.length * glyphSize * (narrow ? 2 : 4)];
      int read = file.readBytes(glyphs);
      // A short read leaves the font marked not loaded, and drawChar then draws nothing.
      loaded = read == glyphs.length;
      file.close();

      // Pack to int or shorts
      if (narrow)
         rows16 = ByteConverter
            .toShortArray(glyphs);
      else
         rows32 = ByteConverter
            .toIntArray(glyphs);

      // Allocate buffer
      if (shadow)
         buffer = new int[glyphSize
            * glyphSize];
   }

   // Search char
   private int indexOf(char search) {
      int index = -1;
      for (int i = 0; i < chars.length; i++)
         if (chars[i] == search) {
            index = i;
            break;
         }
      // Returns the row offset of the glyph. Index 0 is returned unscaled, but its offset is 0
      // anyway; -1 means not found.
      if (index > 0)
         return index * glyphSize;
      return index;
   }

   // Draw segments (row)
   private void drawRow(Graphics g,
      int line, int col, int row) {
      int width = 0, offset = 0;
      for (int i = 0; i < bitsPerRow; i++)
      // Bit not set
      {
         // Bit i maps to pixel column i, so the least significant bit is drawn leftmost. Each run
         // of set bits becomes one 1-pixel-high rect.
         if ((line & (1 << i)) == 0) {
            // Segment of symbol completed
            if (width > 0)
               g.fillRect(col + offset, row,
                  width, 1);
            width = 0;
         } else // Found symbol
         {
            if (width++ == 0)
            // start of symbol
            // segment
               offset = i;
            // A run that reaches the last bit has no clear bit after it, so it is flushed here.
            if (i >= bitsPerRow - 1)
               g.fillRect(col + offset, row,
                  width, 1);
         }
      }
   }

   // Draw glyph rows
   private void drawRows(Graphics g,
      int cPtr, int col, int row) {
      // Iterate rows and draw to same vertical
      for (int r = cPtr; r < cPtr
         + glyphSize; r++)
         drawRow(g,
            narrow ? rows16[r]
               : rows32[r],
            col, row++);
   }

   private void drawGlyphEffect(Graphics g,
      int cPtr, int col, int row,
      int ditherLevel, int glowDir) {
      int gColor = g.getColor(), pos = 0; // Glyph color
      // The alpha is forced to opaque so drawRGB, which processes alpha, shows the set pixels;
      // unset pixels stay 0, which is fully transparent.
      gColor |= 0xFF000000;
      // Transcode glyph to RGB
      for (int r = cPtr; r < cPtr
         + glyphSize; r++) {
         int data = narrow
            ? rows16[r]
            : rows32[r];
         // Transcode glyph to RGB
         for (int c = 0; c < glyphSize; c++)
            buffer[pos + c] =
               (data & (1 << c)) != 0
                  ? gColor : 0;
         pos += glyphSize;
      }

      // Draw with effect
      int[] cBuffer = buffer;
      int cSize = glyphSize;
      // Dither
      if (ditherLevel > 0)
         ColorShifter.applyDither(buffer,
            glyphSize, glyphSize, gColor,
            ditherLevel);
      // Glow
      if (glowDir > -1) {
         GlowEffect.apply(buffer,
            glyphSize, glowDir);
         // The glow output is 2 pixels larger than the glyph, so drawing switches to GlowEffect's
         // buffer and size.
         cBuffer = GlowEffect.buffer;
         cSize = GlowEffect.size;
      }
      // Draw
      g.drawRGB(cBuffer, 0, cSize, col,
         row, cSize, cSize, true);
   }

   // Draw char
   public final void drawChar(Graphics g,
      char c, int col, int row,
      int ditherLevel, int glowDir) {
      if (!loaded)
         return;

      // Search char
      int index;
      if ((index = indexOf(c)) < 0)
         return;

      // Any rendering exception is swallowed, so the glyph is skipped rather than stopping the
      // draw.
      try {
         // Render glyph
         if (shadow)
            drawGlyphEffect(g, index,
               col, row, ditherLevel,
               glowDir);
         else
            drawRows(g, index, col, row);
      } catch (Exception e) {
      }
   }

   // Default draw
   public final void drawCharAt(Graphics g,
      char c, int col, int row) {
      drawChar(g, c, col, row, 2, 4);
   }
}
