/*
 * Keeps the first reported error for drawing on screen and profiles up to 24 timing groups in
 * parallel static arrays indexed by group number. initProfiler must run first, because endSample,
 * printSample and printReport do nothing else until enabled is set. printReport prints each group
 * with at least one recorded call.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

final class DebugTrace
{
	// Vars
	private static Exception lastError;
	private static String errorMessage;
	private static boolean enabled = false;
	private static int[] callCounts = new int[ 24 ];
	private static long[] lastTimes=
		new long[ 24 ];
	private static long[] maxTimes =
		new long[ 24 ];
	private static long[] totalTimes = 
		new long[ 24 ];
	private static String[] sampleNames = 
		new String[ 24 ];
	public static int debugValue;
	// actors drawn in the current frame
	public static int sampleCount;

	// Stores the first error reported
	static final void setError( Exception ex, String s )
	{
		// Later errors are ignored while one is stored.
		if( lastError == null )
		{
			lastError = ex;
			errorMessage = s;
		}
	}
	
	// Error visualizer
	static final void drawError( Graphics g )
	{
	    Font f = Font.getFont(
				Font.FACE_SYSTEM,
				Font.STYLE_BOLD, Font.SIZE_SMALL );
	    // The clip is reset to a 240 by 320 area before the check, even when nothing is drawn.
	    g.setClip( 0, 0, 240, 320 );
	    if( errorMessage == null &&
				lastError == null )
			return;
	    g.setFont( f );
	    g.setColor( 0xFF0000 );
	    // String.valueOf turns a null message into the text null; anchor 20 is TOP | LEFT.
	    g.drawString( String.valueOf( errorMessage ), 5, 20, 20 );
	    g.drawString( "[" + lastError + "]", 5, 35, 20 );
	}

	// Init and reset profiler
	public static final void initProfiler()
	{
		for( int i = 0; i < 24; i++ )
		{
			lastTimes[ i ] = 0;
			// Starts at -1 so the first measured time, even 0, becomes the maximum.
			maxTimes[ i ] = -1;
			totalTimes[ i ] = 0;
			callCounts[ i ] = 0;
			sampleNames[ i ] = null;
		}
		enabled = true;
	}

	// Update sample
	public static final void endSample( int group )
	{
		if( enabled )
		{
			callCounts[ group ]++;
			// lastTimes[group] is read as a start stamp and replaced with the time elapsed since
			// it, which then feeds the total and the maximum.
			lastTimes[ group ] = System.currentTimeMillis() -
					lastTimes[ group ];
			totalTimes[ group ] += lastTimes[ group ];
			if( lastTimes[ group ] > maxTimes[ group ] )
				maxTimes[ group ] = lastTimes[ group ];
		}
	}

	// Print sample
	public static final void printSample( int group )
	{
		if( enabled )
		{
			// The average is whole milliseconds, total divided by count, and shows -1 before any
			// call.
			System.out.println(
					sampleNames[ group ] +
					" - avg: " + (
							callCounts[ group ] == 0 ?
									-1 :
									(totalTimes[ group ]/
									callCounts[ group ] )) +
					"ms max: " + maxTimes[ group ] +
					"ms last: " + lastTimes[ group ] +
					"ms cnt: " + callCounts[ group ] + " times" );
		}
	}

	// Print sample report
	public static final void printReport()
	{
		if( !enabled )
			System.out.println(
					"Profile is not initialized" );
		else
		{
			System.out.println(
					"\n=========== Profile results ==============" );
			for( int i = 0; i < 24; i++ )
			{
				if( callCounts[ i ] == 0 )
					continue;
				printSample( i );
			}
			System.out.println(
					"==========================================" );
		}
	}
}
