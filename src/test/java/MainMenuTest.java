/*
 * Starts the game once, then runs tests in name order. Each test depends on where the last one
 * left the game. a_ walks the start sequence through title 22, sound question 23 and intro 101 to
 * menu screen 2, and later tests begin on that menu. Menu tests work through key taps. The input,
 * cursor and layout tests pause and call internal methods directly, clearing input in finally so
 * keys don't stay down for later tests. h_ feeds the font loader a stream that hands out at most 7
 * bytes per call.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.lang.reflect.Constructor;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The start job (title, sound question, intro, main menu), the menu entries, pause and resume. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MainMenuTest {
    @BeforeClass
    public static void start() throws Exception {
        Phone.start();
    }

    @Test
    public void a_startShowsTitleSoundQuestionIntroAndMenu() throws Exception {
        Phone.waitScreen(22, 100);
        Phone.waitScreen(23, 100);
        Phone.tap(Phone.FIRE);
        // Confirm on the sound question answers yes.
        assertTrue("confirm turns sound on", (Boolean) Phone.get("soundOn"));
        Phone.waitScreen(101, 10);
        // Up to 400 waits for the intro to end at the menu, with entry 0 selected.
        Phone.waitScreen(2, 400);
        assertEquals(0, Phone.num("selection"));
    }

    /** Moves the main-menu cursor to an entry and confirms it. */
    private static void choose(int entry) throws Exception {
        // Right steps the selection, wrapping from 6 to 0 as g_ shows. Entries 0 to 6 are all
        // reachable this way.
        while (Phone.num("selection") != entry) {
            Phone.tap(Phone.RIGHT);
        }
        Phone.tap(Phone.FIRE);
    }

    /** Opens an entry, checks its screen, and leaves it with the back key. */
    private static void openAndBack(int entry, int screen) throws Exception {
        choose(entry);
        assertEquals(screen, Phone.num("screenId"));
        Phone.frames(2);
        // Right soft is the back key on each of these pages.
        Phone.tap(Phone.RIGHT_SOFT);
        assertEquals(2, Phone.num("screenId"));
    }

    @Test
    public void b_textPagesReturnWithBack() throws Exception {
        // Entries 4 and 5 open screens 6 and 5.
        openAndBack(4, 6);
        openAndBack(5, 5);
    }

    @Test
    public void c_soundPageTogglesSound() throws Exception {
        choose(3);
        assertEquals(37, Phone.num("screenId"));
        // Two confirms restore the starting value, so later tests keep the sound as a_ set it.
        boolean before = (Boolean) Phone.get("soundOn");
        Phone.tap(Phone.FIRE);
        assertEquals(!before, Phone.get("soundOn"));
        Phone.tap(Phone.FIRE);
        assertEquals(before, Phone.get("soundOn"));
        Phone.tap(Phone.RIGHT_SOFT);
        assertEquals(2, Phone.num("screenId"));
    }

    @Test
    public void d_moreGamesAndExitPagesReturnWithBack() throws Exception {
        openAndBack(2, 102);
        openAndBack(6, 104);
    }

    @Test
    public void e_hideNotifyPausesAndShowNotifyResumes() throws Exception {
        // frameStart is recorded while paused. It must have grown after showNotify, which shows
        // the loop ran again.
        Phone.call("hideNotify");
        assertTrue((Boolean) Phone.get("paused"));
        long frame = (Long) Phone.get("frameStart");
        Phone.frames(3);
        Phone.call("showNotify");
        assertFalse((Boolean) Phone.get("paused"));
        Phone.frames(2);
        assertEquals(2, Phone.num("screenId"));
        assertTrue(frame < (Long) Phone.get("frameStart"));
    }

    @Test
    public void f_pressIsSeenForOneFrameAndHeldUntilReleased() throws Exception {
        Phone.pause();
        try {
            // Starts from no keys, so earlier taps can't show up as presses.
            Phone.call("clearInput");
            Phone.press(Phone.UP);
            // 16384 is the bit this test checks for UP, and 32 the one for key 5.
            assertFalse("not before the frame latches it", (Boolean) Phone.call("isPressed", 16384));
            Phone.call("advanceInput");
            assertTrue((Boolean) Phone.call("isPressed", 16384));
            assertTrue((Boolean) Phone.call("isHeld", 16384));
            Phone.call("advanceInput");
            assertFalse("a press lasts one frame", (Boolean) Phone.call("isPressed", 16384));
            assertTrue("a held key stays held", (Boolean) Phone.call("isHeld", 16384));
            Phone.release(Phone.UP);
            Phone.call("advanceInput");
            assertFalse((Boolean) Phone.call("isHeld", 16384));
            // a press and release between two frames still counts as one press
            Phone.press('5');
            Phone.release('5');
            Phone.call("advanceInput");
            assertTrue((Boolean) Phone.call("isPressed", 32));
        } finally {
            Phone.call("clearInput");
            Phone.resume();
        }
    }

    @Test
    public void g_cursorsWrapBothWaysAndPopupsBlockThem() throws Exception {
        Phone.pause();
        try {
            Phone.call("clearInput");
            Phone.press(Phone.UP);
            Phone.call("advanceInput");
            // Vertical move (true) with UP at index 0 of 3 wraps to 2. While popupType is 1 the
            // index stays put.
            assertEquals(2, Phone.call("moveIndex", 3, true, 0));
            Phone.set("popupType", (byte) 1);
            assertEquals(0, Phone.call("moveIndex", 3, true, 0));
            Phone.set("popupType", (byte) 0);
            Phone.release(Phone.UP);
            Phone.press(Phone.RIGHT);
            Phone.call("advanceInput");
            // With RIGHT held, the horizontal call (false) wraps 2 to 0. The vertical call leaves
            // 2 alone.
            assertEquals(0, Phone.call("moveIndex", 3, false, 2));
            assertEquals(2, Phone.call("moveIndex", 3, true, 2));
            Phone.set("selection", 6);
            // moveSelection over 7 entries wraps 6 to 0 on right and 0 to 6 on left.
            Phone.call("moveSelection", 7, false, false);
            assertEquals(0, Phone.num("selection"));
            Phone.release(Phone.RIGHT);
            Phone.press(Phone.LEFT);
            Phone.call("advanceInput");
            Phone.call("moveSelection", 7, false, false);
            assertEquals(6, Phone.num("selection"));
        } finally {
            // Input and selection are cleared so the menu tests start from entry 0.
            Phone.release(Phone.LEFT);
            Phone.call("clearInput");
            Phone.set("selection", 0);
            Phone.resume();
        }
    }

    @Test
    public void h_theFontLoadsFromAStreamThatArrivesInPieces() throws Exception {
        byte[] file = MainMenuTest.class.getResourceAsStream("/FL12").readAllBytes();
        // Both overrides cap each answer at 7 bytes. load must keep reading until the whole file
        // is in, not stop at one short read.
        InputStream pieces = new ByteArrayInputStream(file) {
            @Override
            public synchronized int available() {
                return Math.min(super.available(), 7);
            }

            @Override
            public synchronized int read(byte[] b, int off, int len) {
                return super.read(b, off, Math.min(len, 7));
            }
        };
        Constructor<?> make = Class.forName("BitmapFont", true, Phone.game.getClassLoader()).getDeclaredConstructor();
        make.setAccessible(true);
        Object font = make.newInstance();
        Phone.callOn(font, "load", pieces);
        assertTrue((Boolean) Phone.of(font, "loaded"));
        // The piecewise load must yield as many characters as the game's own font.
        assertEquals(((char[]) Phone.of(Phone.get("font"), "chars")).length, ((char[]) Phone.of(font, "chars")).length);
    }

    @Test
    public void i_wrappedLinesStartWhereTheirTextDoes() throws Exception {
        Phone.pause();
        try {
            String text = "战火中,几个年轻人走到了一起。他们要把信送到城里。` 路上危机四伏,`他们能否完成任务?";
            // Wraps at width 240 and writes start and end indices into scratchValues. textLines 8
            // means four lines, as pairs.
            Phone.call("layoutText", text, 240, 0);
            int[] lines = (int[]) Phone.get("scratchValues");
            assertEquals(8, Phone.num("textLines"));
            // The first line holds 18 characters, which puts this text on the second.
            assertEquals("18 characters fit in a line", "把信送到城里。", text.substring(lines[2], lines[3]));
            // The backticks split lines and appear in no line's range. The space after one starts
            // the next line.
            assertEquals("a line keeps its own leading space", " 路上危机四伏,", text.substring(lines[4], lines[5]));
            assertEquals("the break spaces are not in the text", "他们能否完成任务?", text.substring(lines[6], lines[7]));
        } finally {
            Phone.resume();
        }
    }
}
