/*
 * Plays battles in the running game and checks their results by reading and writing game fields by
 * name through Phone. The tests run in name order and share state: start() opens one new game, the
 * first test stores the lead party member in the static hero, and every later test reads and
 * changes that same object. battle() enters the battle screen and waits for the command phase.
 * Tests that change stats directly call Phone.pause first and Phone.resume in finally, so the game
 * resumes even when an assertion fails. Equipment, speed and attack are put back afterwards so
 * that later tests see usual values.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Battles: a win by attacking, skills, escape, defeat; damage, levels and targets. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BattleTest {
    /**
     * Set only by the first test. Running a later test alone leaves it null.
     */
    static Object hero;

    /**
     * Runs once for the class, so the party exists before the first test reads it.
     */
    @BeforeClass
    public static void start() throws Exception {
        Phone.toMainMenu();
        Phone.newGame();
    }

    private static Object hero() throws Exception {
        return ((Object[]) Phone.get("party"))[0];
    }

    /**
     * Uses reflection, looking the field up on the object's runtime class. Field.set can widen a
     * boxed value but not narrow it, which is why the tests pass shorts for exp, expNext and
     * level.
     */
    private static void setOn(Object target, String name, Object value) throws Exception {
        Phone.field(target.getClass(), name).set(target, value);
    }

    /** Starts a battle as a script command does, and waits for the command phase. */
    private static void battle() throws Exception {
        // The screen changes while the game is paused. Three frames after resuming must then be
        // enough to reach phase 0, where commands are taken.
        Phone.pause();
        Phone.call("setScreen", 31);
        Phone.resume();
        Phone.frames(3);
        assertEquals(0, Phone.num("battlePhase"));
    }

    @Test
    public void a_aBattleWonByAttackingGivesExperienceAndMoney() throws Exception {
        // The values before the fight, compared at the end.
        int money = Phone.num("money");
        hero = hero();
        int exp = Phone.numOf(hero, "exp");
        int level = Phone.numOf(hero, "level");
        // The test expects a battle screen (31) to open within 20 waits from this spot.
        Phone.callOn(Phone.get("player"), "setPosition", 240, 400);
        Phone.waitScreen(31, 20);
        // 999 HP lets the hero outlast the fight however long it runs.
        setOn(hero, "hp", 999);
        // Confirm is tapped only in phases 0, 1 and 6; other phases get a plain frame. The 3000
        // cap makes a stuck battle fail at the asserts instead of hanging.
        for (int i = 0; i < 3000 && Phone.num("screenId") == 31; i++) {
            int phase = Phone.num("battlePhase");
            if (phase == 0 || phase == 1 || phase == 6) {
                Phone.tap(Phone.FIRE);
            } else {
                Phone.frames(1);
            }
        }
        assertEquals(8, Phone.num("screenId"));
        assertEquals("(1 + 3) * 3 for the enemy's levels 1 to 3", money + 12, Phone.num("money"));
        // Either value may rise, since enough experience can turn into a level and reset exp.
        assertTrue(Phone.numOf(hero, "level") > level || Phone.numOf(hero, "exp") > exp);
    }

    @Test
    public void b_equipmentAddsToAttackAndDefence() throws Exception {
        // Pausing keeps the game from changing the hero between the reads and the calls.
        Phone.pause();
        try {
            byte[] equipment = (byte[]) Phone.of(hero, "equipment");
            int attack = Phone.numOf(hero, "attack");
            int agility = Phone.numOf(hero, "agility");
            int defense = Phone.numOf(hero, "defense");
            // calcAttackPower varies, so 50 calls test its range. With attack 10 and agility 5,
            // every result must lie in 12 to 14.
            for (int i = 0; i < 50; i++) {
                int power = (Integer) Phone.callOn(hero, "calcAttackPower");
                assertTrue(power >= attack + 2 && power < attack + 1 + agility);
            }
            assertEquals(defense, Phone.callOn(hero, "calcDefense"));
            // Items 70 and 80 go into slots 0 and 1, and every bound shifts by the sword's 5.
            equipment[0] = 70;
            equipment[1] = 80;
            for (int i = 0; i < 50; i++) {
                int power = (Integer) Phone.callOn(hero, "calcAttackPower");
                assertTrue("the sword adds 5", power >= attack + 7 && power < attack + 6 + agility);
            }
            assertEquals("the armour adds 3", defense + 3, Phone.callOn(hero, "calcDefense"));
            // Emptied again so the bonuses don't carry into later tests.
            equipment[0] = 0;
            equipment[1] = 0;
        } finally {
            Phone.resume();
        }
    }

    @Test
    public void c_aSkillCostsMpAndIsRefusedWithoutEnough() throws Exception {
        // From the command phase, left lands on command 3, and confirm opens phase 8.
        battle();
        Phone.tap(Phone.LEFT);
        assertEquals(3, Phone.num("commandIndex"));
        Phone.tap(Phone.FIRE);
        assertEquals(8, Phone.num("battlePhase"));
        // With 5 MP the first skill is refused. A second confirm clears the notice.
        setOn(hero, "mp", 5);
        Phone.tap(Phone.FIRE);
        assertEquals("15 MP needed: the notice shows", 99, Phone.num("messageStep"));
        Phone.tap(Phone.FIRE);
        assertEquals(0, Phone.num("messageStep"));
        // 30 MP covers the heal's 20. HP 10 makes the heal visible.
        setOn(hero, "mp", 30);
        setOn(hero, "hp", 10);
        Phone.tap(Phone.UP);
        assertEquals("up wraps to the heal", 3, Phone.num("cursorColumn"));
        Phone.tap(Phone.FIRE);
        assertEquals(2, Phone.num("battlePhase"));
        // Waits up to 200 frames for HP to leave 10.
        for (int i = 0; i < 200 && Phone.numOf(hero, "hp") == 10; i++) {
            Phone.frames(1);
        }
        assertEquals("healed", Phone.numOf(hero, "maxHp"), Phone.numOf(hero, "hp"));
        assertEquals(30 - 20, Phone.numOf(hero, "mp"));
    }

    @Test
    public void d_escapeSucceedsByTheHeroesSpeed() throws Exception {
        // After the skill, the next command phase may take up to 300 frames.
        Phone.waitFor("battlePhase", 0, 300);
        int speed = Phone.numOf(hero, "speed");
        // With speed 0 the escape is refused (phase 10), and the enemies act (phase 2) before
        // commands return.
        setOn(hero, "speed", 0);
        Phone.tap(Phone.UP);
        Phone.tap(Phone.LEFT);
        assertEquals("from the top command, left goes to 3", 3, Phone.num("commandIndex"));
        Phone.tap(Phone.DOWN);
        Phone.tap(Phone.RIGHT);
        Phone.tap(Phone.DOWN);
        assertEquals(1, Phone.num("commandIndex"));
        Phone.tap(Phone.FIRE);
        assertEquals("speed 0: escape fails", 10, Phone.num("battlePhase"));
        Phone.waitFor("battlePhase", 2, 30);
        Phone.waitFor("battlePhase", 0, 300);
        // Speed 400 makes the escape succeed: phase 9, then screen 8.
        setOn(hero, "speed", 400);
        while (Phone.num("commandIndex") != 1) {
            Phone.tap(Phone.DOWN);
        }
        Phone.tap(Phone.FIRE);
        assertEquals(9, Phone.num("battlePhase"));
        Phone.waitScreen(8, 30);
        // The saved speed is restored for the defeat test.
        setOn(hero, "speed", speed);
    }

    @Test
    public void e_levelsAndExperienceStopAtTheirCaps() throws Exception {
        Phone.pause();
        try {
            short[] caps = (short[]) Phone.get("statLimits");
            // Setting exp 0 and expNext 20, then adding exactly 20, gives one level.
            setOn(hero, "exp", (short) 0);
            setOn(hero, "expNext", (short) 20);
            int level = Phone.numOf(hero, "level");
            Phone.call("addXp", hero, 20);
            assertEquals(level + 1, Phone.numOf(hero, "level"));
            assertEquals("max HP rises by 30%", Phone.numOf(hero, "hp"), Phone.numOf(hero, "maxHp"));
            // 9000 overshoots. Experience is clamped to caps[1] and no second level follows.
            Phone.call("addXp", hero, 9000);
            assertEquals("experience stops at its cap, with no level", caps[1], Phone.numOf(hero, "exp"));
            assertEquals(level + 1, Phone.numOf(hero, "level"));
            // At the level cap, caps[0], levelUp changes neither level nor maxHp.
            setOn(hero, "level", caps[0]);
            int maxHp = Phone.numOf(hero, "maxHp");
            Phone.call("levelUp", hero, 1);
            assertEquals("no level past the cap", caps[0], Phone.numOf(hero, "level"));
            assertEquals(maxHp, Phone.numOf(hero, "maxHp"));
            setOn(hero, "level", (short) 1);
            // Attack 998 plus one level's growth runs into caps[4].
            setOn(hero, "attack", 998);
            Phone.call("levelUp", hero, 1);
            assertEquals("attack stops at its cap", caps[4], Phone.numOf(hero, "attack"));
            // Set to a fixed 12, not to a saved value.
            setOn(hero, "attack", 12);
        } finally {
            Phone.resume();
        }
    }

    @Test
    public void f_targetsMoveOnWhenAnEnemyFalls() throws Exception {
        battle();
        Phone.pause();
        try {
            // Enemies are objects of the hero's class, so empty slots are filled with new
            // instances of it.
            Class<?> unit = hero.getClass();
            Object[] enemies = (Object[]) Phone.get("enemies");
            for (int i = 0; i < 3; i++) {
                if (enemies[i] == null) {
                    enemies[i] = unit.getDeclaredConstructor().newInstance();
                }
                setOn(enemies[i], "hp", 10);
            }
            Phone.set("enemyCount", 3);
            // The three enemies are linked so that removeEnemy can take one out.
            Phone.call("linkUnits", 3, enemies);
            setOn(hero, "target", enemies[0]);
            // With enemy 0 as its target, the hero moves on to enemy 1.
            Phone.call("retarget", enemies[0], 1, Phone.get("party"));
            assertSame(enemies[1], Phone.of(hero, "target"));
            Object second = enemies[1];
            Phone.call("removeEnemy", second);
            // With three units linked both ways, removing the middle one leaves enemy 0's next and
            // previous both at enemy 2.
            assertSame("the list skips the fallen one", enemies[2], Phone.of(enemies[0], "nextUnit"));
            assertSame(enemies[2], Phone.of(enemies[0], "prevUnit"));
        } finally {
            Phone.resume();
        }
    }

    @Test
    public void g_defeatIsGameOverThenTheMainMenu() throws Exception {
        Phone.pause();
        // Set up while paused, so the battle starts already primed: enemies at attack 999, hero at
        // 1 HP and speed 0.
        Phone.call("setScreen", 31);
        Object[] enemies = (Object[]) Phone.get("enemies");
        for (Object enemy : enemies) {
            if (enemy != null) {
                setOn(enemy, "attack", 999);
            }
        }
        setOn(hero, "hp", 1);
        setOn(hero, "speed", 0);
        Phone.resume();
        Phone.frames(3);
        // Command 1 is the escape, which fails at speed 0, so the enemies strike.
        while (Phone.num("commandIndex") != 1) {
            Phone.tap(Phone.DOWN);
        }
        Phone.tap(Phone.FIRE);
        // Phase 5 comes first, then screen 12. The right soft key there leads to main menu screen
        // 2.
        Phone.waitFor("battlePhase", 5, 300);
        Phone.waitScreen(12, 60);
        Phone.tap(Phone.RIGHT_SOFT);
        assertEquals(2, Phone.num("screenId"));
    }
}
