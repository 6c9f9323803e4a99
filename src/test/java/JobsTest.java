/*
 * Plays whole jobs through the keys Game delivers, such as the title menus, the town map and its
 * shops, the Kafra panel, field battles, the battle menu, quests, sound and speed, and checks the
 * canvas fields the game leaves behind. Each test begins with Game.start, which reuses a running
 * game or launches one. A test that exits the game is therefore followed by a fresh launch the
 * next time Game.start or Game.newGame runs. Tests that turn sound or speed off turn both back on
 * before ending, so the next test finds the default options. RulesTest also uses kafra and
 * walkBackToTown.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.Test;

/** One test for each job in the game, played through keys as the host delivers them. */
public class JobsTest {

    /**
     * Attaches to the running game or launches it, and refreshes Game.canvas and Game.display,
     * which a relaunch replaces.
     */
    @Before
    public void startGame() {
        Game.start();
    }

    /**
     * Row i of the game's menu text table; the tests compare currentMenu against it with
     * assertSame, so identity shows which page is up.
     */
    static String[] menu(int i) {
        return ((String[][]) Game.get("menuTexts"))[i];
    }

    /**
     * Resets optionCursor so the panel opens on its first option, puts the town marker on place 3
     * and presses FIRE; panelState 3 is the panel that place opens.
     */
    static void kafra() {
        Game.set("optionCursor", 0);
        Game.set("cursorIndex", 3);
        Game.key('5');
        assertEquals(3, Game.num("panelState"));
    }

    /**
     * With mapX 0 and playerX 1, one step left leaves the field; the wait lets the frame loop
     * carry the move until scene reads 2, the town.
     */
    static void walkBackToTown() {
        Game.set("mapX", 0);
        Game.set("playerX", 1);
        Game.key('4');
        Game.waitFor("the town", () -> Game.num("scene") == 2);
    }

    @Test
    public void startPassesSplashesAndTitleToTheMainMenu() {
        // Waits for frameCounter to change, so the frame loop is known to run before any splash
        // key is pressed.
        int frames = Game.num("frameCounter");
        Game.waitFor("the frame loop", () -> Game.num("frameCounter") != frames);
        // Forces the first splash. One key moves to the second splash (subScene 1), the next
        // reaches PRESS ANY KEY (scene 1), and a third opens the main menu.
        Game.set("scene", 0);
        Game.set("subScene", 0);
        Game.key('1');
        assertEquals(0, Game.num("scene"));
        assertEquals(1, Game.num("subScene"));
        Game.key('1');
        assertEquals(1, Game.num("scene"));
        assertEquals(0, Game.num("subScene"));
        assertEquals("PRESS ANY KEY", Game.get("pressKeyText"));
        Game.key('1');
        assertEquals(1, Game.num("subScene"));
        assertArrayEquals(new String[] {"1.New Game", "2.Load Game", "3.Help", "4.Options", "5.About", "6.Exit"},
                (String[]) Game.get("currentMenu"));
    }

    @Test
    public void newGameAsksThenStartsAFreshGameInTown() {
        // '1' on New Game raises its confirmation (menuMode 1), and '2' declines it, leaving the
        // title as it was.
        Game.title();
        Game.key('1');
        assertEquals(1, Game.num("menuMode"));
        Game.key('2');
        assertEquals(0, Game.num("menuMode"));
        assertEquals(1, Game.num("scene"));
        // A purse of 9 left over must become the new game's 500, which shows that New Game sets
        // zeny afresh instead of keeping it.
        Game.set("zeny", 9);
        Game.key('1', '1');
        assertEquals(2, Game.num("scene"));
        assertEquals(0, Game.num("subScene"));
        assertEquals(1, Game.num("level"));
        assertEquals(500, Game.num("zeny"));
        assertEquals(3, Game.num("itemCounts", 0));
        assertEquals(1, Game.num("itemCounts", 1));
        assertEquals(24, Game.num("statPoints"));
        assertSame(((String[][]) Game.get("dialogues"))[0], Game.get("currentDialogue"));
    }

    @Test
    public void loadGameRestoresTheSaveOrStartsFresh() throws Exception {
        // Saves 1234 zeny through the Kafra panel's first option, goes back to the title and
        // spoils zeny, so Load Game must bring 1234 back from the store.
        Game.townMap();
        Game.set("zeny", 1234);
        kafra();
        Game.key('5');
        Game.title();
        Game.set("zeny", 1);
        Game.key('2');
        assertEquals(2, Game.num("scene"));
        assertEquals(1234, Game.num("zeny"));

        // Deletes the save between frames, on the game's thread; a Load Game with no store then
        // starts fresh, so the level of 0 set below reads 1 again.
        Game.onGameThread(() -> {
            try {
                RecordStore.deleteRecordStore("RagMerchant");
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        Game.title();
        Game.set("level", 0);
        Game.key('2');
        assertEquals(1, Game.num("level"));
        assertEquals(500, Game.num("zeny"));
    }

    @Test
    public void helpPagesTurnAndClose() {
        // '3' opens help page one (menuTexts row 4); '#' turns forward to row 5, '*' turns back,
        // and '0' closes to the main menu.
        Game.title();
        Game.key('3');
        assertSame(menu(4), Game.get("currentMenu"));
        Game.key('#');
        assertSame(menu(5), Game.get("currentMenu"));
        Game.key('*');
        assertSame(menu(4), Game.get("currentMenu"));
        Game.key('0');
        assertEquals(0, Game.num("menuMode"));
        assertSame(menu(0), Game.get("currentMenu"));
    }

    @Test
    public void titleOptionsToggleSoundAndSpeed() {
        // '4' opens Options (row 1), and '1' and '2' flip sound and speed and rewrite their labels
        // in place. The second '1','2' turns both back on so the test ends on the defaults, and
        // '3' leaves.
        Game.title();
        Game.key('4', '1', '2');
        assertFalse(Game.flag("soundOn"));
        assertFalse(Game.flag("speedFast"));
        assertEquals("1.SOUND-OFF", menu(1)[0]);
        assertEquals("2.SPEED-SLOW", menu(1)[1]);
        Game.key('1', '2');
        assertTrue(Game.flag("soundOn"));
        assertEquals("2.SPEED-FAST", menu(1)[1]);
        Game.key('3');
        assertEquals(0, Game.num("menuMode"));
    }

    @Test
    public void aboutShowsItsTextUntilAKey() {
        // '5' shows the About text (row 2), and any key, here '9', returns to the main menu.
        Game.title();
        Game.key('5');
        assertSame(menu(2), Game.get("currentMenu"));
        Game.key('9');
        assertEquals(0, Game.num("menuMode"));
    }

    @Test
    public void exitFromTitleKafraAndBattleMenu() {
        // Each exit stops the MIDlet, so the next Game.townMap launches the game again through
        // Game.newGame and Game.start.
        Game.title();
        Game.key('6');
        Game.waitFor("the title's exit", () -> !Game.running());

        Game.townMap();
        kafra();
        // Four '8's move from the first Kafra option to the fifth, which FIRE takes as exit.
        Game.key('8', '8', '8', '8', '5');
        Game.waitFor("the Kafra menu's exit", () -> !Game.running());

        Game.townMap();
        Game.battle();
        // '0' opens the battle menu and '4' reaches mainMenuIndex 4; three '8's and FIRE pick exit
        // from that tab.
        Game.key('0', '4', '8', '8', '8', '5');
        Game.waitFor("the battle menu's exit", () -> !Game.running());
    }

    @Test
    public void townDialogueAlternatesSpeakersThenTheBannerShows() {
        Game.newGame();
        int[] portraits = new int[4];
        // Records the portrait on each of the four lines before paging on; the 100-key cap keeps a
        // dialogue that never ends from hanging the test.
        for (int i = 0; i < 100 && Game.num("subScene") == 0; i++) {
            portraits[Game.num("lineIndex")] = Game.num("portraitIndex");
            Game.key('1');
        }
        assertArrayEquals(new int[] {4, 0, 4, 0}, portraits);
        assertEquals(1, Game.num("subScene"));
        assertEquals(1, Game.num("questStep"));

        // At questStep 3 a return to town has no dialogue, so currentDialogue stays null and no
        // portrait shows (-1); one key then brings the banner.
        Game.set("questStep", 3);
        Game.battle();
        walkBackToTown();
        assertEquals(0, Game.num("subScene"));
        assertNull(Game.get("currentDialogue"));
        assertEquals(-1, Game.num("portraitIndex"));
        Game.key('1');
        assertEquals(1, Game.num("subScene"));
    }

    @Test
    public void townMapMarkerMovesAndEnters() {
        Game.townMap();
        // Three rights take the marker from 0 to 3, a fourth wraps to 0 and a left wraps back to
        // 3, so the marker has four places.
        Game.key('6', '6', '6');
        assertEquals(3, Game.num("cursorIndex"));
        Game.key('6');
        assertEquals(0, Game.num("cursorIndex"));
        Game.key('4');
        assertEquals(3, Game.num("cursorIndex"));
        // FIRE on place 3 opens the Kafra panel (panelState 3), and '0' closes it.
        Game.key('5');
        assertEquals(3, Game.num("panelState"));
        Game.key('0');
        assertEquals(0, Game.num("panelState"));
    }

    @Test
    public void storeSellsForZenyAndRefusesWhenShort() {
        Game.townMap();
        // Place 2 is the store. The first FIRE opens it and the second buys: 500 zeny becomes 460,
        // so one item costs 40.
        Game.set("cursorIndex", 2);
        Game.key('5', '5');
        assertEquals(460, Game.num("zeny"));
        assertEquals(4, Game.num("itemCounts", 0));
        assertEquals(110, Game.num("weight"));
        // With 39 zeny, one short of the 40 price, FIRE must change neither the count nor the
        // purse.
        Game.set("zeny", 39);
        Game.key('5');
        assertEquals(4, Game.num("itemCounts", 0));
        assertEquals(39, Game.num("zeny"));
        Game.key('0');
        assertEquals(0, Game.num("panelState"));
    }

    @Test
    public void tradeShopBuysForHalfThePrice() {
        Game.townMap();
        // Place 1 is the trade shop, which buys from the player. One sale takes item 0 from 3 to 2
        // and pays 20, half the store's 40.
        Game.set("cursorIndex", 1);
        Game.key('5', '5');
        assertEquals(2, Game.num("itemCounts", 0));
        assertEquals(520, Game.num("zeny"));
        Game.set("itemCounts", 0, 0);
        // With none of the item held, FIRE sells nothing and pays nothing.
        Game.key('5');
        assertEquals(0, Game.num("itemCounts", 0));
        assertEquals(520, Game.num("zeny"));
        Game.key('0');
        assertEquals(0, Game.num("panelState"));
    }

    @Test
    public void kafraMenuSavesLoadsAndToggles() {
        Game.townMap();
        kafra();
        // '5' saves and '1' closes the message back to the panel. '8','5' picks Load, which asks
        // first (optionCursor 5), and '2' declines and closes the panel.
        Game.key('5');
        assertEquals("Game saved", Game.text());
        Game.key('1');
        assertEquals(3, Game.num("panelState"));
        Game.key('8', '5');
        assertEquals(5, Game.num("optionCursor"));
        Game.key('2');
        assertEquals(0, Game.num("optionCursor"));
        assertEquals(0, Game.num("panelState"));

        // Answering '1' to the load question brings back the 500 zeny saved above in place of 7.
        // The panel reopened after it must start on its menu, not on the old question.
        Game.set("zeny", 7);
        kafra();
        Game.key('8', '5', '1');
        assertEquals(500, Game.num("zeny"));
        Game.key('1');
        Game.set("cursorIndex", 3);
        Game.key('5');
        assertEquals("the menu, not the load question", 0, Game.num("optionCursor"));

        // Sound is the third option and speed the fourth. Each FIRE flips one, and the closing
        // '5','0' turns speed back on and leaves, so the options end as they began.
        Game.key('8', '8', '5');
        assertFalse(Game.flag("soundOn"));
        Game.key('5', '8', '5');
        assertTrue(Game.flag("soundOn"));
        assertFalse(Game.flag("speedFast"));
        Game.key('5', '0');
        assertTrue(Game.flag("speedFast"));
        assertEquals(0, Game.num("panelState"));
    }

    @Test
    public void fieldBattleShowsTheGoalWalksChangesScreenAndReturnsToTown() {
        Game.townMap();
        // FIRE on the marker's first place leaves for the field (scene 3), which opens on its
        // quest message (subScene 2).
        Game.key('5');
        assertEquals(3, Game.num("scene"));
        assertEquals(2, Game.num("subScene"));
        assertEquals("Get 30 jellopies!!", Game.text());
        Game.closeGoal();
        // Every later screen rolls Dragon Tails, above the level gate: none spawn.
        Game.rolls(10);
        // '6' walks right until the frame loop carries the player onto the next screen (mapX above
        // 0); walkBackToTown then resets mapX for the trip home.
        Game.key('6');
        Game.waitFor("the next screen", () -> Game.num("mapX") > 0);
        Game.key('6');
        walkBackToTown();
    }

    @Test
    public void battleMenuTabsSpendPointsEquipAndDrink() {
        Game.townMap();
        // '0' opens the battle menu and '4' reaches tab 4; each '6' moves one tab on and FIRE acts
        // on that tab. The first spends one of the 24 stat points on strength.
        Game.battle();
        Game.key('0');
        assertEquals(1, Game.num("subScene"));
        Game.key('4');
        assertEquals(4, Game.num("mainMenuIndex"));
        Game.key('6', '5');
        assertEquals(2, Game.num("strength"));
        assertEquals(23, Game.num("statPoints"));

        // With one upgrade point, FIRE learns skill 0 from level 0 to level 1 and '*' puts it on
        // the shortcut, which then holds 1.
        Game.set("skillLevels", 0, 0);
        Game.set("upgradePoints", 1);
        Game.key('6', '5', '*');
        assertEquals(1, Game.num("skillLevels", 0));
        assertEquals(1, Game.num("selectedSkill", 0));

        // With seven of item 1 held, the equip tab fills the first slot with 8, and FIRE again
        // empties it to 0.
        Game.set("itemCounts", 1, 7);
        Game.key('6', '5');
        assertEquals(8, Game.num("equippedItems", 0));
        Game.key('5');
        assertEquals(0, Game.num("equippedItems", 0));

        // Drinking one of the three potions from 1 HP, with vitality 5, leaves 46 HP and two
        // potions.
        Game.set("vitality", 5);
        Game.set("hp", 1);
        Game.key('6', '5');
        assertEquals(46, Game.num("hp"));
        assertEquals(2, Game.num("itemCounts", 0));

        // The last tab saves and shows its message over the battle (subScene 2).
        Game.key('6', '5');
        assertEquals("Game saved", Game.text());
        assertEquals(2, Game.num("subScene"));
    }

    @Test
    public void shortcutSkillPaysSpAndHitsNearbyMonsters() {
        Game.townMap();
        Game.battle();
        // Slow speed is for this test only; the finally restores fast speed whatever fails.
        Game.set("speedFast", false);
        try {
            Game.set("intelligence", 10);
            Game.set("sp", 14);
            Game.set("skillLevels", 1, 0);
            Game.set("selectedSkill", 1, 0);
            int x = Game.num("playerX");
            // Two type 4 monsters 40 and 60 to the right: the skill's hit takes the first from 100
            // to 95 and leaves the second untouched.
            Game.monster(0, 4, x + 40, 80, 100);
            Game.monster(1, 4, x + 60, 80, 100);
            // '*' casts the shortcut skill and pays 12 SP at once (14 to 2); its hit lands on a
            // later frame, hence the wait.
            Game.key('*');
            assertEquals(2, Game.num("sp"));
            Game.waitFor("the skill to land", () -> Game.num("monsterHp", 0) != 100);
            assertEquals(95, Game.num("monsterHp", 0));
            assertEquals(100, Game.num("monsterHp", 1));
            // With no SP the shortcut shows a message instead of casting.
            Game.set("sp", 0);
            Game.key('*');
            assertEquals(2, Game.num("subScene"));
            assertEquals("Not enough SP!", Game.text());
        } finally {
            Game.set("speedFast", true);
        }
    }

    @Test
    public void questChainHandsInItemsWaitsForLevelsAndEndsInTheCredits() {
        Game.townMap();
        // Thirty jellopies that weigh 210 in all. Walking back hands them in, learns skill 0 and
        // drops the weight to 90, so each one weighed (210 - 90) / 30 = 4.
        Game.set("itemCounts", 30, 2);
        Game.set("weight", 210);
        Game.battle();
        walkBackToTown();
        assertEquals(2, Game.num("questStep"));
        assertEquals(0, Game.num("skillLevels", 0));
        assertEquals(0, Game.num("itemCounts", 2));
        assertEquals("the handed-in jellopies weigh no more", 90, Game.num("weight"));
        // Paging through the hand-in dialogue moves questStep from 2 to 3.
        Game.pageDialogue();
        assertEquals(3, Game.num("questStep"));

        // At level 8 the return opens the next stage: questStage is 1 and the second dialogue
        // plays.
        Game.set("level", 8);
        Game.battle();
        walkBackToTown();
        assertEquals(1, Game.num("questStage"));
        assertSame(((String[][]) Game.get("dialogues"))[1], Game.get("currentDialogue"));

        // questStage 4 with 30 kills: the return plays the closing dialogue, and the game then
        // fades back to the title.
        Game.set("questStage", 4);
        Game.set("questStep", 1);
        Game.set("killCount", 30);
        Game.battle();
        walkBackToTown();
        for (int i = 0; i < 100 && Game.num("scene") == 2; i++) Game.key('1');
        Game.waitFor("the title", () -> Game.num("scene") == 1);
        assertTrue("the closing text faded out", Game.num("fadeAlpha") > 400);
    }

    @Test
    public void soundPlaysOnlyWhenOnAndStopsWhenHidden() {
        Game.townMap();
        Game.battle();
        // Sound 2 plays through a battle. Showing a Form hides the canvas and must stop it, and
        // the finally shows the canvas again.
        assertTrue(Game.playing(2));
        Game.display.setCurrent(new Form(""));
        try {
            Game.waitFor("the sounds to stop", () -> !Game.playing(2));
        } finally {
            Game.display.setCurrent((Displayable) Game.canvas);
        }

        // With every roll 99, a strike on a 300 HP monster on the player's spot plays sound 0. A
        // kill at exp 10 levels up and plays sound 1.
        Game.rolls(99);
        Game.monster(0, 4, Game.num("playerX"), 80, 300);
        Game.key('5');
        Game.waitFor("the hit sound", () -> Game.playing(0));
        Game.set("exp", 10);
        Game.monster(0, 4, Game.num("playerX"), 80, 0);
        Game.key('5');
        Game.waitFor("the level-up sound", () -> Game.playing(1));

        // '4','1','3' turns sound off from the title options, after which a battle must stay
        // silent; the same keys in the finally turn sound back on.
        Game.title();
        Game.key('4', '1', '3');
        try {
            Game.battle();
            assertFalse(Game.playing(2));
        } finally {
            Game.title();
            Game.key('4', '1', '3');
        }
    }

    @Test
    public void slowSpeedWaitsATenthOfASecondEachFrame() {
        Game.title();
        // '4','2' sets slow speed. Five frames at a tenth of a second each take about 500 ms, and
        // 400 to 1000 ms leaves room for timer jitter and waitFor's polling; '2','3' restores fast
        // speed and leaves.
        Game.key('4', '2');
        try {
            int frames = Game.num("frameCounter");
            long start = System.currentTimeMillis();
            Game.waitFor("five frames", () -> Game.num("frameCounter") >= frames + 5);
            long passed = System.currentTimeMillis() - start;
            assertTrue("five frames in " + passed + " ms", passed >= 400 && passed <= 1000);
        } finally {
            Game.key('2', '3');
        }
    }
}
