/*
 * Starts a new game from the main menu through the prologue and loading to the map, then checks
 * turning and walking, a wall, camera limits and a load step that fails. The methods run in name
 * order, and b to d use the player found by a. These tests pause the game loop and run the
 * player's update on the test thread through step, so each key press gives an exact number of
 * updates.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** New game: prologue, loading, the map; walking, walls, the camera, the load steps. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class NewGameTest {
    static Object player;

    @BeforeClass
    public static void start() throws Exception {
        Phone.toMainMenu();
    }

    @Test
    public void a_newGameReachesTheMapWithThePlayerAtItsSpawn() throws Exception {
        // FIRE with the default selection starts a new game at screen 33, the prologue, whose text
        // ids go 1039 then 1040.
        Phone.tap(Phone.FIRE);
        assertEquals(33, Phone.num("screenId"));
        assertEquals(1039, Phone.num("prologueTextId"));
        Phone.tap(Phone.RIGHT_SOFT);
        assertEquals("the back key turns the page", 1040, Phone.num("prologueTextId"));
        Phone.tap(Phone.RIGHT_SOFT);
        Phone.waitScreen(9, 10);
        Phone.waitScreen(8, 200);
        assertEquals(1, Phone.num("currentLevel"));
        player = Phone.get("player");
        assertNotNull(player);
        // The spawn is 80,120 on level 1.
        assertEquals(80, Phone.numOf(player, "posX"));
        assertEquals(120, Phone.numOf(player, "posY"));
    }

    private static void step(int key, int updates) throws Exception {
        // Input is cleared before the press and after the release, so no key carries into the next
        // step; advanceInput makes the press visible to the updates that follow.
        Phone.call("clearInput");
        Phone.press(key);
        Phone.call("advanceInput");
        for (int i = 0; i < updates; i++) {
            Phone.callOn(player, "update");
        }
        Phone.release(key);
        Phone.call("clearInput");
    }

    @Test
    public void b_walkingTurnsFirstThenMoves() throws Exception {
        Phone.pause();
        try {
            Phone.callOn(player, "setPosition", 80, 120);
            // Facing 2 and pressing RIGHT, the first update only turns the player to 1; three more
            // updates with the key held move it.
            Phone.field(player.getClass(), "direction").set(player, 2);
            step(Phone.RIGHT, 1);
            assertEquals(1, Phone.numOf(player, "direction"));
            assertEquals("the first press only turns", 80, Phone.numOf(player, "posX"));
            step(Phone.RIGHT, 3);
            assertTrue("held on, it walks", Phone.numOf(player, "posX") > 80);
        } finally {
            Phone.resume();
        }
    }

    @Test
    public void c_aWallStopsThePlayer() throws Exception {
        Phone.pause();
        try {
            Phone.callOn(player, "setPosition", 40, 200);
            // Already facing left, every one of the 12 updates can walk; the asserts bound x to
            // between 23 and 29.
            Phone.field(player.getClass(), "direction").set(player, 3);
            step(Phone.LEFT, 12);
            assertEquals(3, Phone.numOf(player, "direction"));
            int x = Phone.numOf(player, "posX");
            assertTrue("walked up to the wall: " + x, x < 30);
            assertTrue("but not into the wall column: " + x, x - 8 >= 15);
        } finally {
            Phone.resume();
        }
    }

    @Test
    public void d_theCameraStaysInsideTheMap() throws Exception {
        Phone.pause();
        try {
            Phone.callOn(player, "setPosition", 20, 30);
            // At 20,30 the camera is clamped to 0,0; at 470,630 it is clamped to map size minus
            // screen size, 240,320; at 250,300 it is the player less half the screen, 130,140.
            Phone.call("updateMapCamera", 2);
            assertEquals(0, Phone.num("cameraX"));
            assertEquals(0, Phone.num("cameraY"));
            Phone.callOn(player, "setPosition", 470, 630);
            Phone.call("updateMapCamera", 2);
            assertEquals(480 - 240, Phone.num("cameraX"));
            assertEquals(640 - 320, Phone.num("cameraY"));
            Phone.callOn(player, "setPosition", 250, 300);
            Phone.call("updateMapCamera", 2);
            assertEquals(250 - 120, Phone.num("cameraX"));
            assertEquals(300 - 160, Phone.num("cameraY"));
        } finally {
            Phone.resume();
        }
    }

    @Test
    public void e_aFailingLoadStepIsReportedAndRunAgain() throws Exception {
        Phone.pause();
        // Screen 32 with level 2 enters loading directly, and the screen stays 9.
        Phone.set("currentLevel", 2);
        Phone.set("screenId", 32);
        Phone.resume();
        Phone.waitScreen(9, 10);
        Phone.frames(20);
        assertEquals(9, Phone.num("screenId"));
        Phone.pause();
        // stateTicks holds the load step; being unchanged after ten more frames shows the failing
        // step is run again, not passed.
        int step = Phone.num("stateTicks");
        assertTrue("level 2 has no pack: loading stops at step 3, not past it: " + step, step <= 3);
        Phone.resume();
        Phone.frames(10);
        Phone.pause();
        assertEquals(step, Phone.num("stateTicks"));
    }
}
