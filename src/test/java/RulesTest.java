/*
 * Checks the numbers behind the jobs. Each test sets canvas fields directly, places still monsters
 * with Game.monster and scripts the random draws with Game.rolls, then strikes or walks and reads
 * what changed. Tests begin from Game.start and, where they need a fresh game, Game.townMap. Tests
 * that change speed or options put them back in finally blocks.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;

/** The rules the jobs rest on: combat, levels, drops, quests, trade, saving and options. */
public class RulesTest {

    /**
     * Attaches to the game or launches it before each test, so a test may follow one that exited
     * the game.
     */
    @Before
    public void startGame() {
        Game.start();
    }

    /** FIRE on a monster standing on the player, resolved once the attack animation ends. */
    static void strike() {
        // Waits while playerAction is 4, so the hit and any drop are settled before the test reads
        // them.
        Game.key('5');
        Game.waitFor("the attack to end", () -> Game.num("playerAction") != 4);
    }

    static void closeMessage() {
        // Drops the message scene directly instead of by key, so no key press reaches the battle.
        Game.set("subScene", 0);
    }

    @Test
    public void playerHitsMissesAndCrits() {
        Game.townMap();
        Game.battle();
        // Strength 10 against a type 4 monster with 300 HP on the player. With every roll 99 the
        // strike takes 15; rolls 99 then 1 give a dodge; rolls 1 then 99 give a crit that takes
        // 22.
        Game.set("strength", 10);
        int x = Game.num("playerX");
        Game.monster(0, 4, x, 80, 300);
        Game.rolls(99);
        strike();
        assertEquals("midpoint 20 less defence 5", 285, Game.num("monsterHp", 0));
        Game.rolls(99, 1);
        strike();
        assertEquals("dodged", 285, Game.num("monsterHp", 0));
        Game.rolls(1, 99);
        strike();
        assertEquals("a crit deals the maximum, defence ignored", 263, Game.num("monsterHp", 0));
    }

    @Test
    public void monstersStrikeThePlayerWhoRestsDodgesAndDies() {
        Game.townMap();
        Game.battle();
        // Resting in the field refills 5 HP and 1 SP to 39 and 11; the wait polls until both match
        // at once.
        Game.set("hp", 5);
        Game.set("sp", 1);
        Game.waitFor("rest to refill HP and SP", () -> Game.num("hp") == 39 && Game.num("sp") == 11);

        // Slow speed for the monster's attacks; the finally restores fast speed even when an
        // assert fails.
        Game.set("speedFast", false);
        try {
            Game.set("frameCounter", 1);
            Game.set("hp", 30);
            Game.rolls(5, 99, 99, 1);
            // An aggressive type 2 monster on the player, with rolls 5, 99, 99, 1, strikes for 5
            // of 30 HP.
            Game.monster(0, 2, Game.num("playerX"), 80, 50);
            Game.set("monsterAggro", true, 0);
            Game.waitFor("the strike", () -> Game.num("hp") != 30);
            assertEquals("midpoint 6 less defence 1", 25, Game.num("hp"));

            // monsterStates goes back to 0, and with rolls 5, 1, 1 the player dodges; more than
            // three frames pass without losing HP.
            Game.rolls(5, 1, 1);
            Game.set("monsterStates", 0, 0);
            int frame = Game.num("frameCounter");
            Game.waitFor("a few frames", () -> Game.num("frameCounter") > frame + 3);
            assertEquals("dodged", 25, Game.num("hp"));

            // At 1 HP the next strike kills. The player wakes in town with 19 HP and 5 SP and
            // loses 2 of 25 exp.
            Game.set("exp", 25);
            Game.set("hp", 1);
            Game.rolls(5, 99, 99, 1);
            Game.waitFor("death and the town", () -> Game.num("scene") == 2);
            assertEquals(19, Game.num("hp"));
            assertEquals(5, Game.num("sp"));
            assertEquals(23, Game.num("exp"));
        } finally {
            Game.set("speedFast", true);
        }
    }

    @Test
    public void killsPayAndLevelUpNeedsExpAboveTheThreshold() {
        Game.townMap();
        Game.battle();
        // With every roll 99, a type 2 monster at 0 HP dies on the strike, frees its slot (-1) and
        // pays 12 zeny and 3 exp.
        Game.set("questStep", 3);
        Game.rolls(99);
        int x = Game.num("playerX");
        Game.monster(0, 2, x, 80, 0);
        strike();
        assertEquals(-1, Game.num("monsterStates", 0));
        assertEquals(512, Game.num("zeny"));
        assertEquals(3, Game.num("exp"));

        // Exp 9 before a type 4 kill stays at level 1. Exp 10 reaches level 2 with exp back to 0,
        // stat points from 24 to 25 and one upgrade point.
        Game.set("exp", 9);
        Game.monster(0, 4, x, 80, 0);
        strike();
        assertEquals(1, Game.num("level"));

        Game.set("exp", 10);
        Game.monster(0, 4, x, 80, 0);
        strike();
        assertEquals(2, Game.num("level"));
        assertEquals(0, Game.num("exp"));
        assertEquals(25, Game.num("statPoints"));
        assertEquals(1, Game.num("upgradePoints"));
        assertEquals("SP refilled to the new maximum", 12, Game.num("sp"));
    }

    @Test
    public void dropsFollowTheQuestTheOddsAndTheWeightLimit() {
        Game.townMap();
        Game.battle();
        int x = Game.num("playerX");
        // Under the first quest a type 4 kill drops a jellopy (item 2). Once 30 are held, the kill
        // reports the mission done and the count stays at 30.
        Game.rolls(99);
        Game.monster(0, 4, x, 80, 0);
        strike();
        assertEquals("Got Jellopy!", Game.text());
        assertEquals(1, Game.num("itemCounts", 2));
        closeMessage();

        Game.set("itemCounts", 30, 2);
        Game.monster(0, 4, x, 80, 0);
        strike();
        assertEquals("Mission complete!", Game.text());
        assertEquals(30, Game.num("itemCounts", 2));
        closeMessage();

        // textChars is emptied first, so an empty text after the strike shows that no message
        // appeared.
        Game.set("questStage", 3);
        Game.set("textChars", new char[0]);
        Game.monster(0, 4, x, 80, 0);
        strike();
        assertEquals("no jewel below level 15", "", Game.text());
        // Rolls 99, 99, 50 on a type 3 monster give the jewel that the type 4 kill did not.
        Game.rolls(99, 99, 50);
        Game.monster(0, 3, x, 80, 0);
        strike();
        assertEquals("Got Jewel!", Game.text());
        closeMessage();

        // At questStage 4 only the type 10 kill raises killCount; the type 4 kill leaves it at 0.
        Game.set("questStage", 4);
        Game.rolls(99);
        Game.monster(0, 4, x, 80, 0);
        strike();
        assertEquals(0, Game.num("killCount"));
        Game.monster(0, 10, x, 80, 0);
        strike();
        assertEquals(1, Game.num("killCount"));

        // At questStep 3, rolls 99, 99, 10, 3 drop Wood (item 3). The same rolls with weight 500
        // drop nothing, and the count stays 1.
        Game.set("questStep", 3);
        Game.rolls(99, 99, 10, 3);
        Game.monster(0, 4, x, 80, 0);
        strike();
        assertEquals("Got Wood!", Game.text());
        assertEquals(1, Game.num("itemCounts", 3));
        closeMessage();

        Game.set("textChars", new char[0]);
        Game.set("weight", 500);
        Game.rolls(99, 99, 10, 3);
        Game.monster(0, 4, x, 80, 0);
        strike();
        assertEquals("over the weight limit", "", Game.text());
        assertEquals(1, Game.num("itemCounts", 3));
    }

    @Test
    public void questHandInNeedsEveryMaterial() {
        Game.townMap();
        // Stage 1 needs 30 of item 3 and 20 of item 4. With 19 of item 4 nothing is taken and
        // skill 1 stays -1; with 20 both counts go to 0 and skill 1 becomes 0.
        Game.set("questStage", 1);
        Game.set("itemCounts", 30, 3);
        Game.set("itemCounts", 19, 4);
        Game.battle();
        JobsTest.walkBackToTown();
        assertEquals("Not enough items", 1, Game.num("questStep"));
        assertEquals(30, Game.num("itemCounts", 3));
        assertEquals(-1, Game.num("skillLevels", 1));

        Game.set("itemCounts", 20, 4);
        Game.battle();
        JobsTest.walkBackToTown();
        assertEquals(2, Game.num("questStep"));
        assertEquals(0, Game.num("itemCounts", 3));
        assertEquals(0, Game.num("itemCounts", 4));
        assertEquals(0, Game.num("skillLevels", 1));
    }

    @Test
    public void storeKeepsTheWeightLimitAndOverchargeRaisesSales() {
        Game.townMap();
        Game.set("cursorIndex", 2);
        // The first FIRE only opens the store, and the weights are set while it is open. Only the
        // second FIRE, at 415, buys; the third, at 416, does not.
        Game.key('5');
        Game.set("weight", 415);
        Game.key('5');
        assertEquals("exactly at the limit", 4, Game.num("itemCounts", 0));
        Game.set("weight", 416);
        Game.key('5');
        assertEquals("past the limit", 4, Game.num("itemCounts", 0));
        Game.key('0');

        // In the trade shop seven '8's reach item 7, of which three are held. A sale pays 500 at
        // Overcharge levels -1 and 0 and 535 at level 1, which is 35 more.
        Game.set("cursorIndex", 1);
        Game.set("itemCounts", 3, 7);
        Game.key('5', '8', '8', '8', '8', '8', '8', '8');
        int[] levels = {-1, 0, 1};
        int[] paid = {500, 500, 535};
        for (int i = 0; i < 3; i++) {
            Game.set("skillLevels", levels[i], 3);
            int zeny = Game.num("zeny");
            Game.key('5');
            assertEquals("Overcharge level " + levels[i], paid[i], Game.num("zeny") - zeny);
        }
        Game.key('0');
    }

    @Test
    public void saveAndLoadKeepEveryField() {
        Game.townMap();
        String[] names = {"zeny", "level", "exp", "hp", "sp", "statPoints", "upgradePoints", "strength",
            "dexterity", "intelligence", "vitality", "luck", "agility", "killCount"};
        // Gives the 14 named fields the values 20 to 33 and every skill, item, equipment and quest
        // field its own value, then saves through Kafra and closes the message.
        for (int i = 0; i < names.length; i++) Game.set(names[i], 20 + i);
        for (int i = 0; i < 4; i++) Game.set("skillLevels", i + 1, i);
        for (int i = 0; i < 13; i++) Game.set("itemCounts", i + 1, i);
        Game.set("selectedSkill", 3, 0);
        Game.set("equippedItems", 8, 0);
        Game.set("equippedItems", 11, 1);
        Game.set("questStage", 2);
        Game.set("questStep", 3);
        JobsTest.kafra();
        Game.key('5', '1');

        // A new game sets level, zeny and items afresh before the load, so values read after
        // '8','5','1' have to come from the save.
        Game.townMap();
        JobsTest.kafra();
        Game.key('8', '5', '1');
        for (int i = 0; i < names.length; i++) assertEquals(names[i], 20 + i, Game.num(names[i]));
        for (int i = 0; i < 4; i++) assertEquals(i + 1, Game.num("skillLevels", i));
        for (int i = 0; i < 13; i++) assertEquals(i + 1, Game.num("itemCounts", i));
        assertEquals(3, Game.num("selectedSkill", 0));
        assertEquals(8, Game.num("equippedItems", 0));
        assertEquals(11, Game.num("equippedItems", 1));
        assertEquals(2, Game.num("questStage"));
        assertEquals(3, Game.num("questStep"));
        assertEquals("weight rebuilt from the counts", 4121, Game.num("weight"));
    }

    @Test
    public void kafraOptionsAreReadAtTheNextStart() throws Exception {
        Game.townMap();
        JobsTest.kafra();
        // Turns sound, then speed, off from the Kafra panel.
        Game.key('8', '8', '5', '8', '5');
        try {
            // Builds a second canvas on the game's thread with its no-argument constructor and
            // reads both options from that new instance.
            Object[] next = new Object[1];
            Game.onGameThread(() -> {
                try {
                    Constructor<?> start = Game.canvas.getClass().getDeclaredConstructor();
                    start.setAccessible(true);
                    next[0] = start.newInstance();
                } catch (Exception e) {
                    throw new AssertionError(e);
                }
            });
            for (String option : new String[] {"soundOn", "speedFast"}) {
                Field f = next[0].getClass().getDeclaredField(option);
                f.setAccessible(true);
                assertFalse(option, f.getBoolean(next[0]));
            }
            assertEquals("1.SOUND-OFF", ((String[][]) Game.get("menuTexts"))[1][0]);
        } finally {
            // '5' turns speed back on, '2' moves up to sound, '5' turns it on and '0' closes,
            // whatever the asserts found.
            Game.key('5', '2', '5', '0');
        }
        assertTrue(Game.flag("soundOn"));
        assertTrue(Game.flag("speedFast"));
    }

    @Test
    public void skillsCostSpHitForTheirValueAndOnlyAttacksGoOnTheShortcut() {
        Game.townMap();
        Game.battle();
        int x = Game.num("playerX");
        // Cart Revolution (shortcut 3, skill 2) at level 1 takes 110 from a monster 10 to the
        // right, 300 to 190; at level 0 it takes only 1.
        Game.monster(0, 4, x + 10, 80, 300);
        Game.set("selectedSkill", 3, 0);
        Game.set("skillLevels", 1, 2);
        Game.set("sp", 11);
        Game.key('*');
        Game.waitFor("Cart Revolution", () -> Game.num("monsterHp", 0) != 300);
        assertEquals(190, Game.num("monsterHp", 0));
        Game.set("skillLevels", 0, 2);
        Game.key('*');
        Game.waitFor("a level 0 skill", () -> Game.num("monsterHp", 0) != 190);
        assertEquals(189, Game.num("monsterHp", 0));

        Game.set("selectedSkill", 0, 0);
        Game.set("skillLevels", 0, 1);
        Game.set("skillLevels", -1, 2);
        // Skill 0 at level 10 refuses the upgrade point on the skills tab, and the point stays.
        Game.set("skillLevels", 10, 0);
        Game.set("upgradePoints", 1);
        Game.set("shortcutRow", 0);
        Game.set("shortcutScroll", 0);
        Game.key('0', '6', '5');
        assertEquals("level 10 is the last", 10, Game.num("skillLevels", 0));
        assertEquals(1, Game.num("upgradePoints"));
        // '8' then '*' tries skill 1 at level 0, then skill 2, unlearned at -1; the shortcut stays
        // at 0 both times.
        Game.key('8', '*', '8', '*');
        assertEquals("Change Cart and an unlearned skill stay off the shortcut", 0, Game.num("selectedSkill", 0));
        Game.set("shortcutRow", 0);
        Game.key('0');
    }

    @Test
    public void monstersSpawnUnderTheLevelGateOnTilesAndWalk() {
        Game.townMap();
        Game.battle();
        // playerX 129 carries the player onto the next screen (mapX 1), where the spawn rolls are
        // drawn. The two 10s leave slots 0 and 1 empty, and the rolls after them put a type 2
        // monster with 50 HP in slot 2 at (56, 72).
        Game.rolls(10, 10, 2, 3, 4, 5);
        Game.set("playerX", 129);
        Game.waitFor("the next screen", () -> Game.num("mapX") == 1);
        assertEquals(-1, Game.num("monsterStates", 0));
        assertEquals(-1, Game.num("monsterStates", 1));
        assertEquals(2, Game.num("monsterTypes", 2));
        assertEquals(56, Game.num("monsterX", 2));
        assertEquals(72, Game.num("monsterY", 2));
        assertEquals(50, Game.num("monsterHp", 2));

        // With its cooldown cleared and every roll 4, the monster walks down: y passes 72 while x
        // stays at 56.
        Game.rolls(4);
        Game.set("monsterCooldown", 0, 2);
        Game.waitFor("the monster to walk down", () -> Game.num("monsterY", 2) > 72);
        assertEquals(56, Game.num("monsterX", 2));
    }
}
