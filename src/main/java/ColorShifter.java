/**
 * Fills each opaque pixel of an ARGB buffer with one color per row and sets fully transparent
 * pixels to 0, moving every RGB channel of that color by 8 after each row. The direction starts as
 * brightening unless flag 1 or 4 is set and reverses after one row; with flag 4096 that row comes
 * from ditherCounter, which advances on each such call.
 */
final class ColorShifter {

    static int ditherCounter;

    static
    {
        ditherCounter = 0;
    }

    private static int shiftChannel(int pixelValue, int shift, boolean additive)
    {
        // A step that would pass 255 or go below 0 is skipped, not clamped: 250 stays 250 and 5
        // stays 5.
        int color = pixelValue >> shift & 0xff;
        if(additive)
        {
            if(color + 8 <= 255)
            {
                color += 8;
            }
        } else
        {
            if(color >= 8)
            {
                color -= 8;
            }
        }
        return color << shift;
    }

    private static int shiftPixel(int pixel, boolean additive)
    {
        return pixel & 0xff000000 | shiftChannel(pixel, 16, additive) | shiftChannel(pixel, 8, additive) | shiftChannel(pixel, 0, additive);
    }

    static final boolean hasFlag(int flags, int mask)
    {
        return (flags & mask) != 0;
    }

    // Recolors non-transparent pixels row by row, brightening or darkening the color each row.
    public static final void applyDither(int colorArray[], int width, int height, int color, int flags)
    {
        int index = 0;
        int mixedColor = color;
        // With height 10 and no flag 4096 the turn comes after row 4; with flag 4096 a height of 0
        // makes the modulo throw.
        int lastRow = hasFlag(flags, 4096) ? ditherCounter++ % height : (height >> 1) - 1;
        boolean mixColors = !hasFlag(flags, 1) && !hasFlag(flags, 4);
        for (int row= 0; row < height; row++)
        {
            for (int col= 0; col < width; col++)
            {
                colorArray[index + col] = (colorArray[index + col] & 0xff000000) == 0 ? 0 : mixedColor;
            }
            mixedColor = shiftPixel(mixedColor, mixColors);
            if((hasFlag(flags, 4096) || hasFlag(flags, 4) || hasFlag(flags, 8)) && row == lastRow)
            {
                mixColors = !mixColors;
            }
            index += width;
        }
    }
}
