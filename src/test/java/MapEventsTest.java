/*
 * Plays the shipped levels after one new game, in name order, with each test continuing the
 * player's progress. The story tests cover the elder's offer, the lookout cutscene, the door to
 * level 5, the map swap and the ending. The other tests pause and drive the script engine
 * directly. They load hand-written track bytes, run byte scripts put into map cell 0 through
 * runEvent, and read scriptVars. Tests that alter shared tables or tracks undo that in finally,
 * since the story tests after them use the same game.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Map events on the shipped levels: talk and answer, cutscenes, doors, the ending; the script rules. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MapEventsTest {
    @BeforeClass
    public static void start() throws Exception {
        Phone.toMainMenu();
        Phone.newGame();
    }

    /** Talks to the actor with this uid and takes the first answer of its question. */
    private static void talkAndAgree(int uid) throws Exception {
        // Stands next to the actor and confirms. When fadeMode reaches 11 and six frames pass,
        // confirm takes the first answer.
        Phone.besideActor(uid);
        Phone.tap(Phone.FIRE);
        Phone.waitFor("fadeMode", 11, 10);
        Phone.frames(6);
        Phone.tap(Phone.FIRE);
    }

    /** Talks to the elder and answers his question yes, then his offer with the given key. */
    private static void talkToElder(int answer) throws Exception {
        talkAndAgree(10);
        // The elder's offer opens screen 30. After the answer, play returns to screen 8.
        Phone.waitScreen(30, 10);
        assertEquals("the offer is a yes/no prompt", 5, Phone.num("subScreen"));
        Phone.frames(6);
        Phone.tap(answer);
        Phone.waitScreen(8, 10);
        Phone.frames(2);
    }

    @Test
    public void a_theAnswerDecidesWhatTheScriptDoesNext() throws Exception {
        // The no comes first, so nothing has been taken yet when the yes is checked.
        talkToElder(Phone.RIGHT_SOFT);
        assertEquals("no: nothing taken", -1, Phone.num("primaryItem"));
        // Var 10 records the accepted offer: 0 after no, 1 after yes.
        assertEquals(0, ((int[]) Phone.get("scriptVars"))[10]);
        talkToElder(Phone.FIRE);
        assertEquals("yes: the letter goes to slot A", 0, Phone.num("primaryItem"));
        assertEquals(1, ((int[]) Phone.get("scriptVars"))[10]);
        assertEquals("the item notice names it", "介绍信", Phone.get("primaryItemName"));
        assertNotNull(Phone.get("primaryItemResource"));
    }

    @Test
    public void a_theItemNoticeCountsItsCounter() throws Exception {
        Phone.pause();
        // Item 0's counter settings sit at entries 10 and 11 of the table. They are cleared in
        // finally, along with var 130.
        byte[] items = (byte[]) Phone.get("itemTable");
        try {
            // the letter (item 0) counts var 130 up to 5
            items[10] = (byte) 130;
            items[11] = 5;
            vars()[130] = 3;
            // Event 21 fills string 1045 with the item name, the counter's value 3 and the goal 5.
            Phone.callOn(Phone.get("player"), "triggerEvent", null, 21, 0, 0, 0);
            assertEquals("介绍信 3 / 5", Phone.call("getString", 1045));
        } finally {
            items[10] = 0;
            items[11] = 0;
            vars()[130] = 0;
            Phone.resume();
        }
    }

    @Test
    public void b_aCutsceneRunsToItsEndAndFreesThePlayer() throws Exception {
        // The lookout, uid 11, starts a cutscene that locks the camera and sets the letterbox
        // target 35.
        Phone.besideActor(11);
        Phone.tap(Phone.FIRE);
        assertTrue((Boolean) Phone.call("hasActiveTracks"));
        assertTrue((Boolean) Phone.get("cameraLocked"));
        assertEquals(35, Phone.num("letterboxTarget"));
        Phone.waitFor("hintState", 5, 100);
        Object player = Phone.get("player");
        int x = Phone.numOf(player, "posX");
        // Holding right for five frames while the hint box is open must not move the player.
        Phone.press(Phone.RIGHT);
        Phone.frames(5);
        Phone.release(Phone.RIGHT);
        assertEquals("the player waits while the hint box is open", x, Phone.numOf(player, "posX"));
        Phone.tap(Phone.FIRE);
        // Up to 100 frames for the tracks to finish after the hint is closed.
        for (int i = 0; i < 100 && (Boolean) Phone.call("hasActiveTracks"); i++) {
            Phone.frames(1);
        }
        assertFalse((Boolean) Phone.call("hasActiveTracks"));
        assertFalse((Boolean) Phone.get("cameraLocked"));
        assertEquals(0, Phone.num("letterboxTarget"));
        Object lookout = Phone.call("findActor", 11);
        assertEquals("the lookout walked back", 240, Phone.numOf(lookout, "posY"));
        Phone.press(Phone.RIGHT);
        Phone.frames(5);
        Phone.release(Phone.RIGHT);
        assertTrue("the player walks again", Phone.numOf(player, "posX") > x);
    }

    @Test
    public void c_trackBlocksRunOnTheirTick() throws Exception {
        Phone.pause();
        try {
            // a track plays once per level load: rewind the tracks as loading does
            Phone.call("resetScripts");
            Phone.call("startTrack", Phone.call("indexOfTrack", 100));
            // Ten updates cover ticks 0 to 9. The eleventh runs tick 10, which puts string 1043
            // up.
            for (int tick = 0; tick < 10; tick++) {
                Phone.call("updateTracks");
            }
            assertNull("the message of tick 10 is not up at tick 9", Phone.get("hintText"));
            Phone.call("updateTracks");
            assertEquals(Phone.call("getString", 1043), Phone.get("hintText"));
            for (int tick = 11; tick <= 30; tick++) {
                Phone.call("updateTracks");
            }
            // Centred on (240, 400), the camera's corner is 240 - 120 = 120 and 400 - 160 = 240.
            assertEquals("the camera reaches (240, 400) centred at tick 30", 120, Phone.num("cameraX"));
            assertEquals(240, Phone.num("cameraY"));
            for (int i = 0; i < 200 && (Boolean) Phone.call("hasActiveTracks"); i++) {
                Phone.call("updateTracks");
            }
            // A finished track's tick reads -2.
            assertEquals(-2, ((short[]) Phone.get("trackTicks"))[(Integer) Phone.call("indexOfTrack", 100)]);
        } finally {
            // Pending work and input from the track are dropped so the next test starts clean.
            Phone.call("resetPending");
            Phone.call("clearInput");
            Phone.resume();
        }
    }

    @Test
    public void c_trackFlagsAreSetAndClearedOnTheirTick() throws Exception {
        Phone.pause();
        try {
            // track 7, one entry for the lookout (uid 11): flag 256 (drawn from afar) set at tick 0
            // (23) and cleared at tick 1 (44); the 4-byte values hold the flags in their high half
            Phone.call("loadScripts", new byte[] {1, 7, 0, 1, 0, 0, 2, 0, 11, 0, 2, 0,
                0, 0, 1, 23, 0, 0, 0, 1, 1, 0, 1, 44, 0, 0, 0, 1});
            Object lookout = Phone.call("findActor", 11);
            // Track 0 is the one just loaded. The first update sets flag 256 on the lookout, the
            // second clears it and ends the track.
            Phone.call("startTrack", 0);
            Phone.call("updateTracks");
            assertEquals(256, Phone.numOf(lookout, "flags") & 256);
            Phone.call("updateTracks");
            assertEquals(0, Phone.numOf(lookout, "flags") & 256);
            assertFalse((Boolean) Phone.call("hasActiveTracks"));
        } finally {
            Phone.call("clearInput");
            Phone.resume();
        }
    }

    @Test
    public void d_aDoorLoadsTheOtherLevel() throws Exception {
        // Stepping onto (240, 620) starts the door: screen 9, then screen 8 in level 5, with the
        // player at (80, 96).
        Phone.callOn(Phone.get("player"), "setPosition", 240, 620);
        Phone.waitScreen(9, 10);
        Phone.waitScreen(8, 200);
        assertEquals(5, Phone.num("currentLevel"));
        Object player = Phone.get("player");
        assertEquals(80, Phone.numOf(player, "posX"));
        assertEquals(96, Phone.numOf(player, "posY"));
        // Waits for the fade to finish so the next test can walk.
        Phone.waitFor("fadeMode", 0, 30);
    }

    @Test
    public void e_aScriptSwapsToTheOtherMapAndBack() throws Exception {
        // Actor 30 moves play to the other map, 320 to the right, with the player at (400, 200).
        // Actor 31 brings the player back to origin 0 and x 80.
        talkAndAgree(30);
        Phone.frames(2);
        assertTrue((Boolean) Phone.get("altMapActive"));
        assertEquals("the other map lies right of this one", 320, Phone.num("mapOriginX"));
        Object player = Phone.get("player");
        assertEquals(400, Phone.numOf(player, "posX"));
        assertEquals(200, Phone.numOf(player, "posY"));
        talkAndAgree(31);
        Phone.frames(2);
        assertFalse((Boolean) Phone.get("altMapActive"));
        assertEquals(0, Phone.num("mapOriginX"));
        assertEquals(80, Phone.numOf(player, "posX"));
    }

    @Test
    public void f_theEndingReturnsToTheMainMenu() throws Exception {
        // Officer 32 asks on subScreen 7. Confirm hands the letter over, which empties
        // primaryItem.
        Phone.besideActor(32);
        Phone.tap(Phone.FIRE);
        Phone.waitScreen(30, 10);
        assertEquals("the officer asks for the letter", 7, Phone.num("subScreen"));
        Phone.frames(6);
        Phone.tap(Phone.FIRE);
        Phone.waitScreen(8, 10);
        Phone.frames(2);
        assertEquals("the letter is handed over", -1, Phone.num("primaryItem"));
        // Screen 34 follows, and then main menu 2.
        Phone.waitScreen(34, 100);
        Phone.waitScreen(2, 100);
    }

    /** Sets cell 0 to the given scripts (each gets its resume byte) and runs it. */
    private static boolean run(byte[]... entries) throws Exception {
        byte[][][] cells = (byte[][][]) Phone.get("mapCells");
        cells[0] = new byte[entries.length][];
        for (int i = 0; i < entries.length; i++) {
            cells[0][i] = new byte[entries[i].length + 1];
            System.arraycopy(entries[i], 0, cells[0][i], 0, entries[i].length);
        }
        return (Boolean) Phone.call("runEvent", 0, 1, null);
    }

    private static int[] vars() throws Exception {
        return (int[]) Phone.get("scriptVars");
    }

    @Test
    public void g_conditionsPickTheEntryAndIfElseNests() throws Exception {
        Phone.pause();
        try {
            // The plain entry sets var 30 to 2. It runs only when the guarded entry's condition
            // fails.
            byte[] plain = {1, 0, 0, 5, 30, 0, 2};
            // condition bit 1: var 31 >= 3; then if var 32 == 5 {var 30 = 7} else {if var 33 >= 1
            // {var 30 = 8} else {var 30 = 9}}
            byte[] guarded = {1, 1, 31, 3, 0, 44, 32, 2, 5, 0, 5, 30, 0, 7, 18, 44, 33, 0, 1, 0, 5, 30, 0, 8,
                18, 5, 30, 0, 9, 46, 46};
            vars()[31] = 2;
            run(plain, guarded);
            assertEquals("the guarded entry fails its condition", 2, vars()[30]);
            vars()[31] = 3;
            vars()[32] = 5;
            // With the condition met and var 32 at 5, the first branch gives 7. With var 32 at 4,
            // var 33 chooses between 8 (at 1) and 9 (at 0).
            run(plain, guarded);
            assertEquals(7, vars()[30]);
            vars()[32] = 4;
            vars()[33] = 1;
            run(plain, guarded);
            assertEquals(8, vars()[30]);
            vars()[33] = 0;
            run(plain, guarded);
            assertEquals(9, vars()[30]);
        } finally {
            Phone.resume();
        }
    }

    @Test
    public void h_aSuspendedScriptResumesAfterTheSuspendingOpcode() throws Exception {
        Phone.pause();
        try {
            // Cleared first so the check below only sees this script's write.
            vars()[35] = 0;
            // fade out (37) suspends; then var 35 = 1
            byte[] script = {1, 0, 0, 37, 5, 35, 0, 1};
            assertTrue("suspended", run(script));
            byte[] cell = ((byte[][][]) Phone.get("mapCells"))[0][0];
            // 3 is the index of opcode 37 in the script.
            assertEquals("resumes at the fade", 3, cell[cell.length - 1]);
            assertEquals(0, vars()[35]);
            // Once the fade ends, the next run completes: var 35 becomes 1 and the resume byte
            // returns to 0.
            Phone.call("startFade", (byte) 0, 0);
            assertFalse((Boolean) Phone.call("runEvent", 0, 1, null));
            assertEquals(1, vars()[35]);
            assertEquals("finished: starts over next time", 0, cell[cell.length - 1]);
        } finally {
            Phone.resume();
        }
    }
}
