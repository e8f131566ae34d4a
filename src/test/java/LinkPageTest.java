/*
 * Picks menu entry 6, confirms through screens 104 and 103 to screen 11, and checks that the game
 * loop stopped.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Exit page, then the link page: confirm opens the link and ends the game. */
public class LinkPageTest {
    @Test
    public void exitPageLeadsToLinkPageWhichEndsTheGame() throws Exception {
        Phone.toMainMenu();
        while (Phone.num("selection") != 6) {
            Phone.tap(Phone.LEFT);
        }
        Phone.tap(Phone.FIRE);
        assertEquals(104, Phone.num("screenId"));
        Phone.frames(2);
        Phone.tap(Phone.FIRE);
        assertEquals(103, Phone.num("screenId"));
        Phone.frames(2);
        Phone.tap(Phone.FIRE);
        assertEquals(11, Phone.num("screenId"));
        // If frameStart still changed over 400 ms, the loop would still be running.
        long last = (Long) Phone.get("frameStart");
        Thread.sleep(400);
        assertEquals("the game loop has ended", last, ((Long) Phone.get("frameStart")).longValue());
    }
}
