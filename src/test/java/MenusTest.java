/*
 * Drives one running game through the Phone harness, from the map into the status menu pages and
 * the system menu, and checks buying, using items, equipping, the shop's refusals and the save and
 * continue round trip. The methods run in name order and share the game, the static hero and
 * everything earlier tests leave behind: the item 70 equipped in c is expected again after the
 * continue in d. Menu tests enter from the map with openPage and go back with backToMap, so each
 * one starts and ends on screen 8. Tests f and g pause the loop to call game methods on the test
 * thread, then resume it.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The status menu pages (equipment, items, shop), saving and continuing; their rules. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenusTest {
    /**
     * The first party member, re-read in d after continuing so that later tests use whatever
     * object party[0] holds then.
     */
    static Object hero;

    @BeforeClass
    public static void start() throws Exception {
        Phone.toMainMenu();
        Phone.newGame();
        hero = ((Object[]) Phone.get("party"))[0];
    }

    /**
     * Field.set unboxes and only widens, so the value's boxed type must fit the field; that is why
     * g passes (short) values for level and exp.
     */
    private static void setOn(Object target, String name, Object value) throws Exception {
        Phone.field(target.getClass(), name).set(target, value);
    }

    /**
     * This is the game's own array, so writing into it, as e and f do, changes the counts the game
     * sees.
     */
    private static byte[] stock() throws Exception {
        return (byte[]) Phone.get("itemCounts");
    }

    /** Right soft key on the map, then the page with confirm. */
    private static void openPage(int page) throws Exception {
        // The right soft key on the map opens screen 35, and RIGHT moves the selection until it
        // equals the page; the page must exist or the loop never stops. The tests use 0 for
        // equipment, 1 for items and 3 for the shop.
        Phone.tap(Phone.RIGHT_SOFT);
        assertEquals(35, Phone.num("screenId"));
        while (Phone.num("selection") != page) {
            Phone.tap(Phone.RIGHT);
        }
        Phone.tap(Phone.FIRE);
        assertEquals(36, Phone.num("screenId"));
    }

    private static void backToMap() throws Exception {
        // Screen 8 is the map that newGame waits for; pressing back until it shows works from any
        // menu depth.
        while (Phone.num("screenId") != 8) {
            Phone.tap(Phone.RIGHT_SOFT);
        }
    }

    @Test
    public void a_buyingTakesThePriceAndAddsOne() throws Exception {
        // The price is read off the money delta: 500 would become 470, and slot 0 of the stock
        // gains one.
        int money = Phone.num("money");
        int count = stock()[0];
        openPage(3);
        Phone.tap(Phone.FIRE);
        assertEquals("the confirm box", 2, Phone.num("flags"));
        Phone.tap(Phone.FIRE);
        assertEquals(money - 30, Phone.num("money"));
        assertEquals(count + 1, stock()[0]);
        backToMap();
    }

    @Test
    public void b_usingAnItemHealsTheChosenHero() throws Exception {
        // HP 1 keeps the heal below the maximum, so the full amount shows in the result.
        setOn(hero, "hp", 1);
        int count = stock()[0];
        openPage(1);
        // The first FIRE picks the first item, the second opens the party list, and the third
        // picks the first hero.
        Phone.tap(Phone.FIRE);
        Phone.tap(Phone.FIRE);
        assertEquals("the party list", 4, Phone.num("flags"));
        Phone.tap(Phone.FIRE);
        assertEquals("a small potion heals 30% of 60", 1 + 18, Phone.numOf(hero, "hp"));
        assertEquals(count - 1, stock()[0]);
        backToMap();
    }

    @Test
    public void c_equippingChangesTheAttackTheBattleUses() throws Exception {
        // Item 70 is added so that the equipment page has something to offer; the asserts below
        // expect it in the first hero's slot 0.
        Phone.call("addSlotItem", 0, 0, 70);
        openPage(0);
        Phone.tap(Phone.FIRE);
        assertEquals("choosing a slot", 1, Phone.num("flags"));
        Phone.tap(Phone.FIRE);
        assertEquals("choosing an item", 2, Phone.num("flags"));
        Phone.tap(Phone.FIRE);
        Phone.tap(Phone.FIRE);
        // Equipping writes both the hero's own array and the game's unitEquipment table for unit
        // 0, and both are checked.
        assertEquals(70, ((byte[]) Phone.of(hero, "equipment"))[0]);
        assertEquals(70, ((byte[][]) Phone.get("unitEquipment"))[0][0]);
        int attack = Phone.numOf(hero, "attack");
        // Item 70 must add at least 7 to the attack the battle computes.
        assertTrue((Integer) Phone.callOn(hero, "calcAttackPower") >= attack + 7);
        backToMap();
    }

    /** The system menu's save, as the left soft key opens it on the map. */
    private static void save() throws Exception {
        // Two frames on the map pass before the left soft key, which opens the system menu, screen
        // 14.
        Phone.frames(2);
        Phone.tap(Phone.LEFT_SOFT);
        assertEquals(14, Phone.num("screenId"));
        // One DOWN then FIRE picks the save entry; recordBuffer[0] becoming 1 marks the save as
        // written, and ten frames let the game finish.
        Phone.tap(Phone.DOWN);
        Phone.tap(Phone.FIRE);
        assertEquals("saved", 1, ((byte[]) Phone.get("recordBuffer"))[0]);
        Phone.frames(10);
    }

    /** From the system menu to the main menu. */
    private static void quitToMainMenu() throws Exception {
        // From the entry save left the cursor on, three DOWNs reach the entry that leads back to
        // the main menu.
        Phone.tap(Phone.DOWN);
        Phone.tap(Phone.DOWN);
        Phone.tap(Phone.DOWN);
        Phone.tap(Phone.FIRE);
        assertEquals("back to the main menu", 2, Phone.num("screenId"));
    }

    /** The main menu's Continue, until the map is back. */
    private static void continueGame() throws Exception {
        // Selection 0 on the main menu is New Game, so one RIGHT moves to Continue; loading shows
        // as screen 9, then the map as 8.
        Phone.tap(Phone.RIGHT);
        Phone.tap(Phone.FIRE);
        Phone.waitScreen(9, 10);
        Phone.waitScreen(8, 200);
    }

    @Test
    public void d_saveThenContinueRestoresLevelPositionAndParty() throws Exception {
        // Known values go in before the save and different ones after it, so each assert below can
        // pass only if continuing restored the saved value.
        Phone.callOn(Phone.get("player"), "setPosition", 200, 300);
        setOn(hero, "hp", 33);
        int money = Phone.num("money");
        save();
        setOn(hero, "hp", 2);
        Phone.set("money", 1);
        quitToMainMenu();
        continueGame();
        assertEquals(1, Phone.num("currentLevel"));
        Object player = Phone.get("player");
        assertEquals(200, Phone.numOf(player, "posX"));
        assertEquals(300, Phone.numOf(player, "posY"));
        hero = ((Object[]) Phone.get("party"))[0];
        assertEquals(33, Phone.numOf(hero, "hp"));
        assertEquals(70, ((byte[]) Phone.of(hero, "equipment"))[0]);
        assertEquals(money, Phone.num("money"));
    }

    @Test
    public void e_theShopRefusesWithoutMoneyOrRoom() throws Exception {
        // 10 is below the 30 price, so the first refusal must come from the money rule.
        Phone.set("money", 10);
        openPage(3);
        Phone.tap(Phone.FIRE);
        assertEquals("not enough money", 1, Phone.num("popupType"));
        Phone.tap(Phone.FIRE);
        assertEquals(0, Phone.num("popupType"));
        Phone.set("money", 1000);
        // With 1000 money, a count of 99 leaves only the room rule to refuse, and money and count
        // must stay unchanged.
        stock()[0] = 99;
        Phone.tap(Phone.FIRE);
        assertEquals("99 is the most", 2, Phone.num("popupType"));
        Phone.tap(Phone.FIRE);
        assertEquals(1000, Phone.num("money"));
        assertEquals(99, stock()[0]);
        backToMap();
    }

    @Test
    public void f_itemKindsRestoreHpOrMpUpToTheMaximum() throws Exception {
        Phone.pause();
        try {
            int maxHp = Phone.numOf(hero, "maxHp");
            int maxMp = Phone.numOf(hero, "maxMp");
            // Kind 1 is counted in stock()[1]; with a maxHp of 60, HP goes from 1 to 31 and the
            // count from 5 to 4.
            stock()[1] = 5;
            setOn(hero, "hp", 1);
            setOn(hero, "mp", 1);
            Phone.call("useItem", hero, 1);
            assertEquals("kind 1: half the HP", 1 + maxHp / 2, Phone.numOf(hero, "hp"));
            assertEquals(1, Phone.numOf(hero, "mp"));
            assertEquals(4, stock()[1]);
            Phone.call("useItem", hero, 3);
            // With a maxMp of 40, MP goes from 1 to 1 + 12 = 13.
            assertEquals("kind 3: 30% of the MP", 1 + maxMp * 30 / 100, Phone.numOf(hero, "mp"));
            Phone.call("useItem", hero, 6);
            assertEquals("kind 6: both, up to the maximum", maxHp, Phone.numOf(hero, "hp"));
            assertEquals(maxMp, Phone.numOf(hero, "mp"));
        } finally {
            Phone.resume();
        }
    }

    @Test
    public void g_theSaveIsReadBackFieldByField() throws Exception {
        Phone.pause();
        int[] vars = (int[]) Phone.get("scriptVars");
        // Each saved field gets a value that differs from the cleared one set after
        // saveCheckpoint, so every assert shows that field was stored and read back.
        vars[7] = 321;
        ((byte[]) Phone.get("flagBuf"))[2] = 5;
        Phone.set("primaryItem", 0);
        Phone.set("primaryItemName", "信");
        Phone.set("money", 777);
        stock()[4] = 9;
        Phone.call("addSlotItem", 0, 1, 80);
        ((byte[][]) Phone.get("unitEquipment"))[0][1] = 80;
        Phone.set("pendingMusic", 3);
        Object player = Phone.get("player");
        Phone.callOn(player, "setPosition", 150, 250);
        Phone.field(player.getClass(), "direction").set(player, 3);
        setOn(hero, "level", (short) 4);
        setOn(hero, "exp", (short) 12);
        // The clone holds 321 at index 7, so the whole array is compared and not just one entry.
        int[] expected = vars.clone();
        Phone.call("saveCheckpoint", 0);
        vars[7] = 0;
        ((byte[]) Phone.get("flagBuf"))[2] = 0;
        Phone.set("primaryItem", -1);
        Phone.set("primaryItemName", null);
        Phone.set("money", 0);
        stock()[4] = 0;
        Phone.call("clearSlotItems");
        Phone.call("clearEquipment");
        Phone.set("pendingMusic", -1);
        // Level 5 here, 1 after loading, shows that the level comes from the save.
        Phone.set("currentLevel", 5);
        // The read path runs after the fields were cleared, so the values asserted below can only
        // come from what saveCheckpoint stored.
        Phone.call("loadRecords");
        Phone.call("loadCheckpoint");
        assertArrayEquals(expected, (int[]) Phone.get("scriptVars"));
        assertEquals(5, ((byte[]) Phone.get("flagBuf"))[2]);
        assertEquals(0, Phone.num("primaryItem"));
        assertEquals("信", Phone.get("primaryItemName"));
        assertEquals(1, Phone.num("currentLevel"));
        // The player's position and direction come back as saved spawn values, not on the player
        // object.
        assertEquals(150, Phone.num("savedSpawnX"));
        assertEquals(250, Phone.num("savedSpawnY"));
        assertEquals(3, Phone.num("savedSpawnDir"));
        assertEquals(3, Phone.num("pendingMusic"));
        assertEquals(80, ((byte[][][]) Phone.get("slotItems"))[0][1][0]);
        assertEquals(80, ((byte[][]) Phone.get("unitEquipment"))[0][1]);
        short[][] stats = (short[][]) Phone.get("unitStats");
        // Level and exp return into unit 0's unitStats row, in columns 2 and 11.
        assertEquals(4, stats[0][2]);
        assertEquals(12, stats[0][11]);
        assertEquals(1, Phone.num("partySize"));
        assertEquals(777, Phone.num("money"));
        assertEquals(9, stock()[4]);
        // Entering loading as a loaded save does leaves the game on the map, where h expects to
        // start.
        Phone.set("loadedFromSave", true);
        Phone.call("setScreen", 9);
        Phone.resume();
        Phone.waitScreen(8, 200);
    }

    @Test
    public void h_theStartReadsTheSaveThatContinueLoads() throws Exception {
        Phone.callOn(Phone.get("player"), "setPosition", 120, 280);
        save();
        quitToMainMenu();
        // as a new start has them: nothing read yet; then the start's data step
        Arrays.fill((byte[]) Phone.get("recordBuffer"), (byte) 0);
        Arrays.fill((byte[]) Phone.get("saveBuffer"), (byte) 0);
        Phone.call("initData");
        continueGame();
        Object player = Phone.get("player");
        assertEquals(120, Phone.numOf(player, "posX"));
        assertEquals(280, Phone.numOf(player, "posY"));
    }
}
