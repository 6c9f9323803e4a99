/*
 * Runs a whole handset game on one MIDP Canvas: two splash logos, a title menu, a town with quest
 * dialogue and shops, a scrolling battlefield, and closing credits. paint and keyPressed both
 * switch on scene (0 splash, 1 title, 2 town, 3 battle, 4 credits), then on subScene, menuMode,
 * panelState or mainMenuIndex, to reach one draw method and one key handler per screen. run
 * repaints and queues itself again through callSerially, so walking, monster AI, attacks and
 * effect timers advance inside the draw methods once per painted frame. Character, inventory and
 * quest progress are written to one record store by saveGame and read by loadGame, while sound and
 * speed settings use a second store.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Implements Runnable so that run can hand this same object to callSerially as its own frame loop.
 */
public final class MerchantCanvas extends Canvas implements Runnable {
   
	/**
	 * Screen centre, recomputed by paint while centerPending is true. Nearly every layout offset
	 * is relative to it, and the play area is the 128-pixel square starting at centerX - 64,
	 * centerY - 64.
	 */
	int centerX;

    int centerY;

    /**
     * Top-level screen: 0 splash, 1 title, 2 town, 3 battle, 4 credits. keyPressed has no case for
     * 4, so keys do nothing while the credits run.
     */
    int scene;

    /**
     * Screen within a scene. Splash: 0 first logo, 1 second logo. Title: 0 blinking prompt, 1
     * menu. Town: 0 dialogue, 1 location panel. Battle: 0 field, 1 status menu, 2 message box.
     */
    int subScene;

    /**
     * 37 slots filled by loadImages; slot 19 + n holds the sprite sheet of monster type n.
     */
    Image[] images;

    boolean centerPending;

    /**
     * Half-width of the splash reveal clip, grown by drawSplash each frame and reset on every logo
     * change.
     */
    int slideX;

    String pressKeyText;

    /**
     * Time of the last prompt toggle on the title screen; with nowMillis it gives a 500 ms blink.
     */
    long blinkTime;

    long nowMillis;

    boolean blinkVisible;

    /**
     * Title menu state: 0 main list, 1 new-game confirmation, 3 help pages, 4 options, 5 about
     * text. handleMenuKey picks its behaviour from this value.
     */
    int menuMode;

    /**
     * Rows by index: 0 main menu, 1 options (rewritten by updateOptionLabels), 2 about text, 3
     * no-save notice, 4 to 22 the nineteen help pages paged by menuCursor, 23 the help footer
     * line.
     */
    static String[][] menuTexts = {{"1.New Game", "2.Load Game", "3.Help", "4.Options", "5.About", "6.Exit"},
            {"1.SOUND-ON", "2.SPEED-FAST", "3.Cancel"},
            {"Ragnarok Merchant", "Published by", "Bluefield Co,.Ltd.", "Developed by", "STARLINE", "Copyright(C)2005",
            "STARLINE.", "All rights reserved."}, {"No saved data"},
            {"Ragnarok Merchant", "is the", "mobile version", "of Ragnarok", "online."},
            {"Help your", "merchant", "develop skills", "and experience", "by guiding"},
            {"her through", "various quests.", "", "", ""},
            {"CONTROLS", "Use the nav key", "or 2,4,6,8 to", "move the", "merchant."},
            {"Press FIRE or 5", "to Attack", "0 toggles the", "Game Menu", "* for Shortcut"},
            {"TOWN INFO", "Trade shop-", "Sell items here", "for zeny.", ""},
            {"Shop-", "Use zeny to", "buy items here.", "", ""},
            {"Kafra menu-", "Save, load,", "exit or change", "game settings", "here."},
            {"Field-", "Come here to", "fight monsters", "and find items", "for your quests."},
            {"SKILLS", "Each quest you", "complete will", "reward you with", "a skill."},
            {"Assign the skill", "of your choice", "to the Shortcut", "key (*) so you", "can use it easily"},
            {"in combat.", "Crazy Uproar-", "a battle cry", "that damages", "nearby monsters."},
            {"Pushcart-", "lets you carry", "more items", "", "Cart Revolution-"},
            {"a powerful cart", "attack that does", "splash damage", "to a target and", "nearby enemies"},
            {"Overcharge-", "lets you sell", "items at the", "Trade shop at", "higher prices"},
            {"ITEMS", "There are 4 kinds", "of items in", "the game-", "potions,"},
            {"quest items,", "weapons and armor.", "To use an item,", "press FIRE", "or '5' to-"},
            {"-drink a potion", "-equip a weapon", "-equip armor", "", ""},
            {"Note-", "Quest items are", "special items", "that cannot be", "used or equipped."},
            {"*PREV 0CANCEL #NEXT"}};

    /**
     * The list drawMenu and drawInfoPanel render; it points at a row of menuTexts rather than
     * holding its own lines.
     */
    String[] currentMenu;

    /**
     * Four lines shown by drawConfirmDialog both before a new game and before loading from the
     * town options panel; the key handlers read 1 and 2 as the answers.
     */
    static String[] confirmMessage = {"Previous data", "will be deleted.", "Continue?", "(1.OK/2.CANCEL)"};

    /**
     * Help page number 0 to 18 while menuMode is 3, giving menuTexts rows 4 to 22.
     */
    int menuCursor;

    /**
     * Town location names indexed by cursorIndex: 0 field, 1 trade shop, 2 store, 3 options panel.
     */
    String[] mapNames;

    /**
     * Vertical offset of the credits text, counted down 2 pixels per frame from 128.
     */
    int creditsY;

    int creditsPhase;

    /**
     * Grey level of the closing line in the credits; values above 255 draw white and passing 400
     * ends the credits.
     */
    int fadeAlpha;

    /**
     * Town panel shown in subScene 1: 0 location chooser, 1 trade shop, 2 store, 3 options panel.
     * It is copied from cursorIndex on FIRE, so both numberings must stay the same.
     */
    int panelState;

    /**
     * Selected town location 0 to 3, wrapping. The shop code also reads it to tell selling (1)
     * from buying (2).
     */
    int cursorIndex;

    /**
     * x, y pairs per cursorIndex, added to centerX - 60 and centerY - 64 to place the field cursor
     * over the map picture.
     */
    byte[] cursorOffsets;

    String footerText;

    /**
     * Rows of the town options panel; entries 2 and 3 are rewritten by drawKafraMenu from soundOn
     * and speedFast on every paint.
     */
    String[] optionLabels;

    boolean soundOn;

    /**
     * When false, run sleeps 100 ms before each repaint, slowing every timer that counts frames.
     */
    boolean speedFast;

    /**
     * Options panel row 0 to 4; the value 5 marks the load confirmation dialog reached from row 1.
     */
    int optionCursor;

    /**
     * Fixed labels as char arrays for drawChars. The spaces inside the Weight label leave room for
     * the carried weight, which is right-aligned to end where the slash begins.
     */
    char[][] statLabels;

    /**
     * Item indices the store sells, in list order: the two potions and the six equipment pieces.
     */
    byte[] storeItems;

    int listScroll;

    int listRow;

    /**
     * Intro dialogue per quest stage 0 to 4, one line per speaker turn; row 5 is the ending text
     * that drawCredits scrolls.
     */
    static String[][] dialogues = { { "Cheap jellopies for sale! Hmm.. it's so hard to sell. If this keeps up I'll be bankrupt! Maybe I should talk to the guildmaster.", "Hey, what's wrong with your voice? Speak up!", "(Sobs)", "That just won't do. Why don't you bring 30 jellopies to me? and I'll teach you how to shout louder"}, { "Hey, what's up? Where's your cart?", "I'm just starting-- so I don't have a cart yet.", "Pity. If you want, give me 30 woods and 20 steels and I'll make a cart for you!", "Really? I'll be back in a flash!"}, { "Hey, that's a nice cart... but if you want to be a great merchant, you should learn how to attack with it!", "Attack? With a cart?", "I have a special ability... if you give me 10 woods, 20 steels and 30 sticky fluids, I'll attach an attack option to your cart! Hahaha!", "No problem-- OK!"}, { "Big trouble! Market prices are unstable! Our guild is in danger! To survive, we need to stockpile jewels-- at least 30 jewels!", "Ok, leave it to me!", "Thank God! You're our only hope."}, { "Hey, look at you-- it looks like you might be a great merchant.", "Hahaha!", "But you're not there yet. Hmm... Do you know the secret of the 'God of Money'?", "What is that?", "Actually, I don't know much myself-- but according to legend, Dragon Tails hold the clue. Catch 30 Dragon Tails to find the answer.", "Ok. I'll try!"}, { "Now I am the master", "of the legendary", "skill,", "Mammonite!", "This will pave the road", "for becoming", "a great merchant!", "Haha!", "Now a new adventure", "begins.", "I am filled with", "excitement!", "Here I go!", "Here comes the", "greatest merchant", "in the world!", "Hahaha!"}};

    /**
     * Reminder line per stage, shown by advanceQuest while the stage's requirement is not met.
     */
    static String[] dialogueFallbacks = { "None yet? Rookie... pfft!", "That's not enough! Go! Go! Go!", "A cart attack is unbelievable! Maybe you want to bring me the materials faster?", "(Sighs.) Yeah, we'll be in a big trouble...", "The secret is not easy to learn. I've seen many merchants before you tried...and failed..."};

    /**
     * Reward dialogue per stage; nextDialogLine shows its last line in a small box without a
     * portrait.
     */
    static String[][] dialogueAfterQuest = { { "Great! This is the true merchant voice! Listen and repeat-- J-E-L-L-O-P-Y-Y-Y!", "J-E-L-L-O-P-Y-Y-Y!", "I have mastered the Crazy Uproar!"}, { "Here you go! A merchant should always have a cart! Use it well!", "Woo! Nice! Thank you!", "I have mastered the Change Cart!"}, { "Hmm, let's remodel your cart. (Clang! Clang!) It's completed!", "Thank you very much, haha!", "I have mastered the Cart Revolution!"}, { "You did it! I knew you would! As a reward, I'll teach you how to sell items at a higher price!", "Yahoo!", "I have mastered the Overcharge!"}, {"!!!!!!", "Ahhh! What's happening to me? I feel power surging through my veins! Ahhh!", "Wow! The legend was true! That was the skill 'Mammonite!'. Congratulations! You are finally a great merchant! You will be remembered in the legend!", "I have mastered the Mammonite!"}};

    /**
     * Current quest 0 to 4. Completing stage n for n up to 3 marks skillLevels[n] as learned.
     */
    int questStage;

    /**
     * 0 intro dialogue pending, 1 collecting, 2 reward dialogue shown, 3 or more stage finished
     * and waiting for the level gate in advanceQuest.
     */
    int questStep;

    /**
     * Full text of the current message; charIndex marks how far wrapDialogText has paged through
     * it.
     */
    char[] textChars;

    /**
     * One page of the current message, sized by setDialogText from the box size.
     */
    char[][] wrappedLines;

    int charIndex;

    /**
     * Face drawn beside the dialogue box: -1 none, 4 at the left, any other value at the right.
     * nextDialogLine reads it to alternate the speakers.
     */
    int portraitIndex;

    int textX;

    int textY;

    int textWidth;

    int textHeight;

    /**
     * Frames left in the box's opening animation; drawDialogBox draws text only once it reaches 0.
     */
    int textDelay;

    /**
     * Entries 0 to 4 are the speaker portrait per stage; entries 5 to 9 flag, per stage, whether
     * portrait 4 speaks first.
     */
    byte[] questPortraits;

    String[] currentDialogue;

    int lineIndex;

    /**
     * Kills of monster type 10 while stage 4 is being collected; advanceQuest wants 30.
     */
    int killCount;

    /**
     * Current screen in 8-tile steps across the 48 by 48 tile map, 0 to 5 on each axis, as
     * drawMap's edge tests assume.
     */
    int mapX;

    int mapY;

    /**
     * 4608 bytes: a 48 by 48 ground layer followed at offset 2304 by an object layer of the same
     * shape. A cell value of 0 is empty; n draws column n - 1 of the tile or object strip.
     */
    byte[] mapData;

    /**
     * Set for the quest objective shown at battle start, which blacks out the field behind its
     * box.
     */
    boolean messageActive;

    int returnSubScene;

    /**
     * Time the message text first appeared; updateMessage ignores keys for 500 ms after it, and 0
     * means the text has not shown yet.
     */
    long messageTime;

    String[] questTexts;

    char[][] menuTitles;

    char[][] statNames;

    String[] statDescriptions;

    /**
     * Status menu tab 0 to 4, matching menuTitles: status, skill, equip, item, system.
     */
    int mainMenuIndex;

    int statRow;

    int statScroll;

    int shortcutRow;

    int shortcutScroll;

    String shortcutTitle;

    int equipScroll;

    int equipRow;

    int itemRow;

    int itemScroll;

    /**
     * Hint under the item tab: index 0 for the two potions, 1 for quest items.
     */
    String[] itemHints;

    /**
     * System tab labels; rows 1 and 2 read entries 4 and 5 instead when the option is off.
     */
    String[] optionItems;

    int optionMenuRow;

    String savedMessage;

    char[][] hudLabels;

    /**
     * Incremented once per run call and set back to 0 past ten million; the cursor bob, idle
     * resting and HP regain use it as a clock.
     */
    int frameCounter;

    /**
     * 0 left, 1 right, 2 up, 3 down; also picks the direction group in the player sprite sheets.
     */
    int playerDir;

    /**
     * 0 idle, 1 walking, 4 attack, 5 Crazy Uproar, 6 Cart Revolution, 7 a two-frame pose, 8 dying,
     * 9 resting. handleMoveInput ignores input while it is 2 to 8.
     */
    int playerAction;

    /**
     * Player position in pixels within the 128-pixel screen; scrollMap moves to the next screen
     * once it leaves 0 to 128.
     */
    int playerX;

    int playerY;

    int animFrame;

    String notEnoughSpText;

    /**
     * Per ground tile, four blocking nibbles read by canMove: 0xF000 for leaving left, 0x0F00
     * right, 0x00F0 up, 0x000F down. 0x1111 has every side set, which isWalkable treats as solid.
     */
    int[] tileFlags;

    /**
     * Per object tile: canMove treats any nonzero entry as impassable, while isWalkable rejects
     * only 0x1111.
     */
    int[] objectFlags;

    byte[] monsterSprites;

    short[] monsterStats;

    /**
     * Percent chance, per monster type, of a random item drop in dropItems.
     */
    byte[] dropChances;

    /**
     * Three monster slots per screen; every monster array below is indexed by slot.
     */
    int[] monsterTypes;

    /**
     * -1 empty or dead, 0 idle with AI active, 1 walking, 2 attacking.
     */
    int[] monsterStates;

    int[] monsterX;

    int[] monsterY;

    int[] monsterDir;

    int[] monsterFrame;

    int[] monsterHp;

    /**
     * Set on spawn; while true the monster may attack a player within 20 pixels.
     */
    boolean[] monsterAggro;

    /**
     * Frames before updateMonsterAI picks a new wander action.
     */
    int[] monsterCooldown;

    Image[] monsterImages;

    Random rng;

    /**
     * Twenty-entry ring of on-screen effects: -1 free, 0 floating number, 1 critical, 2 hit spark,
     * 3 level up, 4 miss, 5 recover, 6 cart impact. effectIndex is the next slot written.
     */
    int[] effectTypes;

    int[] effectValues;

    int[] effectFrames;

    int[] effectX;

    int[] effectY;

    int effectIndex;

    /**
     * Skill points, one per level-up, spent in the skill tab.
     */
    byte upgradePoints;

    /**
     * Stat points: 24 at a new game plus one per level-up, spent in the status tab.
     */
    byte statPoints;

    byte strength;

    byte vitality;

    byte intelligence;

    byte luck;

    byte dexterity;

    byte agility;

    /**
     * Current HP and SP, held at or below maxHp and maxSp by potions, resting and level-ups.
     */
    short hp;

    short sp;

    /**
     * Carried weight, recomputed by recalcWeight from itemCounts after each inventory change here.
     */
    short weight;

    short level;

    int zeny;

    /**
     * Experience toward the next level; gainExp resets it to 0 on level-up.
     */
    short exp;

    /**
     * Per skill 0 to 3: -1 not learned, 0 learned, 1 to 10 upgraded. Its order matches the
     * skillNames pairs and the skillStats blocks.
     */
    byte[] skillLevels;

    /**
     * Entry 0 is the shortcut skill as skill index + 1, 0 for none; handleMoveInput acts on 1 and
     * 3.
     */
    byte[] selectedSkill;

    /**
     * Entry 0 weapon, entry 1 armour, each stored as item index + 1 with 0 for none, so a worn
     * Club (index 7) is 8.
     */
    byte[] equippedItems;

    /**
     * Names sit at even indices and are read as skillNames[skill * 2].
     */
    String[] skillNames;

    short[] skillStats;

    /**
     * Item index order is shared by itemData, itemCounts and storeItems: 0 and 1 potions, 2 to 6
     * quest materials, 7 to 9 weapons, 10 to 12 armour.
     */
    String[] itemNames;

    /**
     * Four ints per item: price, weight, kind and effect value. Kind 0 is a potion, 1 a quest
     * item, 2 a weapon, 3 armour, as drawItemDetail labels them; Red Potion costs 40, weighs 20
     * and restores 45 HP.
     */
    int[] itemData;

    byte[] itemCounts;

    /**
     * Scratch array that drawText copies each string into, so drawn strings are limited to 100
     * characters.
     */
    char[] textBuffer;

    /**
     * Decimal digits for drawNumber, filled from the end backwards.
     */
    byte[] digitBuffer;
    
    public final void hideNotify() {
    	// MIDP calls hideNotify when the canvas leaves the screen; all sound is stopped then.
    	SoundManager.getInstance().stopAll();
    }

    /**
     * Tables are parallel. itemCounts is sized from itemNames, and itemData needs 4 entries per
     * name. dropChances has one entry per monster type, monsterSprites 5 and monsterStats 9.
     * Options load before updateOptionLabels so the title menu shows the stored settings.
     */
    MerchantCanvas() {
        mapNames = new String[]{ "Field", "Trade shop", "Store", "Kafra menus"};
        optionLabels = new String[]{ "SAVE", "LOAD", "SOUND ON", "SPEED FAST", "GAME EXIT"};
          statLabels = new char[][]{ {'Z', 'e', 'n', 'y'}, { 'W', 'e', 'i', 'g', 'h', 't', ' ', ' ', ' ', ' ', '/'}, { 'Q', 'u', 'a', 'n', 't', 'i', 't', 'y'}, { 'I', 'n', 'f', 'o'}, { 'H', 'P', ' ', '+'}, { 'A', 'T', 'K', ' ', '+'}, { 'D', 'E', 'F', ' ', '+'}, { 'N', 'o', ' ', 'E', 'f', 'f', 'e', 'c', 't'}, { 'S', 'P', ' ', '+'}};
          storeItems = new byte[]{ 0, 1, 7, 8, 9, 10, 11, 12};
          questPortraits = new byte[]{ 0, 1, 2, 0, 0, 1, 0, 0, 0, 0};
          questTexts = new String[]{ "Get 30 jellopies!!", "Get 30 woods and 20 Steels!!", "Get 30 sticky fluids, 20 Steels and 10 woods!!!", "Get 30 jewels!", "Catch 30 Dragon Tails!!"};
          menuTitles = new char[][]{ { 'S', 'T', 'A', 'T', 'U', 'S'}, {'S', 'K', 'I', 'L', 'L'}, {'E', 'Q', 'U', 'I', 'P'}, { 'I', 'T', 'E', 'M'}, { 'S', 'Y', 'S', 'T', 'E', 'M'}};
          statNames = new char[][]{ { 'H', 'P', ' ', ' ', ' ', ' ', '/'}, { 'S', 'P', ' ', ' ', ' ', ' ', '/'}, { 'A', 'T', 'K'}, { 'D', 'E', 'F'}, { 'F', 'L', 'E', ' ', ' ', ' ', ' ', '%'}, { 'C', 'R', 'I', ' ', ' ', ' ', ' ', '%'}, { 'W', 'E', 'I', 'G', 'H', 'T', ' ', ' ', ' ', ' ', '/'}, { 'S', 'T', 'R'}, { 'V', 'I', 'T'}, { 'I', 'N', 'T'}, { 'D', 'E', 'X'}, { 'A', 'G', 'I'}, { 'L', 'U', 'K'}, { 'P', 'O', 'I', 'N', 'T'}, { '0', '-', 'C', 'L', 'O', 'S', 'E'}};
          statDescriptions = new String[]{ "Atk,Weight Increase", "HP Increase", "SP,Magic Increase", "Defence Increase", "Critical Increase", "Evasion Increase"};
          itemHints = new String[]{ "FIRE - USE", "Quest item"};
          optionItems = new String[]{ "SAVE", "SOUND ON", "SPEED FAST", "GAME EXIT", "SOUND OFF", "SPEED SLOW"};
          hudLabels = new char[][]{ { 'H', 'P', ' ', ' ', ' ', '/'}, { 'S', 'P', ' ', ' ', ' ', '/'}, { 'L', 'v', '.'}, { '*'}, { 'Z', 'e', 'n', 'y'}, { 'S', '.', 'S', 'h', 'o', 't'}, { 'C', '.', 'R', 'e', 'v'}, { '0', '-', 'M', 'E', 'N', 'U'}};
          cursorOffsets = new byte[]{ 97, 97, 12, 33, 79, 14, 48, 48};
          tileFlags = new int[]{ 0x1010, 0x10, 0x110, 0x1000, 0, 0x100, 0x1111, 0x1111, 0x1111, 0x1111, 0x1111, 0x1111, 0x1111, 0x1111, 0x1001, 0x101, 0, 0, 0, 0, 0x1111, 0x1111, 0x1111, 0};
          objectFlags = new int[]{ 0, 0, 0x1111, 0x1111, 0, 0x1111, 0, 0, 0, 0x1111, 0x1111, 0x1111};
          monsterSprites = new byte[]{ 9, 11, 1, 0, 0, 11, 11, 1, 0, 0, 23, 21, 2, 1, 1, 19, 19, 2, 0, 1, 9, 9, 2, 0, 0, 30, 27, 2, 2, 1, 43, 37, 2, 1, 1, 43, 29, 3, 1, 1, 44, 33, 2, 1, 1, 42, 32, 2, 2, 1, 38, 24, 2, 1, 1};
          monsterStats = new short[]{ 1, 20, 0, 0, 50, 100, 25, 0, 0, 1, 15, 0, 0, 50, 100, 25, 0, 0, 4, 50, 4, 9, 0, 5, 20, 5, 3, 15, 1500, 20, 35, 15, 45, 25, 15, 155, 4, 350, 0, 0, 5, 20, 25, 0, 0, 8, 150, 7, 15, 5, 15, 20, 10, 10, 13, 330, 15, 28, 10, 30, 30, 20, 30, 19, 500, 24, 35, 15, 10, 25, 25, 72, 25, 950, 30, 55, 20, 20, 15, 15, 125, 33, 2300, 56, 82, 10, 40, 20, 20, 261, 48, 4200, 105, 165, 20, 35, 25, 20, 390};
          dropChances = new byte[]{ 90, 90, 25, 10, 90, 20, 20, 15, 10, 5, 1};
          skillNames = new String[]{"CrazyUpr", "", "ChangeCrt", "", "CartRev", "", "Overchg", ""};
          skillStats = new short[]{ 12, 5, 13, 10, 14, 15, 15, 20, 16, 25, 17, 30, 18, 35, 19, 40, 20, 45, 21, 50, 0, 50, 0, 100, 0, 150, 0, 200, 0, 250, 0, 300, 0, 350, 0, 400, 0, 450, 0, 500, 9, 110, 9, 120, 10, 130, 10, 140, 11, 150, 11, 160, 12, 170, 12, 180, 13, 190, 13, 200, 0, 7, 0, 9, 0, 11, 0, 13, 0, 15, 0, 17, 0, 19, 0, 21, 0, 23, 0, 25};
          itemNames = new String[]{"RedPotion", "BluePotion", "Jellopy", "Wood", "Steel", "StickyFluid", "Jewel", "Club", "BattleEX", "BloodEX", "Guard", "Lord'sCloth", "Mail"};
          itemData = new int[]{ 40, 20, 0, 45, 50, 30, 0, 40, 4, 4, 1, 0, 6, 4, 1, 0, 12, 7, 1, 0, 18, 8, 1, 0, 100, 10, 1, 0, 1000, 30, 2, 5, 7000, 60, 2, 40, 30000, 100, 2, 100, 3000, 40, 3, 10, 25000, 50, 3, 20, 50000, 80, 3, 40};

        centerX = 0;
        centerY = 0;
        scene = 0;
        subScene = 0;
        // One slot per resource that loadImages reads.
        images = new Image[37];
        centerPending = true;
        slideX = 0;
        pressKeyText = "PRESS ANY KEY";
        blinkTime = 0L;
        nowMillis = 0L;
        blinkVisible = false;
        menuMode = 0;
        currentMenu = null;
        menuCursor = 0;
        // Same starting point startCredits sets.
        creditsY = 128;
        creditsPhase = 0;
        fadeAlpha = 0;
        panelState = 0;
        cursorIndex = 0;
        footerText = "0-CANCEL";
        // Defaults kept until loadOptions finds a stored record.
        soundOn = true;
        speedFast = true;
        optionCursor = 0;
        listScroll = 0;
        listRow = 0;
        questStage = 0;
        questStep = 0;
        textChars = null;
        wrappedLines = null;
        charIndex = 0;
        portraitIndex = 0;
        currentDialogue = null;
        lineIndex = 0;
        killCount = 0;
        mapX = 0;
        mapY = 0;
        mapData = null;
        messageActive = false;
        returnSubScene = 0;
        messageTime = 0L;
        mainMenuIndex = 0;
        statRow = 0;
        statScroll = 0;
        shortcutRow = 0;
        shortcutScroll = 0;
        shortcutTitle = "Set * ";
        equipScroll = 0;
        equipRow = 0;
        itemRow = 0;
        itemScroll = 0;
        optionMenuRow = 0;
        savedMessage = "Game saved";
        frameCounter = 0;
        playerDir = 0;
        playerAction = 0;
        playerX = 0;
        playerY = 0;
        animFrame = 0;
        notEnoughSpText = "Not enough SP!";
        // Three monster slots, matching the fixed three-pass loops of the battle code.
        monsterTypes = new int[3];
        monsterStates = new int[3];
        monsterX = new int[3];
        monsterY = new int[3];
        monsterDir = new int[3];
        monsterFrame = new int[3];
        monsterHp = new int[3];
        monsterAggro = new boolean[3];
        monsterCooldown = new int[3];
        monsterImages = new Image[3];
        rng = new Random();
        // Twenty effect slots, matching the wrap at index 19 in addEffect and addTextEffect.
        effectTypes = new int[20];
        effectValues = new int[20];
        effectFrames = new int[20];
        effectX = new int[20];
        effectY = new int[20];
        effectIndex = 0;
        upgradePoints = 0;
        statPoints = 0;
        strength = 0;
        vitality = 0;
        intelligence = 0;
        luck = 0;
        dexterity = 0;
        agility = 0;
        hp = 0;
        sp = 0;
        weight = 0;
        // Level 0 means no game is in memory; loadGame calls resetGame when it still finds 0.
        level = 0;
        zeny = 0;
        exp = 0;
        skillLevels = new byte[4];
        selectedSkill = new byte[2];
        equippedItems = new byte[2];
        itemCounts = new byte[itemNames.length];
        textBuffer = new char[100];
        digitBuffer = new byte[20];

        // The sound singleton is obtained once here, before any scene plays.
        SoundManager.getInstance();
        loadImages(0);
        loadOptions();
        updateOptionLabels();
    }

    protected final void paint(Graphics g) {
    	
        // The centre is measured at paint time, when getWidth and getHeight report the real canvas
        // size.
        if (centerPending) {
            centerX = getWidth() / 2;
            centerY = getHeight() / 2;
        }
        switch (scene) {
        case 0:
            drawSplash(g);
            break;
        case 1:
            drawTitleScreen(g);
            break;
        case 2:
            drawTown(g);
            break;
        case 3:
            drawBattleScene(g);
            break;
        case 4:
            drawCredits(g);
            break;
        }
    }

    /**
     * Handlers receive raw key codes. The title menu compares them with '1' to '6', which equal
     * MIDP's KEY_NUM1 to KEY_NUM6 codes, while the town and battle handlers map them to game
     * actions.
     */
    protected final void keyPressed(int keyCode) {
        switch (scene) {
        case 0:
            handleSplashKey(keyCode);
            break;
        case 1:
            handleTitleKey(keyCode);
            break;
        case 2:
            handleTownKey(keyCode);
            break;
        case 3:
            handleBattleKey(keyCode);
            break;
        }
    }

    /**
     * Loads every sprite sheet into fixed slots and then the map. Several file names end in a
     * frame width and height that match the sizes the draw code cuts, such as 19 by 29 for the
     * walk sheet. A failure prints a trace and leaves the later slots unfilled.
     */
    public final void loadImages(int stage) {
        try {
          images[0] = Image.createImage("/widerthan.png");
          images[1] = Image.createImage("/ci.png");
          images[2] = Image.createImage("/map.png");
          images[3] = Image.createImage("/title.png");
          images[4] = Image.createImage("/words.png");
          images[5] = Image.createImage("/words_s.png");
          images[6] = Image.createImage("/number.png");
          images[7] = Image.createImage("/etc.png");
          images[8] = Image.createImage("/face.png");
          images[9] = Image.createImage("/fieldcursor.png");
          images[10] = Image.createImage("/cursors.png");
          // Collection runs between groups of images while they load.
          System.gc();
          images[11] = Image.createImage("/tile.png");
          images[12] = Image.createImage("/object.png");
          images[13] = Image.createImage("/equip.png");
          images[14] = Image.createImage("/player_action_move_19_29.png");
          images[15] = Image.createImage("/player_action_etc_27_31.png");
          images[16] = Image.createImage("/player_atk_eff_20_25.png");
          images[17] = Image.createImage("/effect_sk_shout_42_27.png");
          images[18] = Image.createImage("/cart_24_24.png");
          System.gc();
          // Monster sheets in monster type order; spawnMonsters reads slot 19 + type.
          images[19] = Image.createImage("/mon_redmushroom_9_11.png");
          images[20] = Image.createImage("/mon_grass_11_11.png");
          images[21] = Image.createImage("/mon_thief_bug_young_23_21.png");
          images[22] = Image.createImage("/mon_mastering_19_19.png");
          images[23] = Image.createImage("/mon_thief_bug_egg_9_9.png");
          images[24] = Image.createImage("/mon_rodafrog_30_27.png");
          images[25] = Image.createImage("/mon_wormtail_43_37.png");
          images[26] = Image.createImage("/mon_bigfoot_43_29.png");
          images[27] = Image.createImage("/mon_sohee_44_33.png");
          images[28] = Image.createImage("/mon_greatest_general_42_32.png");
          images[29] = Image.createImage("/mon_dragontail_38_24.png");
          System.gc();
          images[30] = Image.createImage("/effect_critical.png");
          images[31] = Image.createImage("/effect_hit_9_9.png");
          images[32] = Image.createImage("/effect_levelup_50_31.png");
          images[33] = Image.createImage("/effect_levelup_char.png");
          images[34] = Image.createImage("/effect_miss.png");
          images[35] = Image.createImage("/effect_recover_13_12.png");
          images[36] = Image.createImage("/effect_sk_cart_21_22.png");
          System.gc();
          InputStream raw = Runtime.getRuntime().getClass().getResourceAsStream("/alberta.map");
          // the map file stores 16-bit cells; only the low byte of each is kept
          mapData = new byte[4608];
          // 4608 cells: the ground layer, then the object layer, 2304 cells each.
          for (int i = 0; i < 4608; i++) {
            mapData[i] = (byte) raw.read();
            raw.read();
          }
          raw.close();
          System.gc();
        } catch (Exception e) {
          e.printStackTrace();
        }
      }
    
    /**
     * Reveals the current logo through a clip that grows 10 pixels per side each frame from the
     * centre. With centerX 64, slideX runs 0, 10, ..., 60, 70 and is then clamped to 64.
     */
    public final void drawSplash(Graphics graphics) {
        graphics.setClip(centerX - slideX, 0, slideX << 1, getHeight());
        if (slideX < centerX) {
            slideX += 10;
        } else {
            slideX = centerX;
        }
        // The first logo sits on white, the second on black.
        switch (subScene) {
        case 0:
            graphics.setColor(255, 255, 255);
            graphics.fillRect(0, 0, getWidth(), getHeight());
            graphics.drawImage(images[0],
                               centerX - images[0].getWidth() / 2,
                               centerY -
                               images[0].getHeight() / 2, 0);
            break;
        case 1:
            graphics.setColor(0, 0, 0);
            graphics.fillRect(0, 0, getWidth(), getHeight());
            graphics.drawImage(images[1],
                               centerX -
                               images[1].getWidth() / 2,
                               centerY -
                               images[1].getHeight() / 2, 0);
        }
    }

    /**
     * Any key moves to the second logo, then to the title screen; slideX restarts so each logo is
     * revealed again.
     */
    public final void handleSplashKey(int keyCode) {
        switch (subScene) {
        case 0:
        	subScene = 1;
        	slideX = 0;
        	break;
        case 1:
        	subScene = 0;
            scene = 1;
         slideX = 0;
         break;
        }
    }

    public final void drawTitleScreen(Graphics graphics) {
        graphics.setColor(0, 0, 0);
        graphics.fillRect(0, 0, getWidth(), getHeight());
        graphics.drawImage(images[2],
                           centerX -
                           images[2].getWidth() / 2, centerY - images[2].getHeight() / 2, 0);
        graphics.drawImage(images[3],
                           centerX -
                           images[3].getWidth() / 2,
                           centerY -
                           images[3].getHeight() / 2 - 30, 0);
        switch (subScene) {
        case 0:
            nowMillis = System.currentTimeMillis();
            // Toggles the prompt every 500 ms of wall time, whatever the frame rate.
            if (nowMillis - blinkTime > 500L) {
                blinkVisible = !blinkVisible;
                blinkTime = nowMillis;
            }
            // Text is centred by assuming 6 pixels per glyph, the step drawChars advances.
            if (blinkVisible) drawText(pressKeyText, centerX - pressKeyText.length() * 6 / 2, centerY + 30, graphics);
            break;
        case 1:
        	drawMenu(graphics);
        }
    }

    /**
     * The first key only opens the main menu; menu choices are read from the next press on.
     */
    public final void handleTitleKey(int keyCode) {
        switch (subScene) {
        case 0:
        	subScene = 1;
        	currentMenu = menuTexts[0];
            break;
        case 1:
            handleMenuKey(keyCode);
        }
    }

    /**
     * Writes into the static menuTexts table, so row 1 keeps these labels for every reader until
     * the next call.
     */
    public final void updateOptionLabels() {
        if (soundOn) menuTexts[1][0] = "1.SOUND-ON";
        else {
            menuTexts[1][0] = "1.SOUND-OFF";
        }
        if (speedFast) menuTexts[1][1] = "2.SPEED-FAST";
        else {
            menuTexts[1][1] = "2.SPEED-SLOW";
        }
        System.gc();
    }

    /**
     * Box height is 15 pixels per line plus 10, centred vertically: the six-line main menu gets a
     * 100-high box from centerY - 50 with lines from centerY - 45.
     */
    public final void drawMenu(Graphics graphics) {
        if (menuMode == 1) {
            drawConfirmDialog(graphics);
            return;
        }
        if (menuMode == 3) {
            drawInfoPanel(graphics);
            return;
        }
        // The about text (mode 5) fills the whole screen instead of a box.
        if (menuMode != 5) {
            graphics.setColor(255, 255, 255);
            graphics.fillRect(centerX - 50,
                              centerY -
                              (currentMenu.length * 15 >> 1) - 5, 100, currentMenu.length * 15 + 10);
            graphics.setColor(0, 0, 255);
            graphics.fillRect(centerX - 50 + 2,
                              centerY -
                              (currentMenu.length * 15 >> 1) - 5 + 2, 96, currentMenu.length * 15 + 10 - 4);
        } else {
            graphics.setColor(0, 0, 255);
            graphics.fillRect(0, 0, getWidth(), getHeight());
        }
        int textTop = centerY -
                  (currentMenu.length * 15 >> 1) - 5 + 5;
        for (int i = 0; i < currentMenu.length; ++i) {
            drawText(currentMenu[i],
                     centerX - currentMenu[i].length() * 6 / 2, textTop +
                     i * 15, graphics);
        }
    }

    /**
     * Fixed four-line prompt in a 70-high box, used both at the title and in the town options
     * panel.
     */
    public final void drawConfirmDialog(Graphics graphics) {
        graphics.setColor(0, 0, 0);
        graphics.fillRect(0, 0, getWidth(), getHeight());
        graphics.setColor(255, 255, 255);
        graphics.fillRect(centerX - 50,
                          centerY -
                          (confirmMessage.length * 15 >> 1) - 5, 100, confirmMessage.length * 15 + 10);
        graphics.setColor(0, 0, 255);
        graphics.fillRect(centerX - 50 + 2,
                          centerY -
                          (confirmMessage.length * 15 >> 1) - 5 + 2, 96, confirmMessage.length * 15 + 10 - 4);
        for (int i = 0; i < confirmMessage.length; ++i) {
            drawText(confirmMessage[i],
                     centerX - confirmMessage[i].length() * 6 / 2,
                     centerY -
                     (confirmMessage.length * 15 >> 1) +
                     i * 15, graphics);
        }
    }

    /**
     * Help pages use a fixed 120 by 113 box so pages of different lengths share one frame, with
     * the page-turn hint on its bottom line.
     */
    public final void drawInfoPanel(Graphics graphics) {
        graphics.setColor(255, 255, 255);
        graphics.fillRect(centerX - 60, centerY - 54 - 1, 120, 113);
        graphics.setColor(0, 0, 255);
        graphics.fillRect(centerX - 60 + 2, centerY - 54, 116, 111);

        drawText(menuTexts[23][0],
                 centerX - menuTexts[23][0].length() * 6 / 2, centerY + 54 - 7, graphics);

        int textTop = centerY -
                  (currentMenu.length * 15 >> 1) - 5 + 5;
        for (int i = 0; i < currentMenu.length; ++i) {
            drawText(currentMenu[i],
                     centerX - currentMenu[i].length() * 6 / 2, textTop +
                     i * 15, graphics);
        }
    }

    public final void handleMenuKey(int keyCode) {
        if (menuMode == 0) {
            switch (keyCode) {
            case '1':
              currentMenu = menuTexts[0];
              menuMode = 1;
              menuCursor = 0;
              return;
            // Load: scene moves from 1 to 2 before loadGame and enterTown. When reading fails and
            // level is still 0, loadGame falls back to resetGame, so this also starts a fresh
            // game.
            case '2':
                menuMode = 0;
                menuCursor = 0;
                scene++;
                loadGame();
                enterTown();
                return;
            case '3':
              menuMode = 3;
              currentMenu = menuTexts[4];
              return;
            case '4':
            	currentMenu = menuTexts[1];
              menuMode = 4;
              return;
            case '5':
            	currentMenu = menuTexts[2];
              menuMode = 5;
              return;
            case '6':
              SoundManager.getInstance().stopAll();
              RagMerchant.instance.notifyDestroyed();
              return;
            }
            return;
        }if (menuMode == 1) {
          switch (keyCode) {
            // Confirmed: build a fresh character and enter town, then fall through to case '2' so
            // the title menu state is back at the main list for a later return to the title.
            case '1':
              scene++;
              resetGame();
              enterTown();
            case '2':
            	currentMenu = menuTexts[0];
                menuMode = 0;
                menuCursor = 0;
            }

            return;
          }if (menuMode == 2) {
            menuMode = 0;
            currentMenu = menuTexts[0];
            return;
          }if (menuMode == 3) {
            // Paging clamps at the first and last page, menuCursor 0 to 18; 0 leaves the help.
            if (keyCode == KEY_STAR) {
              if (menuCursor > 0) {
                menuCursor--;
                currentMenu = menuTexts[4 + menuCursor];
                return;
              }
            } else if (keyCode == KEY_POUND) {
              if (menuCursor < 18) {
                menuCursor++;
                currentMenu = menuTexts[4 + menuCursor];
                return;
              }
            } else if (keyCode == KEY_NUM0) {
              menuMode = 0;
              currentMenu = menuTexts[0];
              menuCursor = 0;
              return;
            }
          } else if (menuMode == 4) {
            switch (keyCode) {
            // Sound toggling stops any playing sound before flipping the flag and relabelling the
            // menu.
            case '1':
                SoundManager.getInstance().stopAll();
                soundOn = (!soundOn);
                updateOptionLabels();
                System.gc();

              break;
              
            case '2':  speedFast = (!speedFast);
              updateOptionLabels();
              System.gc();
              break;
              
            // 3 returns to the main list.
            case '3':
            	menuMode = 0;
                currentMenu = menuTexts[0];
            }

            return;
          }if (menuMode == 5) {
            currentMenu = menuTexts[0];
            menuMode = 0;
            return;
          }if (menuMode == 6) {
            SoundManager.getInstance().stopAll();
            RagMerchant.instance.notifyDestroyed();
          }
    }

    /**
     * Every arrival in town starts at the dialogue screen with the field preselected; advanceQuest
     * fills the dialogue for the current quest state.
     */
    final void enterTown() {
        cursorIndex = 0;
        panelState = 0;
        subScene = 0;
        scene = 2;
        advanceQuest();
    }

    /**
     * The map picture stays as the background behind both the dialogue and the location panel.
     */
    final void drawTown(Graphics graphics) {
        graphics.setColor(0, 0, 0);
        graphics.fillRect(0, 0, getWidth(), getHeight());
        graphics.drawImage(images[2],
                           centerX -
                           images[2].getWidth() / 2, centerY - images[2].getHeight() / 2, 0);
        switch (subScene) {
        case 0:
            drawDialog(graphics);
            break;
        case 1:
            drawTownPanel(graphics);
        }
    }

    final void handleTownKey(int keyCode) {
        switch (subScene) {
        case 0:
            handleDialogKey(keyCode);
            break;
        case 1:
            handleTownMenuKey(keyCode);
        }
    }

    final void startCredits() {
        scene = 4;
        creditsY = 128;
        creditsPhase = 0;
        fadeAlpha = 0;
    }

    /**
     * Scrolls the ending text up 2 pixels per frame, then fades in a closing line and returns to
     * the title scene. With centerY 64, the 17 lines of 10 pixels clear the top after 150 frames,
     * when creditsY drops below -170.
     */
    final void drawCredits(Graphics graphics) {
        graphics.setColor(0, 0, 0);
        graphics.fillRect(0, 0, getWidth(), getHeight());
        if (creditsPhase == 0) {
            creditsY -= 2;
            for (int i = 0; i < dialogues[5].length; ++i) {
                drawText(dialogues[5][i],
                         centerX - 64, 
                         centerY -
                         64 +
                         creditsY +
                         i * 10, graphics);
            }
            if (centerY - 64 + creditsY + dialogues[5].length * 10 < 0) {
                creditsPhase = 1;
            }
        } else {
            // The grey level is capped at white for display, while fadeAlpha keeps rising to end
            // the fade: after 41 frames it passes 400.
            if (fadeAlpha > 255) graphics.setColor(255, 255, 255);
            else {
                graphics.setColor(fadeAlpha, fadeAlpha, fadeAlpha);
            }
            graphics.drawString("Thank you", centerX, centerY, Graphics.TOP | Graphics.HCENTER);

            fadeAlpha += 10;

            if (fadeAlpha > 400)
                scene = 1;
        }
    }

    /**
     * Returns the town panel to the location chooser with the field selected.
     */
    final void resetTownCursor() {
        cursorIndex = 0;
        panelState = 0;
    }

    /**
     * Places the cursor from cursorOffsets, bobbing 0 to 2 pixels with frameCounter % 3, and shows
     * the selected location name in a bar on the bottom edge.
     */
    final void drawTownMenu(Graphics graphics) {
        drawRegion(images[9],
        		centerX - 60 +
                   cursorOffsets[(cursorIndex * 2)],
                   centerY - 64 + cursorOffsets[(cursorIndex * 2 + 1)] + frameCounter % 3, 0, 0, images[9].getWidth(), images[9].getHeight(), graphics);
              graphics.setColor(255, 255, 255);
              graphics.fillRect(centerX - 55, getHeight() - 18, 110, 18);
              graphics.setColor(0, 0, 255);
              graphics.fillRect(centerX - 54, getHeight() - 17, 108, 16);
              drawText(mapNames[cursorIndex], centerX - 50, getHeight() - 14, graphics);
    }

    /**
     * Trade shop and store share drawItemDetail; cursorIndex tells it which list to show.
     */
    final void drawTownPanel(Graphics graphics) {
        switch (panelState) {
        case 0:
          drawTownMenu(graphics);
          break;
        case 1:
        case 2:
          drawItemDetail(graphics);
          drawFooter(graphics);
          break;
        case 3:
          drawKafraMenu(graphics);
          drawFooter(graphics);
        }
    }

    /**
     * Box sized to the footer text at 6 pixels a glyph plus 5 on each side: "0-CANCEL" gives 58 by
     * 12 along the bottom of the play square.
     */
    final void drawFooter(Graphics graphics) {
        graphics.setColor(255, 255, 255);
        graphics.fillRect(centerX - footerText.length() * 6 / 2 - 5, centerY + 64 - 12, footerText.length() * 6 + 10, 12);
        graphics.setColor(0, 0, 255);
        graphics.fillRect(centerX - footerText.length() * 6 / 2 - 4, centerY + 64 - 11, footerText.length() * 6 + 8, 10);
        drawText(footerText, centerX - footerText.length() * 6 / 2, centerY + 64 - 10, graphics);
    }

    /**
     * Number keys map to MIDP game-action codes: '2' UP (1), '4' LEFT (2), '6' RIGHT (5), '8' DOWN
     * (6), '5' FIRE (8). '0' stays KEY_NUM0 so it cannot clash with those codes. Any other key falls
     * back to getGameAction.
     */
    final int keyToAction(int keyCode)
    {
      int action = -1;
      switch (keyCode)
      {
      case KEY_NUM0:
        action = KEY_NUM0;
        break;
      case KEY_NUM2:
        action = UP;
        break;
      case KEY_NUM4:
        action = LEFT;
        break;
      case KEY_NUM5:
        action = FIRE;
        break;
      case KEY_NUM6:
        action = RIGHT;
        break;
      case KEY_NUM8:
        action = DOWN;
      }

      if (action == -1) {
        action = getGameAction(keyCode);
      }

      return action;
    }

    /**
     * In the chooser, LEFT and RIGHT wrap through 0 to 3 and FIRE opens the chosen panel.
     */
    final void handleTownMenuKey(int keyCode)
    {
      int action = keyToAction(keyCode);
      switch (panelState) {
      case 0:
        switch (action) {
        case LEFT:
          cursorIndex -= 1;
          if (cursorIndex < 0) cursorIndex = 3; 
          break;
          
        case RIGHT:
            cursorIndex += 1;

            if (cursorIndex > 3) {
              cursorIndex = 0;
            }
            break;
          case FIRE:
            // The field starts a battle and panelState is then set to 0, which leaves the chooser
            // in place for the next visit to town.
            if (cursorIndex == 0) startBattle();

            this.panelState = cursorIndex;
          }
          break;
        case 1:
        case 2:
          handleItemKey(keyCode);
          break;
        case 3:
          handleKafraKey(keyCode);
        }
    }

    /**
     * Rows are 10 pixels apart from centerY - 25, each centred; the pointer icon sits 7 pixels
     * left of the selected row's text.
     */
    final void drawKafraMenu(Graphics graphics)
    {
      if (optionCursor == 5) {
        drawConfirmDialog(graphics);
      }
      else {
        // Labels are refreshed on every paint so the shown state follows toggles made from either
        // this panel or the battle system tab.
        if (!soundOn) {
          optionLabels[2] = "SOUND OFF";
          System.gc();
        }
        else {
          optionLabels[2] = "SOUND ON";
        }
        if (!speedFast) optionLabels[3] = "SPEED SLOW";
        else {
          optionLabels[3] = "SPEED FAST";
        }
        System.gc();
        graphics.setColor(255, 255, 255);
        graphics.fillRect(centerX - 50, centerY - 30, 100, 60);
        graphics.setColor(0, 0, 255);
        graphics.fillRect(centerX - 50 + 1, centerY - 30 + 1, 100 - 2, 60 - 2);
        for (int i = 0; i < optionLabels.length; i++) {
          drawText(optionLabels[i],
            centerX -
            (optionLabels[i].length() * 6 >> 1), centerY -
            30 +
            5 + i * 10, graphics);
        }
        drawIcon(0, centerX - 
          (optionLabels[optionCursor].length() * 6 >> 1) - 7, centerY - 30 + 5 + optionCursor * 10, graphics);
      }
    }

    final void handleKafraKey(int keyCode)
    {
      // While the load question is up, 1 reloads the stored game and returns to the town dialogue,
      // and 2 drops back to the chooser.
      if (optionCursor == 5) {
        switch (keyCode) {
        case KEY_NUM1:
          optionCursor = 0;
          loadGame();
          enterTown();

          resetTownCursor(); break;
        case KEY_NUM2:
          panelState = 0;
          optionCursor = 0;

          resetTownCursor();
        }

      }

      int action = keyToAction(keyCode);
      switch (action) {
      case UP:
        optionCursor -= 1;
        if (optionCursor < 0)
          optionCursor = 0;
        break;
      case DOWN:
        optionCursor += 1;
        if (optionCursor > optionLabels.length - 1)
          optionCursor = (optionLabels.length - 1);
        break;
      case FIRE:
        switch (optionCursor) {
        case 0:
          // After saving, the confirmation goes through the town dialogue (subScene 0), so the
          // next key is handled by handleDialogKey.
          saveGame();

          setDialogText(savedMessage, -1, 5, centerX - 55, centerY - 10, 110, 20);
          wrapDialogText();
          subScene = 0;
          break;
        case 1:
          // Loading asks first: optionCursor 5 switches drawing to drawConfirmDialog.
          optionCursor = 5;
          break;
        case 2:
          SoundManager.getInstance().stopAll();
          soundOn = (!soundOn);
          // Option changes from this panel are stored at once.
          saveOptions();
          break;
        case 3:
          speedFast = (!speedFast);
          saveOptions();
          break;
        case 4:
          SoundManager.getInstance().stopAll();
          RagMerchant.instance.notifyDestroyed();
        }
      }

      // 0 leaves the panel and resets its cursor.
      if (keyCode == KEY_NUM0) {
        panelState = 0;
        optionCursor = 0;
        resetTownCursor();
      }
    }

    /**
     * Draws up to five rows from listScroll, each with a price right-aligned 97 pixels in: the
     * store shows the full price, the trade shop half, so Red Potion reads 40 in one and 20 in the
     * other. The marker icon follows the highlighted name.
     */
    final void drawItemList(int x, int y, Graphics graphics)
    {
      int itemIndex = cursorIndex != 2 ? listScroll + listRow : storeItems[(listScroll + listRow)];
      if (cursorIndex == 2) {
        for (int i = listScroll; i < (storeItems.length - listScroll >= 5 ? listScroll + 5 : storeItems.length - listScroll); i++) {
          drawText(itemNames[storeItems[i]], x, y + (i - listScroll) * 10, graphics);

          drawNumber(itemData[(storeItems[i] * 4)], x + 97, y + (i - listScroll) * 10, graphics, 1);
        }
      }
      else {
        for (int i = listScroll; i < (itemNames.length - listScroll >= 5 ? listScroll + 5 : storeItems.length - listScroll); i++) {
          drawText(itemNames[i], x, y + (i - listScroll) * 10, graphics);

          drawNumber(itemData[(i * 4)] >> 1, x + 97, y + (i - listScroll) * 10, graphics, 1);
        }
      }

      drawIcon(1, x + itemNames[itemIndex].length() * 6 + 2, y + listRow * 10 + 2, graphics);
    }

    /**
     * Three bands: zeny and weight at the top, the item list in the middle, and the highlighted
     * item's quantity and effect at the bottom.
     */
    final void drawItemDetail(Graphics graphics)
    {
      graphics.setColor(255, 255, 255);
      graphics.fillRect(centerX - 51, centerY - 51, 102, 103);
      graphics.setColor(0, 0, 255);
      graphics.fillRect(centerX - 50, centerY - 50, 100, 101);
      graphics.setColor(255, 255, 255);
      graphics.drawLine(centerX - 50, centerY - 25, centerX - 50 + 100, centerY - 25);
      graphics.drawLine(centerX - 50, centerY + 27, centerX - 50 + 100, centerY + 27);
      for (int i = 0; i < 2; i++) {
        drawChars(statLabels[i], centerX - 48, centerY - 50 + 3 + i * 10, statLabels[i].length, graphics);
      }

      drawNumber(zeny, centerX + 42, centerY - 50 + 3, graphics, 1);

      drawRegion(images[5], centerX + 42, centerY - 50 + 3, 150, 0, 6, 9, graphics);

      // Weight is right-aligned to end 60 pixels in and the limit starts at 66, so at a new game
      // it reads 90 / 435.
      drawNumber(weight, centerX - 48 + 60, centerY - 50 + 13, graphics, 1);

      drawNumber(weightLimit(), centerX - 48 + 66, centerY - 50 + 13, graphics, 0);

      drawChars(statLabels[2], centerX - 48, centerY + 29, statLabels[2].length, graphics);

      drawChars(statLabels[3], centerX - 48, centerY + 39, statLabels[3].length, graphics);

      // The trade shop indexes every item directly; the store maps the row through storeItems.
      int itemIndex = cursorIndex == 1 ? listScroll + listRow : storeItems[(listScroll + listRow)];
      drawNumber(itemCounts[itemIndex], centerX + 50 - 8, centerY + 29, graphics, 1);

      // The item kind at itemData offset 2 picks the effect label: potions show HP + for Red
      // Potion and SP + otherwise, quest items No Effect, weapons ATK + and armour DEF +, each
      // followed by the value, so Red Potion reads HP + 45.
      switch (itemData[(itemIndex * 4 + 2)]) {
      case 0:
        if (itemIndex == 0) drawChars(statLabels[4], centerX - 11, centerY + 39, statLabels[4].length, graphics);
        else
          drawChars(statLabels[8], centerX - 11, centerY + 39, statLabels[8].length, graphics);

        drawNumber(itemData[(itemIndex * 4 + 3)], centerX + 42, centerY + 39, graphics, 1);
        break;
      case 1:
        drawChars(statLabels[7], centerX - 11, centerY + 39, statLabels[7].length, graphics);
        break;
      case 2:
        drawChars(statLabels[5], centerX - 11, centerY + 39, statLabels[5].length, graphics);

        drawNumber(itemData[(itemIndex * 4 + 3)], centerX + 42, centerY + 39, graphics, 1);
        break;
      case 3:
        drawChars(statLabels[6], centerX - 11, centerY + 39, statLabels[6].length, graphics);

        drawNumber(itemData[(itemIndex * 4 + 3)], centerX + 42, centerY + 39, graphics, 1);
      }

      drawItemList(centerX - 48, centerY - 23, graphics);
    }

    /**
     * Shared by the trade shop (cursorIndex 1: every item, selling) and the store (cursorIndex 2:
     * only storeItems items, buying). Five rows are visible; listRow is the row on screen and
     * listScroll the first entry shown.
     */
    final void handleItemKey(int keyCode)
    {
      int action = keyToAction(keyCode);
      // The item the highlight stands on, worked out as in drawItemDetail.
      int itemIndex = cursorIndex != 2 ? listScroll + listRow : storeItems[(listScroll + listRow)];
      int lastIndex = cursorIndex != 2 ? itemNames.length - 1 : storeItems.length - 1;
      switch (action) {
      case UP:
        if (listRow == 0) {
          if (listScroll != 0) listScroll -= 1; 
        }
        else {
          listRow -= 1;
        }
        return;
      case DOWN:
        // DOWN stops at the last entry; at row 4 the list scrolls instead of the highlight moving.
        if (listScroll + listRow != lastIndex) {
          if (listRow == 4) listScroll += 1; else
            listRow += 1;
        }
        return;
      case FIRE:
        if (cursorIndex == 2) {
          // Buying needs the full price and room under weightLimit. At a new game (500 zeny, 90 of
          // 435 carried) a Red Potion fits, while a Club weighing 30 is refused for its 1000
          // price.
          if ((zeny >= itemData[(itemIndex * 4)]) && (weight + itemData[(itemIndex * 4 + 1)] <= weightLimit()))
          {
            // Counts are bytes, so a count of 127 plus one wraps to -128.
            itemCounts[itemIndex] = ((byte)(itemCounts[itemIndex] + 1));
            zeny -= itemData[(itemIndex * 4)];
            recalcWeight();
          }
        }
        else if (itemCounts[itemIndex] > 0) {
          itemCounts[itemIndex] = ((byte)(itemCounts[itemIndex] - 1));

          // Selling pays half price, plus an Overcharge bonus of that half times the skill's value
          // in percent once skill 3 is learned: Mail sells for 25000, and Overcharge level 1
          // (value 7) adds 1750.
          int bonus = 0;
          if (skillLevels[3] != -1) {
            bonus = itemData[(itemIndex * 4)] / 2 * getSkillValue(3, false) / 100;
          }
          zeny += itemData[(itemIndex * 4)] / 2 + bonus;

          recalcWeight();
        }
      }

      // 0 leaves the shop with the list back at its top.
      if (keyCode == KEY_NUM0) {
        listRow = 0;
        listScroll = 0;

        resetTownCursor();
      }

      // Runs after FIRE and 0 presses; UP and DOWN return before it.
      clearInvalidEquips();
    }

    final void clearInvalidEquips() {
      for (int i = 0; i < 2; i++) {
        if (equippedItems[i] != 0) {
          if (itemCounts[equippedItems[i]] <= 0) {
            equippedItems[i] = 0;
          }
        }
      }
    }

    /**
     * Opens a wrapped message as battle subScene 2. The return point is stored only when not
     * already in a message, so a message opened over another still returns to the screen beneath
     * both.
     */
    final void showMessage(String text, int x, int y, int width, int height, int delay)
    {
      setDialogText(text, -1, delay, x, y, width, height);
      wrapDialogText();

      if (subScene != 2) {
        returnSubScene = subScene;
      }
      subScene = 2;
    }

    /**
     * Resets paging and allocates the page grid: rows (height - 4) / 10, columns (width - 10) / 6.
     * A 110 by 40 box gives 3 rows of 16 characters, 110 by 20 one row of 16, and 100 by 30 two
     * rows of 15. delay sets the opening animation length in frames.
     */
    final void setDialogText(String text, int portrait, int delay, int x, int y, int width, int height)
    {
      textChars = new char[text.length()];
      text.getChars(0, text.length(), textChars, 0);
      charIndex = 0;
      textX = x;
      textY = y;
      textWidth = width;
      textHeight = height;
      portraitIndex = portrait;
      textDelay = delay;
      wrappedLines = new char[(height - 4) / 10][(width - 5 * 2) / 6];
    }

    /**
     * True while wrapDialogText still has characters to page out.
     */
    final boolean hasMoreText()
    {
      if (charIndex < textChars.length) {
        return true;
      }
      return false;
    }

    /**
     * Animates the box open: its half-height is (height / 2) >> textDelay, so a 40-high box with
     * delay 5 draws half-heights 0, 1, 2, 5, 10 and then 20 over six frames. Portraits slide
     * inward by 37 >> textDelay, and messageTime is stamped on the frame the text first shows.
     */
    final void drawDialogBox(Graphics graphics)
    {
      int centerLine = textY + (textHeight >> 1);
      int boxHalf = textHeight >> 1 >> textDelay;
      int top = centerLine - boxHalf;
      int boxH = boxHalf << 1;
      graphics.setColor(255, 255, 255);
      graphics.fillRect(textX - 1, top - 1, textWidth + 2, boxH + 2);
      graphics.setColor(0, 0, 255);
      graphics.fillRect(textX, top, textWidth, boxH);

      // Portrait 4 sits at the left, any other non-negative portrait at the right, both 33 pixels
      // above the box.
      if (portraitIndex == 4) {
        drawRegion(images[8],
          centerX -
          92 + (37 >> textDelay), textY - 33, portraitIndex * 32, 0, 32, 32, graphics);
      }
      else if (portraitIndex != -1) {
        drawRegion(images[8],
          centerX +
          60 -
          (37 >> textDelay), textY -
          33, portraitIndex * 32, 0, 32, 32, graphics);
      }

      if (textDelay == 0) {
        // Rows are drawn at full column width; drawChars stops at the newline marker that
        // wrapDialogText leaves.
        for (int row = 0; row < wrappedLines.length; row++) {
          drawChars(wrappedLines[row],
            textX + 5, textY +
            2 + row * 10, wrappedLines[row].length, graphics);
        }
      }

      if (textDelay != 0) {
        textDelay -= 1;
        if (textDelay == 0) messageTime = System.currentTimeMillis();
      }
    }

    /**
     * Fills one page from charIndex. A full row runs straight on into the next row; a row that
     * meets ';' or the end of the text gets a newline marker, and rows after the end get one at
     * column 0. "Alberta Town" in a 1 by 16 grid fills 12 cells then the marker, leaving charIndex
     * at the end so hasMoreText is false.
     */
    final void wrapDialogText()
    {
      for (int row = 0; row < wrappedLines.length; row++) {
        int col;
        for (col = 0; col < wrappedLines[0].length; col++) {
          if (charIndex >= textChars.length) {
            wrappedLines[row][col] = '\n';
            break;
          }

          char ch = textChars[charIndex];

          // ';' forces a line break
          if (ch == ';') {
            wrappedLines[row][col] = '\n';
            charIndex += 1;
            break;
          }
          wrappedLines[row][col] = ch;
          charIndex += 1;
        }
      }
    }

    /**
     * Sets the dialogue shown on entering town from questStage and questStep.
     */
    final void advanceQuest()
    {
      // A finished stage (step 3 or more) moves on only at level 8, 17, 24 or 31 for stages 0 to
      // 3; stage 4 has no next stage.
      if (questStep > 2) {
        switch (questStage) {
        case 0:
          if (level >= 8) {
            questStage += 1;
            questStep = 0;
          }
          break;
        case 1:
          if (level >= 17) {
            questStage += 1;
            questStep = 0;
          }
          break;
        case 2:
          if (level >= 24) {
            questStage += 1;
            questStep = 0;
          }
          break;
        case 3:
          if (level >= 31) {
            questStage += 1;
            questStep = 0;
          }
        }if (questStep != 0) {
          setDialogText("Alberta Town", -1, 5, centerX - 55, centerY - 10, 110, 20);
          wrapDialogText();
          currentDialogue = null;
          subScene = 0;
          return;
        }
      }

      byte portrait;
      if (questStep == 0) {
        currentDialogue = dialogues[questStage];

        // The first speaker is portrait 4 when questPortraits[5 + stage] is 1, otherwise the
        // stage's own portrait. nextDialogLine then alternates the speakers.
        portrait = questPortraits[(5 + questStage)] != 1 ? questPortraits[questStage] : 4;

        setDialogText(currentDialogue[0], portrait, 5, centerX - 55, centerY + 50 - 40, 110, 40);

        wrapDialogText();
        lineIndex = 0;
        subScene = 0;
        return;
      }if (questStep == 1)
      {
        // Collecting: when the stage's items are held they are taken away and the stage's skill
        // becomes learned at level 0. Stage 4 needs 30 type 10 kills and takes nothing.
        boolean completed = false;
        switch (questStage) {
        case 0:
          if (itemCounts[2] >= 30) {
            itemCounts[2] = ((byte)(itemCounts[2] - 30));
            skillLevels[0] = 0;
            completed = true;
          }

          break;
        case 1:
          if ((itemCounts[3] >= 30) && (itemCounts[4] >= 20)) {
            itemCounts[3] = ((byte)(itemCounts[3] - 30));

            itemCounts[4] = ((byte)(itemCounts[4] - 20));
            skillLevels[1] = 0;
            completed = true;
          }

          break;
        case 2:
          if ((itemCounts[3] >= 10) && (itemCounts[4] >= 20) && (itemCounts[5] >= 30)) {
            itemCounts[3] = ((byte)(itemCounts[3] - 10));

            itemCounts[4] = ((byte)(itemCounts[4] - 20));

            itemCounts[5] = ((byte)(itemCounts[5] - 30));
            skillLevels[2] = 0;

            completed = true;
          }
          break;
        case 3:
          if (itemCounts[6] >= 30) {
            itemCounts[6] = ((byte)(itemCounts[6] - 30));
            skillLevels[3] = 0;

            completed = true;
          }

          break;
        case 4:
          if (killCount >= 30) {
            completed = true;
          }

        }if (completed) {
          // Weight drops with the removed items.
          recalcWeight();
          currentDialogue = dialogueAfterQuest[questStage];
          setDialogText(currentDialogue[0], questPortraits[questStage], 5, centerX - 55, centerY + 50 - 40, 110, 40);

          wrapDialogText();

          lineIndex = 0;
          questStep = 2;
          subScene = 0;
          return;
        }
        // Not ready: show the stage's reminder line. questStep stays 1, so nextDialogLine goes
        // straight to the chooser.
        setDialogText(dialogueFallbacks[questStage], questPortraits[questStage], 5, centerX - 55, centerY + 50 - 40, 110, 40);

        wrapDialogText();
        lineIndex = 0;
        subScene = 0;
        questStep = 1;
      }
    }

    /**
     * Moves to the next line of the current dialogue. Speakers alternate by portrait: after
     * portrait 4 comes the stage's own portrait, and after any other, portrait 4.
     */
    final void nextDialogLine() {
      if (questStep == 1) {
        subScene = 1;
        return;
      }
      lineIndex += 1;

      if (currentDialogue == null) {
        subScene = 1;

        resetTownCursor();
        return;
      }if (lineIndex < currentDialogue.length) {
        byte portrait;
        if (portraitIndex == 4)
          portrait = questPortraits[questStage];
        else {
          portrait = 4;
        }
        // The last reward line, the skill announcement, uses a 16-high box without a portrait,
        // paged one 16-character row at a time.
        if ((questStep == 2) && (lineIndex == currentDialogue.length - 1))
        {
          setDialogText(currentDialogue[lineIndex], -1, 5, centerX - 55, centerY - 8, 110, 16);
        }
        else {
          setDialogText(currentDialogue[lineIndex], portrait, 5, centerX - 55, centerY + 50 - 40, 110, 40);
        }

        wrapDialogText();
      } else {
        // The end of a dialogue moves the step on: intro 0 to collecting 1, reward 2 to done 3.
        // Finishing the stage 4 reward starts the credits.
        questStep += 1;
        subScene = 1;

        if ((questStep > 2) && (questStage == 4))
          startCredits();
        else
          resetTownCursor();
      }
    }

    final void drawDialog(Graphics graphics)
    {
      drawDialogBox(graphics);
    }

    /**
     * Each key shows the next page of the current line, and only after its last page the next
     * line.
     */
    final void handleDialogKey(int keyCode)
    {
      if (hasMoreText()) {
        wrapDialogText();
        return;
      }
      nextDialogLine();
    }

    final void startBattle()
    {
      scene = 3;
      subScene = 0;
      frameCounter = 0;
      // While collecting, the objective is shown first with the field blacked out behind it.
      if (questStep == 1) {
        showMessage(questTexts[questStage], centerX - 50, centerY - 15, 100, 30, 5);
        messageActive = true;
      }

      // Every battle starts on screen (0, 1), with the player at pixel (1, 80) standing and facing
      // right.
      mapX = 0;
      mapY = 1;

      playerX = 1;
      playerY = 80;
      animFrame = 0;
      playerAction = 0;
      playerDir = 1;

      spawnMonsters();

      SoundManager.getInstance().play(2);
    }

    /**
     * Draw order matters: drawMonsters runs monster AI and monster attacks, drawPlayer moves the
     * player and may change screen through scrollMap, and effects come last so numbers sit on top.
     */
    final void drawBattleScene(Graphics graphics)
    {
      switch (subScene) {
      case 0:
        graphics.setColor(0, 0, 0);
        graphics.fillRect(0, 0, getWidth(), getHeight());

        drawMap(graphics);
        drawMonsters(graphics);
        drawPlayer(graphics);
        drawHud(graphics);
        drawEffects(graphics);
        break;
      case 1:
        drawStatusMenu(graphics);
        break;
      case 2:
        // Only the objective message clears the screen before its box is drawn.
        if (messageActive) {
          graphics.setColor(0, 0, 0);
          graphics.fillRect(0, 0, getWidth(), getHeight());
        }
        drawMessage(graphics);
      }
    }

    /**
     * Same mapping as keyToAction, plus '*' kept as KEY_STAR for the shortcut skill.
     */
    final void handleBattleKey(int keyCode)
    {
      int action = -1;

      switch (keyCode)
      {
      case KEY_STAR:
        action = KEY_STAR;
        break;
      case KEY_NUM0:
        action = KEY_NUM0;
        break;
      case KEY_NUM2:
        action = UP;
        break;
      case KEY_NUM4:
        action = LEFT;
        break;
      case KEY_NUM5:
        action = FIRE;
        break;
      case KEY_NUM6:
        action = RIGHT;
        break;
      case KEY_NUM8:
        action = DOWN;
      }

      if (action == -1) {
        action = getGameAction(keyCode);
      }
      // 0 opens the status menu, and the same action is still passed to handleMoveInput, where no
      // case matches it.
      switch (subScene)
      {
      case 0:
        if (action == KEY_NUM0) subScene = 1;
        handleMoveInput(action);
        break;
      case 1:
        handleStatusKey(action);
        break;
      case 2:
        updateMessage(action);
      }
    }

    final void drawMap(Graphics graphics)
    {
      int startX = centerX - 64;
      int startY = centerY - 64;
      // the map is 48 tiles wide; each screen shows an 8x8 tile section
      int base = mapY * 48 * 8 + mapX * 8;
      boolean outside = false;
      byte tile;
      // 12 by 12 tiles from -2 to 9 reach two tiles past each side of the 128-pixel view. On
      // screen (1, 2) the base is 2 * 384 + 8 = 776.
      for (int x = -2; x < 10; x++) {
        for (int y = -2; y < 10; y++)
        {
          // Cells beyond the map edge draw ground tile 5 and no object.
          if ((((mapX == 0) && (x < 0)) || ((mapY == 0) && (y < 0))) || (((mapX == 5) && (x > 7)) || ((mapY == 5) && (y > 7)))) outside = true;

          if (outside) tile = 5; else {
            tile = mapData[(base + x + y * 48)];
          }

          // Cell 0 draws nothing; cell n draws 16-pixel column n - 1 of the strip.
          if (tile != 0) {
            drawRegion(images[11],
              startX + x * 16, startY +
              y * 16, (tile - 1) * 16, 0, 16, 16, graphics);
          }
          outside = false;
        }
      }

      // the object layer follows the ground layer
      int objBase = base + 2304;
      for (int x = -2; x < 10; x++) {
        for (int y = -2; y < 10; y++) {
          if ((((mapX == 0) && (x < 0)) || ((mapY == 0) && (y < 0))) || (((mapX == 5) && (x > 7)) || ((mapY == 5) && (y > 7))))
          {
            continue;
          }

          byte objTile = mapData[(objBase + x + y * 48)];

          if (objTile != 0)
            drawRegion(images[12],
              startX + x * 16, startY +
              y * 16, (objTile - 1) * 16, 0, 16, 16, graphics);
        }
      }
    }

    final void drawMessage(Graphics graphics)
    {
      drawDialogBox(graphics);
    }

    /**
     * Keys are ignored until the opening animation ends and for 500 ms after the text first
     * appeared. Then each key shows the next page, and the last one closes back to returnSubScene.
     */
    final void updateMessage(int action) {
      if (textDelay != 0) return;
      if ((System.currentTimeMillis() - messageTime < 500L) || (messageTime == 0L)) return;

      if (hasMoreText()) {
        wrapDialogText();
        return;
      }
      messageTime = 0L;
      subScene = returnSubScene;

      messageActive = false;
    }

    final void drawStatusMenu(Graphics graphics) {
      drawStatusPanel(graphics);
      switch (mainMenuIndex) {
      case 0:
        drawStatList(graphics);
        break;
      case 1:
        drawShortcutMenu(graphics);
        break;
      case 2:
        drawEquipMenu(graphics);
        break;
      case 3:
        drawItemMenu(graphics);
        break;
      case 4:
        drawOptionMenu(graphics);
      }
    }

    /**
     * 0 closes the menu and resets to the status tab. LEFT and RIGHT wrap through the five tabs,
     * and every other action goes to the open tab's handler.
     */
    final void handleStatusKey(int action) {
      if (action == KEY_NUM0) {
        subScene = 0;
        mainMenuIndex = 0;
      }

      switch (action) {
      case LEFT:
        mainMenuIndex -= 1;
        if (mainMenuIndex < 0)
          mainMenuIndex = 4;
        break;
      case RIGHT:
        mainMenuIndex += 1;
        if (mainMenuIndex >= 5) {
          mainMenuIndex = 0;
        }

        break;
      default:
        switch (mainMenuIndex) {
        case 0:
          handleStatKey(action);
          break;
        case 1:
          handleShortcutKey(action);
          break;
        case 2:
          handleEquipKey(action);
          break;
        case 3:
          handleItemMenuKey(action);
          break;
        case 4:
          handleOptionKey(action);
        }
      }
    }

    /**
     * Shared header for every tab: HP, SP and CRI in the left column, ATK, DEF and FLE in the
     * right, then the weight row. top is rewound by 30 to draw the right column beside the first
     * three rows.
     */
    final void drawStatusPanel(Graphics graphics)
    {
      int top = centerY - 50;
      int left = centerX - 60;
      graphics.setColor(255, 255, 255);
      graphics.fillRect(centerX - 60 - 1, top - 1, 120 + 2, 100 + 2);
      graphics.setColor(0, 0, 255);
      graphics.fillRect(centerX - 60, top, 120, 100);

      drawChars(menuTitles[mainMenuIndex], left + 60 - (menuTitles[mainMenuIndex].length * 6 >> 1), top, menuTitles[mainMenuIndex].length, graphics);

      graphics.setColor(255, 255, 255);
      graphics.drawLine(left, top + 10, left + 120, top + 10);
      drawIcon(1, left + 1, top + 1, graphics);
      drawIcon(0, left + 114, top + 1, graphics);
      top += 10;
      drawChars(statNames[0], left + 5, top + 2, statNames[0].length, graphics);

      drawNumber(hp, left + 5 + 35, top + 2, graphics, 1);

      drawNumber(maxHp(), left + 5 + 35 + 6, top + 2, graphics, 0);
      top += 10;
      drawChars(statNames[1], left + 5, top + 2, statNames[1].length, graphics);

      drawNumber(sp, left + 5 + 35, top + 2, graphics, 1);

      drawNumber(maxSp(), left + 5 + 35 + 6, top + 2, graphics, 0);
      top += 10;
      drawChars(statNames[5], left + 5, top + 2, statNames[5].length, graphics);

      drawNumber(critRate(), left + 5 + 42 - 2, top + 2, graphics, 1);
      top += 10;

      top -= 30;
      drawChars(statNames[2], left + 70, top + 2, statNames[2].length, graphics);

      drawNumber(averageAttack(), left + 118, top + 2, graphics, 1);
      top += 10;
      drawChars(statNames[3], left + 70, top + 2, statNames[3].length, graphics);

      drawNumber(defense(), left + 118, top + 2, graphics, 1);
      top += 10;
      drawChars(statNames[4], left + 70, top + 2, statNames[4].length, graphics);

      drawNumber(dodgeRate(), left + 70 + 42 - 2, top + 2, graphics, 1);
      top += 10;

      drawChars(statNames[6], left + 5, top + 2, statNames[6].length, graphics);

      drawNumber(weight, left + 5 + 60, top + 2, graphics, 1);

      drawNumber(weightLimit(), left + 5 + 60 + 6, top + 2, graphics, 0);
      top += 10;

      graphics.drawLine(left, top + 2, left + 120, top + 2);

      drawFooter(graphics);
    }

    /**
     * Shows three of the six stats from statScroll in STR, VIT, INT, DEX, AGI, LUK order, with
     * points left at the right and the highlighted stat's effect below. The description order
     * follows the formulas: DEX feeds defense, AGI critRate and LUK dodgeRate.
     */
    final void drawStatList(Graphics graphics)
    {
      int top = centerY - 50;
      int left = centerX - 60;

      byte value = 0;

      for (int row = statScroll; row < statScroll + 3; row++)
      {
        drawChars(statNames[(7 + row)],
          left + 10, top + 55 +
          (row - statScroll) * 10, statNames[(7 + row)].length, graphics);

        switch (row) {
        case 0:
          value = strength;
          break;
        case 1:
          value = vitality;
          break;
        case 2:
          value = intelligence;
          break;
        case 3:
          value = dexterity;
          break;
        case 4:
          value = agility;
          break;
        case 5:
          value = luck;
        }

        drawNumber(value,
          left + 10 + 24, top + 55 +
          (row - statScroll) * 10, graphics, 0);
      }

      drawChars(statNames[13], left + 80, top + 55, statNames[13].length, graphics);

      drawNumber(statPoints, left + 80, top + 65, graphics, 0);

      drawIcon(0, left + 2, top + 56 + statRow * 10, graphics);

      graphics.drawLine(left, top + 100 - 12, left + 120, top + 100 - 12);
      drawText(statDescriptions[(statScroll + statRow)], left + 5, top + 100 - 11, graphics);
    }

    /**
     * Three rows are shown from statScroll, over six entries (0 to 5). FIRE spends one stat point
     * on the highlighted stat.
     */
    final void handleStatKey(int action) {
      switch (action) {
      case UP:
        if (statRow > 0) {
          statRow -= 1;
        }
        else if (statScroll > 0) {
          statScroll -= 1;
          statRow = 0;
        }
        break;
      case DOWN:
        // DOWN scrolls while the highlighted index is below 5, so statScroll tops out at 3.
        if (statRow < 2) {
          statRow += 1;
        }
        else if (statScroll + statRow < 5) {
          statScroll += 1;
          statRow = 2;
        }
        break;
      case FIRE:
        // No points left: FIRE does nothing.
        if (statPoints <= 0) {
          return;
        }
        switch (statScroll + statRow) {
        case 0:
          strength = ((byte)(strength + 1));
          break;
        case 1:
          vitality = ((byte)(vitality + 1));
          break;
        case 2:
          intelligence = ((byte)(intelligence + 1));
          break;
        case 3:
          dexterity = ((byte)(dexterity + 1));
          break;
        case 4:
          agility = ((byte)(agility + 1));
          break;
        case 5:
          luck = ((byte)(luck + 1));
        }

        statPoints = ((byte)(statPoints - 1));
      }
    }

    /**
     * Three of the four skills with their levels, the skill points left, and the current shortcut
     * after the Set * label.
     */
    final void drawShortcutMenu(Graphics graphics)
    {
      int top = centerY - 50;
      int left = centerX - 60;

      for (int row = shortcutScroll; row < shortcutScroll + 3; row++) {
        drawText(skillNames[(row * 2)], left + 10, top + 55 + (row - shortcutScroll) * 10, graphics);

        drawNumber(skillLevels[row], left + 10 + skillNames[(row * 2)].length() * 6 + 3, top + 55 + (row - shortcutScroll) * 10, graphics, 0);
      }

      drawChars(statNames[13], left + 80, top + 55, statNames[13].length, graphics);

      drawNumber(upgradePoints, left + 80, top + 65, graphics, 0);

      drawIcon(0, left + 2, top + 56 + shortcutRow * 10, graphics);

      graphics.drawLine(left, top + 100 - 12, left + 120, top + 100 - 12);

      drawText(shortcutTitle, left + 5, top + 100 - 11, graphics);

      if (selectedSkill[0] != 0)
        drawText(skillNames[((selectedSkill[0] - 1) * 2)], left + 5 + shortcutTitle.length() * 6, top + 100 - 11, graphics);
    }

    /**
     * '*' assigns the highlighted learned skill as the shortcut, but only skill 0 or 2, the two
     * skills handleMoveInput casts. FIRE spends one skill point on a learned skill up to level 10.
     */
    final void handleShortcutKey(int action)
    {
      if (action == KEY_STAR) {
        if (skillLevels[(shortcutScroll + shortcutRow)] == -1) {
          return;
        }
        if ((shortcutScroll + shortcutRow != 0) && (shortcutScroll + shortcutRow != 2))
        {
          return;
        }
        selectedSkill[0] = ((byte)(shortcutScroll + shortcutRow + 1));
        return;
      }

      switch (action) {
      case UP:
        if (shortcutRow > 0) {
          shortcutRow -= 1;
        }
        else if (shortcutScroll > 0) {
          shortcutScroll -= 1;
          shortcutRow = 0;
        }
        break;
      // The highlighted index tops out at 3, so shortcutScroll reaches at most 1.
      case DOWN:
        if (shortcutRow < 2) {
          shortcutRow += 1;
        }
        else if (shortcutScroll + shortcutRow < 3) {
          shortcutScroll += 1;
          shortcutRow = 2;
        }
        break;
      case FIRE:
        if (skillLevels[(shortcutScroll + shortcutRow)] == -1)
          return;
        if (upgradePoints <= 0) {
          return;
        }
        if (skillLevels[(shortcutScroll + shortcutRow)] == 10) {
          return;
        }
        skillLevels[(shortcutScroll + shortcutRow)] = ((byte)(skillLevels[(shortcutScroll + shortcutRow)] + 1));

        upgradePoints = ((byte)(upgradePoints - 1));
      }
    }

    /**
     * Lists the six equipment items (7 to 12) three at a time, marking the worn weapon and armour
     * with icons from equip.png. The bottom line shows ATK + for weapon rows and DEF + for armour
     * rows, with the item's value.
     */
    final void drawEquipMenu(Graphics graphics)
    {
      int top = centerY - 50;
      int left = centerX - 60;

      for (int row = equipScroll; row < equipScroll + 3; row++) {
        drawText(itemNames[(7 + row)], left + 15, top + 55 + (row - equipScroll) * 10, graphics);

        drawNumber(itemCounts[(7 + row)], left + 120 - 5, top + 55 + (row - equipScroll) * 10, graphics, 1);

        if (equippedItems[0] - 1 == row + 7) {
          drawRegion(images[13], left + 1, top + 55 + (row - equipScroll) * 10 - 2, 28, 0, 14, 14, graphics);
        }
        else
          if (equippedItems[1] - 1 == row + 7)
            drawRegion(images[13], left + 1, top + 55 + (row - equipScroll) * 10 - 2, 14, 0, 14, 14, graphics);
      }

      drawIcon(0, left + 2, top + 56 + equipRow * 10, graphics);

      graphics.drawLine(left, top + 100 - 12, left + 120, top + 100 - 12);
      if (equipScroll + equipRow < 3) drawChars(statLabels[5], left + 5, top + 100 - 11, statLabels[5].length, graphics); else {
        drawChars(statLabels[6], left + 5, top + 100 - 11, statLabels[6].length, graphics);
      }
      drawNumber(itemData[((equipRow + equipScroll + 7) * 4 + 3)], left + 5 + statLabels[6].length * 6, top + 100 - 11, graphics, 0);
    }

    final void handleEquipKey(int action)
    {
      switch (action) {
      case UP:
        if (equipRow > 0) {
          equipRow -= 1;
        }
        else if (equipScroll > 0) {
          equipScroll -= 1;
          equipRow = 0;
        }
        break;
      case DOWN:
        if (equipRow < 2) {
          equipRow += 1;
        }
        else if (equipScroll + equipRow < 5) {
          equipScroll += 1;
          equipRow = 2;
        }
        break;
      case FIRE:
        if (itemCounts[(equipScroll + equipRow + 7)] <= 0) {
          return;
        }
        // Rows 0 to 2 are weapons for slot 0, rows 3 to 5 armour for slot 1. FIRE on the worn item
        // takes it off, and on another owned item wears it instead; an item with count 0 cannot be
        // worn.
        if (equipScroll + equipRow < 3) {
          if (equippedItems[0] != equipScroll + equipRow + 7 + 1)
            equippedItems[0] = ((byte)(equipScroll + equipRow + 7 + 1));
          else
            equippedItems[0] = 0;
        }
        else {
          if (equippedItems[1] != equipScroll + equipRow + 7 + 1)
            equippedItems[1] = ((byte)(equipScroll + equipRow + 7 + 1));
          else
            equippedItems[1] = 0;
        }
      }
    }

    /**
     * Seven rows, items 0 to 6, shown three at a time.
     */
    final void drawItemMenu(Graphics graphics) {
      int top = centerY - 50;
      int left = centerX - 60;

      for (int row = itemScroll; row < itemScroll + 3; row++)
      {
        drawText(itemNames[row],
          left + 15, top + 55 +
          (row - itemScroll) * 10, graphics);

        drawNumber(itemCounts[row],
          left + 120 - 5, top + 55 +
          (row - itemScroll) * 10, graphics, 1);
      }

      drawIcon(0, left + 2, top + 56 + itemRow * 10, graphics);

      graphics.drawLine(left, top + 100 - 12, left + 120, top + 100 - 12);

      if (itemScroll + itemRow < 2) drawText(itemHints[0], left + 5, top + 100 - 11, graphics); else {
        drawText(itemHints[1], left + 5, top + 100 - 11, graphics);
      }
    }

    final void handleItemMenuKey(int action) {
      switch (action) {
      case UP:
        if (itemRow > 0) {
          itemRow -= 1;
        }
        else if (itemScroll > 0) {
          itemScroll -= 1;
          itemRow = 0;
        }
        break;
      case DOWN:
        if (itemRow < 2) {
          itemRow += 1;
        }
        else if (itemScroll + itemRow < 6) {
          itemScroll += 1;
          itemRow = 2;
        }
        break;
      case FIRE:
        // Only the two potions can be used: one is taken, weight is recomputed and its value is
        // added to HP or SP, capped at the maximum. Red Potion on 20 of 39 HP gives 39.
        if (itemRow + itemScroll >= 2) return;

        if (itemCounts[(itemRow + itemScroll)] <= 0) {
          return;
        }
        itemCounts[(itemRow + itemScroll)] = ((byte)(itemCounts[(itemRow + itemScroll)] - 1));
        recalcWeight();

        switch (itemRow + itemScroll) {
        case 0:
          hp = ((short)(hp + itemData[((itemRow + itemScroll) * 4 + 3)]));
          if (hp > maxHp()) hp = ((short)maxHp()); break;
        case 1:
          sp = ((short)(sp + itemData[((itemRow + itemScroll) * 4 + 3)]));
          if (sp > maxSp()) sp = ((short)maxSp());
        }
      }
    }

    /**
     * Rows are SAVE, sound, speed and exit; the sound and speed rows switch to their off labels
     * three entries later.
     */
    final void drawOptionMenu(Graphics graphics)
    {
      int top = centerY - 50;
      int left = centerX - 60;

      for (int row = 0; row < 4; row++) {
        int index = row;

        if ((row == 1) && (!soundOn)) {
          index += 3;
        }
        if ((row == 2) && (!speedFast)) {
          index += 3;
        }
        drawText(optionItems[index],
          left + 15, top + 55 +
          row * 10, graphics);
      }

      drawIcon(0, left + 2, top + 56 + optionMenuRow * 10, graphics);
    }

    final void handleOptionKey(int action) {
      switch (action) {
      case UP:
        if (optionMenuRow > 0)
          optionMenuRow -= 1;
        break;
      case DOWN:
        if (optionMenuRow < 3)
          optionMenuRow += 1;
        break;
      case FIRE:
        switch (optionMenuRow) {
        case 0:
          saveGame();

          // The message box opens over three frames instead of five.
          showMessage(savedMessage, centerX - 50, centerY - 8, 100, 16, 3);
          break;
        case 1:
          SoundManager.getInstance().stopAll();
          soundOn = (!soundOn);
          saveOptions();
          break;
        case 2:
          speedFast = (!speedFast);
          saveOptions();
          break;
        case 3:
          SoundManager.getInstance().stopAll();
          RagMerchant.instance.notifyDestroyed();
        }
      }
    }

    /**
     * Along the bottom: HP and SP over their maximums, the level, the shortcut skill after *, and
     * zeny at the right. The 0-MENU hint goes in the screen's top-left corner.
     */
    final void drawHud(Graphics graphics) {
      int left = centerX - 64;
      int baseY = getHeight() - 20;

      drawChars(hudLabels[0], left + 5, baseY, hudLabels[0].length, graphics);

      drawNumber(hp, left + 5 + 30, baseY, graphics, 1);
      drawNumber(maxHp(), left + 5 + 36, baseY, graphics, 0);

      drawChars(hudLabels[1], left + 5, baseY + 11, hudLabels[1].length, graphics);

      drawNumber(sp, left + 5 + 30, baseY + 11, graphics, 1);
      drawNumber(maxSp(), left + 5 + 36, baseY + 11, graphics, 0);

      drawChars(hudLabels[2], left + 5 + 54, baseY + 11, hudLabels[2].length, graphics);

      drawNumber(level, left + 5 + 72, baseY + 11, graphics, 0);

      drawChars(hudLabels[3], left + 5 + 54 + 1, baseY, hudLabels[3].length, graphics);
      if (selectedSkill[0] != 0) {
        drawText(skillNames[((selectedSkill[0] - 1) * 2)], left + 5 + 54 + 3 + hudLabels[3].length * 6, baseY, graphics);
      }

      drawChars(hudLabels[4], left + 124, baseY + 11, hudLabels[4].length, graphics);

      drawNumber(zeny, left + 124, baseY + 11, graphics, 1);
      drawChars(hudLabels[7], 3, 3, hudLabels[7].length, graphics);
    }

    /**
     * One frame: an optional 100 ms pause in slow mode, a repaint request, then callSerially
     * queues this object again, and MIDP runs it after pending repaints are serviced, so frames
     * follow one another without a separate thread.
     */
    public final void run()
    {
      if (!speedFast) {
        try {
          Thread.sleep(100L);
        }
        catch (Exception e) {
        }
      }
      repaint();
      RagMerchant.display.callSerially(this);
      frameCounter += 1;
      if (frameCounter > 10000000)
        frameCounter = 0;
    }

    /**
     * Blits one frame of a sprite strip: clip to the target rectangle, draw the whole image
     * shifted so source point (sx, sy) lands at (x, y), then restore a full-canvas clip. Digit 7
     * in drawNumber uses sx 42 on the 6-pixel digit strip.
     */
    public final void drawRegion(Image image, int x, int y, int sx, int sy, int width, int height, Graphics graphics) {
      graphics.setClip(x, y, width, height);
      graphics.drawImage(image, x - sx, y - sy, 0);
      graphics.setClip(0, 0, getWidth(), getHeight());
    }

    /**
     * Draws the player and advances the action: walking moves 4 pixels per frame through canMove,
     * attacks and skills resolve on their last frame, dying returns to town, and resting regains
     * HP and SP. scrollMap runs last, so a step past the edge changes screen in the same frame.
     */
    final void drawPlayer(Graphics graphics) {
      Image playerImage = images[14];

      switch (playerAction) {
      case 4:
        playerImage = images[15];
        break;
      case 5:
        playerImage = images[14];
        break;
      case 6:
        playerImage = images[15];
        break;
      case 7:
        playerImage = images[15];
        break;
      case 8:
        playerImage = images[15];
        break;
      case 9:
        playerImage = images[14];

        // Resting restores level points of HP and SP every fifth frame, clamped to the maximum; a
        // level 3 player regains 3 each time and stands up when both are full.
        if (frameCounter % 5 == 0) {
          if (maxHp() > hp) {
            hp = ((short)(hp + level));
          }
          if (maxSp() > sp) {
            sp = ((short)(sp + level));
          }

          if (maxHp() < hp) {
            hp = ((short)maxHp());
          }
          if (maxSp() < sp) {
            sp = ((short)maxSp());
          }
          if ((maxHp() == hp) && (maxSp() == sp)) {
            playerAction = 0;
          }
        }
        break;
      case 0:
        // idle with HP or SP below maximum starts resting every 30 frames
        if (!((maxHp() <= hp) && (maxSp() <= sp)) && (frameCounter % 30 == 0)) {
          playerAction = 9;
        }
        // fall through
      case 1:
        playerImage = images[14];

        // Idle holds the first walk frame; walking moves one step in playerDir when canMove allows
        // it.
        if (playerAction == 0) {
          animFrame = 0;
        } else {
          switch (playerDir) {
          case 0:
            if (canMove(playerX, playerY, -4, 0)) {
              playerX -= 4;
            }
            break;
          case 1:
            if (canMove(playerX, playerY, 4, 0)) {
              playerX += 4;
            }
            break;
          case 2:
            if (canMove(playerX, playerY, 0, -4)) {
              playerY -= 4;
            }
            break;
          case 3:
            if (canMove(playerX, playerY, 0, 4)) {
              playerY += 4;
            }
          }

        }

      }

      // Walk sheet: 19 by 29 frames, three per direction, so facing up (2) at frame 1 reads sx 19
      // * 7 = 133.
      if (playerAction < 4) {
        drawRegion(playerImage,
          centerX - 64 + playerX -
          10, centerY - 65 + playerY - 29, 19 * (playerDir * 3 + animFrame), 0, 19, 29, graphics);

        animFrame += 1;
        if (animFrame > 2)
          animFrame = 0;
      }
      else if (playerAction == 4)
      {
        // Attack sheet: 27 by 32 frames, two per direction. The swing effect appears on frame 1,
        // offset 15 pixels toward the facing side, and attackMonsters resolves after it.
        drawRegion(playerImage,
          centerX - 64 + playerX -
          14, centerY - 65 + playerY - 32, 27 * (playerDir * 2 + animFrame), 0, 27, 32, graphics);

        if (animFrame == 1) {
          switch (playerDir) {
          case 0:
            drawRegion(images[16],
              centerX - 64 +
              playerX - 10 - 15, centerY - 65 + playerY - 20, 20 * playerDir, 0, 20, 25, graphics);

            break;
          case 1:
            drawRegion(images[16],
              centerX - 64 +
              playerX - 10 + 15, centerY - 65 + playerY - 20, 20 * playerDir, 0, 20, 25, graphics);

            break;
          case 2:
            drawRegion(images[16],
              centerX - 64 +
              playerX - 10, centerY - 65 + playerY - 25 - 10, 20 * playerDir, 0, 20, 25, graphics);

            break;
          case 3:
            drawRegion(images[16],
              centerX - 64 +
              playerX - 10, centerY - 65 + playerY - 25 + 10, 20 * playerDir, 0, 20, 25, graphics);
          }

        }

        animFrame += 1;
        if (animFrame > 1) {
          attackMonsters();

          animFrame = 0;
          playerAction = 0;
        }

      }
      else if (playerAction == 5) {
        // Crazy Uproar: the battle-cry effect plays above the player for six frames, then
        // attackWithSkill(0) applies the damage.
        drawRegion(playerImage,
          centerX - 64 + playerX -
          10, centerY - 65 + playerY - 29, 19 * (playerDir * 3), 0, 19, 29, graphics);

        drawRegion(images[17],
          centerX - 64 + playerX - 21, 
          centerY -
          65 +
          playerY -
          29 - 27, animFrame % 2 * 42, 0, 42, 27, graphics);

        animFrame += 1;

        if (animFrame > 5) {
          attackWithSkill(0);

          animFrame = 0;
          playerAction = 0;
        }
      } else if (playerAction == 6) {
        // Cart Revolution: four frames with the cart at the left, right, none and below, then
        // attackWithSkill(1) applies the damage.
        drawRegion(playerImage,
          centerX - 64 + playerX -
          14, centerY - 65 + playerY - 32, 27 * (2 * animFrame + 1), 0, 27, 32, graphics);

        switch (animFrame) {
        case 0:
          drawRegion(images[18],
            centerX - 64 +
            playerX - 12 - 14, centerY - 64 + playerY - 24, 24, 0, 24, 24, graphics);

          break;
        case 1:
          drawRegion(images[18],
            centerX - 64 +
            playerX - 12 + 14, centerY - 64 + playerY - 24, 0, 0, 24, 24, graphics);

          break;
        case 3:
          drawRegion(images[18],
            centerX - 64 +
            playerX - 12, centerY - 64 + playerY - 10, 48, 0, 24, 24, graphics);
        }

        animFrame += 1;
        if (animFrame > 3) {
          attackWithSkill(1);

          animFrame = 0;
          playerAction = 0;
        }
      } else if (playerAction == 7) {
        drawRegion(playerImage,
          centerX - 64 + playerX -
          14, centerY - 65 + playerY - 32, 81 + 27 * (8 + playerDir), 0, 27, 32, graphics);

        animFrame += 1;
        if (animFrame > 1) {
          animFrame = 0;
          playerAction = 0;
        }
      }
      else if (playerAction == 8) {
        // Dying plays five frames, then revives in town at half HP and SP and takes away a tenth
        // of exp, so 55 becomes 50.
        drawRegion(playerImage,
          centerX - 64 + playerX -
          14, centerY - 65 + playerY - 32, 27 * (8 + animFrame), 0, 27, 32, graphics);

        animFrame += 1;
        if (animFrame > 4) {
          animFrame = 0;
          playerAction = 0;
          hp = ((short)(maxHp() / 2));

          sp = ((short)(maxSp() / 2));

          exp = ((short)(exp - exp / 10));

          enterTown();
        }
      } else if (playerAction == 9) {
        // The resting pose is at sx 228, the frame after the twelve walk frames.
        drawRegion(playerImage,
          centerX - 64 + playerX - 10, centerY - 65 + playerY - 29, 228, 0, 19, 29, graphics);
      }

      scrollMap();
    }

    /**
     * Hits every live monster within 50 pixels on both axes for the skill's value, ignoring
     * defence and dodge. Type 0 uses skill 0 (Crazy Uproar, 5 damage at level 1) and type 1 uses
     * skill 2 (Cart Revolution, 110 at level 1) with the cart impact effect. A skill still at
     * level 0 deals the minimum of 1.
     */
    final void attackWithSkill(int skillType) {
      for (int i = 0; i < 3; ++i) {
        if ((monsterStates[i] != -1) && 
          (Math.abs(playerX - monsterX[i]) < 50) && (Math.abs(playerY - monsterY[i]) < 50))
        {
          int damage;
          if (skillType == 0)
            damage = getSkillValue(0, false);
          else {
            damage = getSkillValue(2, false);
          }
          if (damage <= 0) {
            damage = 1;
          }
          addTextEffect(damage, monsterX[i], monsterY[i] - 20);

          if (skillType == 1) {
            addEffect(6, monsterX[i], monsterY[i]);
          }
          monsterHp[i] -= damage;

          // A monster dies only once its HP goes below 0, so exactly 0 survives. A kill pays three
          // times the monster's level in zeny, its exp and a drop roll.
          if (monsterHp[i] < 0) {
            zeny += monsterLevel(monsterTypes[i]) * 3;
            monsterStates[i] = -1;

            gainExp(monsterExp(monsterTypes[i]));

            dropItems(monsterTypes[i]);
          } else {
            monsterStates[i] = 0;

            SoundManager.getInstance().play(0);
          }
        }
      }
    }

    /**
     * Resolves a melee swing against every live monster within 20 pixels on both axes. With STR 5
     * and a Club (value 5) the range is 13 to 16, and a normal hit on type 2 (defence 0) does 13 +
     * 3 / 2 = 14.
     */
    final void attackMonsters()
    {
      for (int i = 0; i < 3; i++) {
        if ((monsterStates[i] != -1) && 
          (Math.abs(playerX - monsterX[i]) < 20) && (Math.abs(playerY - monsterY[i]) < 20))
        {
          int damage;
          // A critical, at critRate percent, uses maxAttack and ignores the monster's defence;
          // otherwise the midpoint minus defence.
          if (randomInt(100) < critRate()) {
            damage = maxAttack();
          } else {
            int average = minAttack() + (maxAttack() - minAttack()) / 2;

            damage = average - monsterDefense(monsterTypes[i]);
          }
          if (damage < 0) {
            damage = 1;
          }
          // The monster's dodge percent turns the swing into a miss effect with no damage. Hits
          // equal to maxAttack show the critical effect instead of a number.
          if (randomInt(100) < monsterDodgeChance(monsterTypes[i])) {
            addEffect(4, monsterX[i], monsterY[i] - 20);
          }
          else
          {
            if (damage == maxAttack()) {
              addEffect(1, monsterX[i], monsterY[i] - 20);
            }
            else
            {
              addEffect(2, monsterX[i], monsterY[i] - 20);

              addTextEffect(damage, monsterX[i], monsterY[i] - 20);
            }

            monsterHp[i] -= damage;

            if (monsterHp[i] < 0) {
              zeny += monsterLevel(monsterTypes[i]) * 3;
              monsterStates[i] = -1;

              gainExp(monsterExp(monsterTypes[i]));

              dropItems(monsterTypes[i]);
            }
            else {
              SoundManager.getInstance().play(0);

              monsterStates[i] = 0;
            }
          }
        }
      }
    }

    /**
     * Walking left within 5 pixels of the left edge of a screen in column 0 returns to town.
     * Otherwise leaving the 0 to 128 range moves one screen over, puts the player on the opposite
     * edge and spawns new monsters.
     */
    final void scrollMap() {
      if ((mapX == 0) && (playerX < 5) && (playerDir == 0) && (playerAction == 1))
      {
        scene = 2;
        enterTown();
        return;
      }

      if (playerX < 0) {
        mapX -= 1;
        playerX = 128;

        spawnMonsters();
      }
      if (playerX > 128) {
        mapX += 1;
        playerX = 0;

        spawnMonsters();
      }

      if (playerY < 0) {
        mapY -= 1;
        playerY = 128;

        spawnMonsters();
      }
      if (playerY > 128) {
        mapY += 1;
        playerY = 0;

        spawnMonsters();
      }
    }

    /**
     * Three slots per screen. Types 0 to 10 index monsterSprites, monsterStats, dropChances and
     * images[19 + type] together, so those tables must stay in the same order. A type more than 5
     * levels above the player is left empty: at level 3, anything above level 8 is skipped.
     */
    final void spawnMonsters() {
      for (int i = 0; i < 3; i++) {
        monsterTypes[i] = randomInt(11);
        if (level < monsterLevel(monsterTypes[i]) - 5) {
          monsterStates[i] = -1;
        }
        else
        {
          monsterStates[i] = 0;
          monsterDir[i] = 0;
          monsterFrame[i] = 0;
          monsterImages[i] = images[(19 + monsterTypes[i])];
          monsterHp[i] = monsterStats[(monsterTypes[i] * 9 + 1)];
          monsterAggro[i] = true;
          monsterCooldown[i] = 0;

          int x;
          int y;
          // Monsters sit on tile centres (8, 24, ... 120), retried until isWalkable accepts the
          // spot.
          do {
            x = randomInt(8) * 16 + 8;
            y = randomInt(8) * 16 + 8;
          }
          while (!isWalkable(x, y));
          this.monsterX[i] = x;
          this.monsterY[i] = y;
        }
      }

      // Effects left from the previous screen are cleared.
      clearEffects();
    }

    /**
     * Draws each slot and advances it: state 1 walks 3 pixels per frame and drops back to 0 when
     * blocked or within 5 pixels of the edge, state 2 plays the attack and resolves it on its last
     * frame, and state 0 hands over to updateMonsterAI after drawing.
     */
    final void drawMonsters(Graphics graphics) {
      int facing = 0;
      for (int i = 0; i < 3; i++) {
        if (monsterTypes[i] != -1)
        {
          boolean walking = false;
          switch (monsterStates[i]) {
          case 0:
            walking = true;
            break;
          case 1:
            switch (monsterDir[i]) {
            case 0:
              if ((monsterX[i] - 3 < 5) || (!canMove(monsterX[i], monsterY[i], -3, 0)))
                monsterStates[i] = 0;
              else {
                monsterX[i] -= 3;
              }

              facing = monsterDir[i];
              break;
            case 1:
              if ((monsterX[i] + 3 >= 128 - 3) || (!canMove(monsterX[i], monsterY[i], 3, 0)))
                monsterStates[i] = 0;
              else {
                monsterX[i] += 3;
              }

              facing = monsterDir[i];
              break;
            case 2:
              if ((monsterY[i] - 3 < 5) || (!canMove(monsterX[i], monsterY[i], 0, -3)))
                monsterStates[i] = 0;
              else {
                monsterY[i] -= 3;
              }

              break;
            case 3:
              if ((monsterY[i] + 3 >= 128 - 3) || (!canMove(monsterX[i], monsterY[i], 0, 3)))
                monsterStates[i] = 0;
              else {
                monsterY[i] += 3;
              }
              break;
            }
            walking = true;
            break;
          case 2:
            if (playerX < monsterX[i]) facing = 0; else {
              facing = 1;
            }

            // Attack frames follow both walk direction groups: type 2 (23 wide, 2 walk frames, 1
            // attack frame) reads sx 92 facing left and 115 facing right.
            drawRegion(monsterImages[i],
              centerX - 64 +
              monsterX[i] -
              (monsterWidth(monsterTypes[i]) >> 1),
              centerY -
              64 +
              monsterY[i] -
              monsterHeight(monsterTypes[i]), 2 * (monsterWidth(monsterTypes[i]) * monsterWalkFrames(monsterTypes[i])) + monsterWidth(monsterTypes[i]) * monsterFrame[i] + facing * monsterWidth(monsterTypes[i]) * monsterAttackFrames(monsterTypes[i]), 0, monsterWidth(monsterTypes[i]), monsterHeight(monsterTypes[i]), graphics);

            if (monsterFrame[i] < monsterAttackFrames(monsterTypes[i]) - 1) {
              monsterFrame[i] += 1;
            }
            else {
              // A dying player is not hit again.
              if (playerAction != 8) {
                // Dodge shows a 0. Otherwise a critical uses maximum attack and a normal hit the
                // midpoint, each minus defense, at least 1: type 2 (attack 4 to 9) against defense
                // 3 hits for 4 + 5 / 2 - 3 = 3.
                if (randomInt(100) < dodgeRate()) {
                  addTextEffect(0, playerX, playerY - 30);
                }
                else {
                  int damage;
                  if (randomInt(100) < monsterCritChance(monsterTypes[i])) {
                    damage = monsterMaxAtk(monsterTypes[i]) - defense();
                  } else {
                    int average = monsterMinAtk(monsterTypes[i]) + (monsterMaxAtk(monsterTypes[i]) - monsterMinAtk(monsterTypes[i])) / 2;

                    damage = average - defense();
                  }
                  if (damage < 0) {
                    damage = 1;
                  }
                  this.hp = ((short)(hp - damage));
                  // HP is clamped at 0 and the dying animation starts.
                  if (hp <= 0) {
                    hp = 0;
                    playerAction = 8;
                    animFrame = 0;
                  }

                  addTextEffect(damage, playerX, playerY - 30);
                }

                monsterFrame[i] = 0;
                monsterStates[i] = 0;
              }
            }
            break;
          default:
            break;
          }

          if (walking) {
            // Walk frames: each direction group holds walkFrames frames of the monster's width.
            drawRegion(monsterImages[i],
              centerX - 64 +
              monsterX[i] -
              (monsterWidth(monsterTypes[i]) >> 1),
              centerY -
              64 +
              monsterY[i] -
              monsterHeight(monsterTypes[i]), facing * monsterWidth(monsterTypes[i]) * monsterWalkFrames(monsterTypes[i]) + monsterWidth(monsterTypes[i]) * monsterFrame[i], 0, monsterWidth(monsterTypes[i]), monsterHeight(monsterTypes[i]), graphics);

            if (monsterFrame[i] < monsterWalkFrames(monsterTypes[i]) - 1) {
              monsterFrame[i] += 1;
            } else {
              monsterFrame[i] = 0;
            }

          }

          if (monsterStates[i] == 0)
            updateMonsterAI(i);
        }
      }
    }

    final void updateMonsterAI(int i) {
      // Types 0, 1 and 4 stay in place and never attack.
      if ((monsterTypes[i] == 0) || (monsterTypes[i] == 1) || (monsterTypes[i] == 4))
      {
        return;
      }

      // Within 20 pixels, each idle frame has a 1 in 5 chance to start an attack facing the
      // player.
      if ((monsterAggro[i]) && (Math.abs(playerX - monsterX[i]) < 20) && (Math.abs(playerY - monsterY[i]) < 20))
      {
        monsterFrame[i] = 0;

        if (randomInt(5) == 0) {
          monsterStates[i] = 2;
          monsterDir[i] = (playerX - monsterX[i] >= 0 ? 1 : 0);
        }
        else {
          monsterStates[i] = 0;
          monsterDir[i] = (playerX - monsterX[i] >= 0 ? 0 : 1);
        }
        return;
      }monsterCooldown[i] -= 1;
      if (monsterCooldown[i] > 0) {
        return;
      }

      int roll = randomInt(5);
      switch (roll) {
      case 0:
        monsterFrame[i] = 0;
        monsterStates[i] = 0;

        monsterCooldown[i] = 5;
        break;
      case 1:
      case 2:
      case 3:
      case 4:
        monsterDir[i] = (roll - 1);
        monsterFrame[i] = 0;

        monsterStates[i] = 1;

        monsterCooldown[i] = 5;
      }

    }

    final void clearEffects()
    {
      for (int i = 0; i < effectTypes.length; i++) {
        effectTypes[i] = -1;
      }
    }

    /**
     * Writes the next ring slot, overwriting its old effect once all 20 are in use; the value
     * copies the type for effects that are not numbers.
     */
    final void addEffect(int type, int x, int y) {
      effectTypes[effectIndex] = type;
      effectX[effectIndex] = x;
      effectY[effectIndex] = y;
      effectFrames[effectIndex] = 0;
      effectValues[effectIndex] = type;
      effectIndex += 1;
      if (effectIndex > 19)
        effectIndex = 0;
    }

    /**
     * Floating number effect; a dodge shows 0.
     */
    final void addTextEffect(int value, int x, int y)
    {
      effectTypes[effectIndex] = 0;
      effectX[effectIndex] = x;
      effectY[effectIndex] = y;
      effectFrames[effectIndex] = 0;
      effectValues[effectIndex] = value;
      effectIndex += 1;
      if (effectIndex > 19)
        effectIndex = 0;
    }

    /**
     * Each effect draws and ages once per frame, mostly rising 1 pixel, and frees its slot after a
     * fixed count: a number is drawn six times, a hit spark four.
     */
    final void drawEffects(Graphics graphics)
    {
      for (int i = 0; i < effectTypes.length; i++) {
        if (effectTypes[i] != -1) {
          switch (effectTypes[i]) {
          case 0:
            drawNumber(effectValues[i],
              centerX - 64 + effectX[i], centerY -
              64 +
              effectY[i] -
              effectFrames[i]++, graphics, 0);

            if (effectFrames[i] > 5) effectTypes[i] = -1;
            break;
          case 1:
            graphics.drawImage(images[30], centerX - 64 + effectX[i] - images[30].getWidth() / 2, centerY - 64 + effectY[i] - images[30].getHeight(), 0);

            if (effectFrames[i] > 5) effectTypes[i] = -1; else
              effectFrames[i] += 1;
            effectY[i] -= 1;
            break;
          case 2:
            drawRegion(images[31], centerX - 64 + effectX[i] - 4, centerY - 64 + effectY[i] - 9, effectFrames[i] * 9, 0, 9, 9, graphics);

            if (effectFrames[i] > 2) effectTypes[i] = -1; else
              effectFrames[i] += 1;
            effectY[i] -= 1;
            break;
          case 3:
            drawRegion(images[32], centerX - 64 + effectX[i] - 25, centerY - 64 + effectY[i] - 31, effectFrames[i] * 50, 0, 50, 31, graphics);

            if (effectFrames[i] > 3) effectTypes[i] = -1; else
              effectFrames[i] += 1;
            effectY[i] -= 1;
            break;
          case 4:
            drawRegion(images[34], centerX - 64 + effectX[i] - 12, centerY - 64 + effectY[i] - 7, 0, 0, 23, 7, graphics);

            if (effectFrames[i] > 3) effectTypes[i] = -1; else
              effectFrames[i] += 1;
            effectY[i] -= 1;
            break;
          case 5:
            drawRegion(images[35], centerX - 64 + effectX[i] - 6, centerY - 64 + effectY[i] - 12, effectFrames[i] * 13, 0, 13, 12, graphics);

            if (effectFrames[i] > 2) effectTypes[i] = -1; else
              effectFrames[i] += 1;
            break;
          case 6:
            drawRegion(images[36], centerX - 64 + effectX[i] - 10, centerY - 64 + effectY[i] - 22, effectFrames[i] * 21, 0, 21, 22, graphics);

            if (effectFrames[i] > 2) effectTypes[i] = -1; else
              effectFrames[i] += 1;
          }
        }
      }
    }

    /**
     * monsterSprites holds 5 bytes per type: width, height, walk frames and attack frames at
     * offsets 0 to 3.
     */
    final int monsterWidth(int monsterType)
    {
      return monsterSprites[(monsterType * 5)];
    }

    final int monsterHeight(int monsterType) {
      return monsterSprites[(monsterType * 5 + 1)];
    }

    final int monsterWalkFrames(int monsterType) {
      return monsterSprites[(monsterType * 5 + 2)];
    }

    final int monsterAttackFrames(int monsterType) {
      return monsterSprites[(monsterType * 5 + 3)];
    }

    /**
     * Quest collecting overrides the random drop. Stage 0 gives a Jellopy for every kill, stages 1
     * and 2 give the next missing material 90% of the time, and stage 3 gives a Jewel 90% of the
     * time but only from monsters of level 15 or more. Once the needs are met, Mission complete!
     * shows instead.
     */
    final void dropItems(int monsterType) {
      int item = -1;
      if (questStep == 1) {
        switch (questStage) {
        case 0:
          if (itemCounts[2] < 30) {
            item = 2;
          } else {
            showMessage("Mission complete!", centerX - 50, centerY - 10, 100, 20, 5);

            return;
          }
          break;
        case 1:
          if (randomInt(100) >= 90) break;
          if (itemCounts[3] < 30) {
            item = 3;
          }
          else if (itemCounts[4] < 20) {
            item = 4;
          } else {
            showMessage("Mission complete!", centerX - 50, centerY - 10, 100, 20, 5);
            return;
          }
          break;
        case 2:
          if (randomInt(100) >= 90) break;
          if (itemCounts[3] < 10) {
            item = 3;
          }
          else if (itemCounts[4] < 20) {
            item = 4;
          }
          else if (itemCounts[5] < 30) {
            item = 5;
          } else {
            showMessage("Mission complete!", centerX - 50, centerY - 10, 100, 20, 5);
            return;
          }
          break;
        case 3:
          if ((monsterLevel(monsterType) < 15) || (randomInt(100) >= 90))
            break;
          if (itemCounts[6] < 30) {
            item = 6;
          } else {
            showMessage("Mission complete!", centerX - 50, centerY - 10, 100, 20, 5);
            return;
          }
          break;
        case 4:
          // Stage 4 counts only type 10 kills; the message shows from the 31st on, and earlier
          // kills still roll a random drop.
          if (monsterType != 10) break;
          killCount += 1;
          if (killCount > 30) {
            showMessage("Mission complete!", centerX - 50, centerY - 10, 100, 20, 5);
            return;
          }
        }
      }
      // Random drop: dropChances percent for the type picks one of items 0 to 6, so equipment
      // never drops.
      if ((item == -1) && (randomInt(100) < dropChances[monsterType])) {
        item = randomInt(7);
      }

      // An item that would pass weightLimit is not added, and no message shows.
      if ((item != -1) && (weight + itemData[(item * 4 + 1)] <= weightLimit())) {
        showMessage("Got " + itemNames[item] + "!", centerX - 50, centerY - 10, 100, 20, 5);

        itemCounts[item] = ((byte)(itemCounts[item] + 1));

        recalcWeight();
      }
    }

    /**
     * monsterStats holds 9 shorts per monster type. Offsets used: 0 level, 1 HP, 2 min attack, 3
     * max attack, 4 defence, 6 dodge %, 7 crit %, 8 exp.
     */
    final int monsterDefense(int monsterType) {
      return monsterStats[(monsterType * 9 + 4)];
    }

    final int monsterMinAtk(int monsterType) {
      return monsterStats[(monsterType * 9 + 2)];
    }

    final int monsterMaxAtk(int monsterType) {
      return monsterStats[(monsterType * 9 + 3)];
    }

    final int monsterDodgeChance(int monsterType) {
      return monsterStats[(monsterType * 9 + 6)];
    }

    final int monsterCritChance(int monsterType) {
      return monsterStats[(monsterType * 9 + 7)];
    }

    final int monsterLevel(int monsterType) {
      return monsterStats[(monsterType * 9)];
    }

    final int monsterExp(int monsterType) {
      return monsterStats[(monsterType * 9 + 8)];
    }

    /**
     * Maps nextInt into 0 to max - 1 by remainder and sign flip: -7 with max 5 gives -2, then 2. A
     * max of 0 returns 0.
     */
    final int randomInt(int max) {
      int value = rng.nextInt();
      if ((value == 0) || (max == 0)) return 0;
      int result = value % max;
      if (result < 0) result *= -1;
      return result;
    }

    /**
     * Bitmap text at 6 by 9 per glyph: capitals, lower case and digits come from their own strips
     * at (c - base) * 6, punctuation from etc.png by the table below. 'C' shifts the capital strip
     * 12 pixels left under a 6-pixel clip. A space only advances, a newline ends the string early,
     * and characters outside the table use glyph 0.
     */
    final void drawChars(char[] text, int x, int y, int length, Graphics graphics)
    {
      for (int i = 0; i < length; i++) {
        if ((text[i] >= 'a') && (text[i] <= 'z')) {
          graphics.setClip(x, y, 6, 9);

          graphics.drawImage(images[5], x - (text[i] - 'a') * 6, y, 0);
        } else if ((text[i] >= 'A') && (text[i] <= 'Z')) {
          graphics.setClip(x, y, 6, 9);

          graphics.drawImage(images[4], x - (text[i] - 'A') * 6, y, 0);
        } else if ((text[i] >= '0') && (text[i] <= '9')) {
          graphics.setClip(x, y, 6, 9);

          graphics.drawImage(images[6], x - (text[i] - '0') * 6, y, 0);
        } else {
          if (text[i] == '\n') {
            graphics.setClip(0, 0, getWidth(), getHeight());
            return;
          }
          if (text[i] == ' ') {
            x += 6;
            continue;
          }
          int glyph = 0;
          switch (text[i]) {
          case '@':
            glyph = 2;
            break;
          case '!':
            glyph = 1;
            break;
          case '#':
            glyph = 3;
            break;
          case '$':
            glyph = 4;
            break;
          case '%':
            glyph = 5;
            break;
          case '^':
            glyph = 6;
            break;
          case '&':
            glyph = 7;
            break;
          case '*':
            glyph = 8;
            break;
          case '(':
            glyph = 9;
            break;
          case ')':
            glyph = 10;
            break;
          case '-':
            glyph = 11;
            break;
          case '+':
            glyph = 12;
            break;
          case '=':
            glyph = 13;
            break;
          case '/':
            glyph = 14;
            break;
          case '\'':
            glyph = 15;
            break;
          case '.':
            glyph = 16;
            break;
          case ',':
            glyph = 17;
            break;
          case '?':
            glyph = 18;
            break;
          case '_':
            glyph = 19;
            break;
          case '~':
            glyph = 0;
            break;
          default:
            break;
          }
          graphics.setClip(x, y, 6, 9);
          graphics.drawImage(images[7], x - glyph * 6, y, 0);
        }

        x += 6;
      }

      graphics.setClip(0, 0, getWidth(), getHeight());
    }

    final void drawText(String s, int x, int y, Graphics graphics)
    {
      s.getChars(0, s.length(), textBuffer, 0);
      drawChars(textBuffer, x, y, s.length(), graphics);
    }

    /**
     * Splits the value into decimal digits from the right into digitBuffer and draws them from the
     * digit strip. Mode 1 right-aligns at x, so 245 at x 100 draws at 82, 88 and 94; mode 0 starts
     * at x.
     */
    final void drawNumber(int value, int x, int y, Graphics graphics, int mode)
    {
      int length = 0;
      int v = value;
      int pos = 0;

      if (v != 0) {
        for (int i = 0; i < 20; i++) {
          digitBuffer[(19 - i)] = ((byte)(v % 10));
          v /= 10;
          length++;
          if (v == 0) break;
        }
      }
      else
      {
        digitBuffer[19] = 0;
        length = 1;
      }
      pos = 20 - length;
      // mode 1 right-aligns the number at x
      if (mode == 1) {
        x -= 6 * length;
      }
      for (int i = 0; i < length; i++) {
        drawRegion(images[6],
          x + i * 6, y, 
          digitBuffer[(pos + i)] * 6, 0, 6, 9, graphics);
      }
    }

    /**
     * 7 by 7 icons from cursors.png: 0 is the row pointer, 1 the list marker.
     */
    final void drawIcon(int iconIndex, int x, int y, Graphics graphics)
    {
      drawRegion(images[10],
        x, y, 
        iconIndex * 7, 0, 7, 7, graphics);
    }

    /**
     * Decides whether a step of (movementX, movementY) from pixel (x, y) is open. tile is the
     * current ground cell, nextTile the ground cell after the step and objectTile the object
     * there, all indexed from the same screen base as drawMap. Any blocking object, or a step left
     * off the map's left edge, refuses.
     */
    final boolean canMove(int x, int y, int movementX, int movementY) {
      if ((x + movementX < 0) && (mapX == 0)) return false;
      int tile = mapData[(mapY * 48 * 8 + mapX * 8 + (x / 16 +
        y / 16 * 48))] - 1;

      int nextTile = mapData[(mapY * 48 * 8 + mapX * 8 + (x + movementX) / 16 +
        (y +
        movementY) / 16 * 48)] - 1;

      int objectTile = mapData[(mapY * 48 * 8 + mapX * 8 +
        (x +
        movementX) / 16 +
        (y +
        movementY) /
        16 *
        48 + 2304)] - 1;

      if ((objectTile > -1) && (objectFlags[objectTile] != 0)) {
        return false;
      }
      // A step that stays inside one 16-pixel tile is judged by the current tile's nibble for that
      // direction alone; 0x1000, for example, refuses only leftward steps.
      if ((movementX != 0) && (x / 16 == (x + movementX) / 16)) {
        if (movementX > 0)
        {
          if ((tileFlags[tile] & 0xF00) == 0) return true;
        }
        else if (movementX < 0) if ((tileFlags[tile] & 0xF000) == 0) return true;
        return false;
      }
      if ((movementY != 0) && (y / 16 == (y + movementY) / 16)) {
        if (movementY > 0)
        {
          if ((tileFlags[tile] & 0xF) == 0) return true;
        }
        else if (movementY < 0) if ((tileFlags[tile] & 0xF0) == 0) return true;
        return false;
      }
      // Crossing into another tile needs both the current tile's exit side and the next tile's
      // facing side open.
      if (movementX > 0)
      {
        if (((tileFlags[tile] & 0xF00) == 0) && ((tileFlags[nextTile] & 0xF000) == 0)) return true;
      }
      else if (movementX < 0) if (((tileFlags[tile] & 0xF000) == 0) && ((tileFlags[nextTile] & 0xF00) == 0)) return true;

      if (movementY > 0)
      {
        if (((tileFlags[tile] & 0xF) == 0) && ((tileFlags[nextTile] & 0xF0) == 0)) return true;
      }
      else if (movementY < 0) if (((tileFlags[tile] & 0xF0) == 0) && ((tileFlags[nextTile] & 0xF) == 0)) return true;

      // A zero step is always allowed.
      if ((movementY == 0) && (movementX == 0)) return true;

      return false;
    }

    /**
     * Used only to place monsters. 0x1111 is the all-sides-closed value, so any tile that is not
     * fully closed counts as walkable. A zero ground cell (-1) never counts.
     */
    final boolean isWalkable(int x, int y) {
      int tile = mapData[(mapY * 48 * 8 + mapX * 8 + (x / 16 + y / 16 * 48))] - 1;

      int objectTile = mapData[(mapY * 48 * 8 + mapX * 8 + x / 16 + (y / 16 * 48) + 2304)] - 1;

      if ((objectTile >= 0) && (objectFlags[objectTile] == 0x1111)) {
        return false;
      }
      if ((tile >= 0) && 
        (tileFlags[tile] != 0x1111)) {
        return true;
      }

      return false;
    }

    /**
     * Input is ignored while an attack, skill or death plays (actions 2 to 8); idle, walking and
     * resting accept it.
     */
    final void handleMoveInput(int action) {
      if ((playerAction > 1) && (playerAction < 9)) return;
      switch (action) {
      case UP:
        // Pressing the current walking direction again stops; any other direction turns and starts
        // walking.
        if ((playerDir == 2) && (playerAction == 1)) {
          playerAction = 0;
        } else {
          playerAction = 1;
          animFrame = 0;
          playerDir = 2;
        }
        break;
      case DOWN:
        if ((playerDir == 3) && (playerAction == 1)) {
          playerAction = 0;
        } else {
          playerAction = 1;
          animFrame = 0;
          playerDir = 3;
        }
        break;
      case LEFT:
        if ((playerDir == 0) && (playerAction == 1)) {
          playerAction = 0;
        } else {
          playerAction = 1;
          animFrame = 0;
          playerDir = 0;
        }
        break;
      case RIGHT:
        if ((playerDir == 1) && (playerAction == 1)) {
          playerAction = 0;
        } else {
          playerAction = 1;
          animFrame = 0;
          playerDir = 1;
        }
        break;
      case FIRE:
        if (playerAction != 4) {
          playerAction = 4;

          animFrame = 0;
        }
        break;
      }

      // '*' casts the shortcut: 1 is Crazy Uproar (skill 0), 3 Cart Revolution (skill 2), each
      // paid from SP first, so Cart Revolution at level 1 costs 9. Without enough SP a message
      // shows instead.
      if (action == KEY_STAR) {
        if (selectedSkill[0] == 1) {
          if (sp >= getSkillValue(0, true)) {
            playerAction = 5;

            animFrame = 0;

            sp = ((short)(sp - getSkillValue(0, true)));
          }
          else
          {
            showMessage(notEnoughSpText, centerX - 50, centerY - 10, 100, 20, 5);
          }

        }
        else if (selectedSkill[0] == 3) {
          if (sp >= getSkillValue(2, true)) {
            sp = ((short)(sp - getSkillValue(2, true)));

            playerAction = 6;

            animFrame = 0;
          } else {
            showMessage(notEnoughSpText, centerX - 50, centerY - 10, 100, 20, 5);
          }
        }
      }
    }

    /**
     * Skill table lookup. skillStats holds 20 shorts per skill: ten (cost, value) pairs, one pair
     * for each level from 1 to 10. The index works out to skillIndex*20 + (level-1)*2, plus 1 when
     * the value is wanted instead of the cost. Example: skill 0 at level 1 costs skillStats[0] =
     * 12 SP, and skill 3 at level 1 reads skillStats[61] = 7 as its value. A level of 0 means
     * learned but never upgraded, and it yields 0, as does -1, not learned.
     */
    final int getSkillValue(int skillIndex, boolean forManaCost) {
      if ((skillLevels[skillIndex] == -1) || (skillLevels[skillIndex] == 0))
        return 0;
      return skillStats[(skillIndex * 20 + (skillLevels[skillIndex] - 1) * 2 + (forManaCost ? 0 : 1))];
    }

    final int maxHp()
    {
      // VIT 5 at level 10 gives 35 + 20 + 2 * 12 = 79; a new character (VIT 1, level 1) has 39.
      return 35 + vitality * 4 + 2 * (level * vitality / 4);
    }

    final int maxSp() {
      // INT adds only in steps of 10: at level 10, INT 9 gives 20 and INT 12 gives 50.
      return 10 + 3 * (level * (intelligence / 10)) + level;
    }

    /**
     * Minimum and maximum attack are 90% and 110% of the weapon value plus twice STR, with integer
     * division.
     */
    final int minAttack() {
      int weapon = 0;
      if (equippedItems[0] != 0) {
        weapon = itemData[((equippedItems[0] - 1) * 4 + 3)];
      }

      return (weapon + (strength << 1)) * 90 / 100;
    }

    final int maxAttack() {
      int weapon = 0;
      if (equippedItems[0] != 0) {
        weapon = itemData[((equippedItems[0] - 1) * 4 + 3)];
      }

      return (weapon + (strength << 1)) * 110 / 100;
    }

    /**
     * Midpoint of the range, shown as ATK in the status panel.
     */
    final int averageAttack() {
      return minAttack() + (maxAttack() - minAttack() >> 1);
    }

    final int defense() {
      int def = 0;
      if (equippedItems[1] != 0) {
        def = itemData[((equippedItems[1] - 1) * 4 + 3)];
      }

      // A Guard (value 10) with DEX 4 at level 7 gives 10 + 4 + 2 = 16.
      return def + dexterity + level / 3;
    }

    final int dodgeRate() {
      // LUK 7 gives 10 + 3 = 13 percent.
      return 10 + luck * 50 / 100;
    }

    final int critRate() {
      // AGI 10 gives 15 + 7 = 22 percent.
      return 15 + agility * 70 / 100;
    }

    final void gainExp(int amount) {
      exp = ((short)(exp + amount));
      // Exp needed to pass the level: more than 9 at level 1, 14 at level 4 and 320 at level 10. A
      // level-up discards any surplus and gives one stat point and one skill point with a full
      // heal; the level stops at 50.
      int needed = level * level * level / 2 - 2 * (level * level) + level + 10;

      if ((exp > needed) && (level < 50)) {
        SoundManager.getInstance().play(1);

        addEffect(3, playerX, playerY - 30);
        exp = 0;
        level = ((short)(level + 1));
        statPoints = ((byte)(statPoints + 1));
        upgradePoints = ((byte)(upgradePoints + 1));
        hp = ((short)maxHp());
        sp = ((short)maxSp());
      } else {
        SoundManager.getInstance().play(0);
      }
    }

    final int weightLimit() {
      int skillBonus = getSkillValue(1, false);

      // A new character carries up to 400 + 30 + 5 = 435; skill 1 adds its value once upgraded, 50
      // at level 1.
      return 400 + strength * 30 + level * 5 + skillBonus;
    }

    final void recalcWeight() {
      weight = 0;
      // Sum of weight times count: the starting 3 Red Potions (20 each) and 1 Blue Potion (30)
      // weigh 90.
      for (int i = 0; i < itemNames.length; i++) {
        if (itemCounts[i] != 0)
          weight = ((short)(weight + itemData[(i * 4 + 1)] * itemCounts[i]));
      }
    }

    /**
     * Builds a new character: every stat 1 with 24 points to spend, 500 zeny, 3 Red Potions and 1
     * Blue Potion, level 1 and full HP and SP (39 and 11), with no skills, equipment or quest
     * progress.
     */
    final void resetGame() {
      upgradePoints = 0;
      statPoints = 24;
      strength = 1;
      vitality = 1;
      intelligence = 1;
      luck = 1;
      dexterity = 1;
      agility = 1;
      exp = 0;
      for (int i = 0; i < skillLevels.length; i++) {
        skillLevels[i] = -1;
      }
      for (int i = 0; i < itemCounts.length; i++) {
        itemCounts[i] = 0;
      }
      itemCounts[0] = 3;
      itemCounts[1] = 1;
      selectedSkill[0] = 0;
      selectedSkill[1] = 0;
      equippedItems[0] = 0;
      equippedItems[1] = 0;
      questStage = 0;
      questStep = 0;
      killCount = 0;

      level = 1;
      zeny = 500;
      hp = ((short)maxHp());
      sp = ((short)maxSp());

      recalcWeight();
    }

    /**
     * Writes every field as an int in a fixed order that loadGame must read back in exactly the
     * same order. Only the shortcut entry of selectedSkill is kept. Any failure is ignored.
     */
    final void saveGame() {
      try {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream outputStream = new DataOutputStream(baos);

        outputStream.writeInt(this.weight);
        outputStream.writeInt(this.zeny);
        outputStream.writeInt(this.level);
        outputStream.writeInt(this.exp);
        outputStream.writeInt(this.hp);
        outputStream.writeInt(this.sp);
        outputStream.writeInt(this.statPoints);
        outputStream.writeInt(this.upgradePoints);
        outputStream.writeInt(this.strength);
        outputStream.writeInt(this.dexterity);
        outputStream.writeInt(this.intelligence);
        outputStream.writeInt(this.vitality);
        outputStream.writeInt(this.luck);
        outputStream.writeInt(this.agility);
        for (int i = 0; i < skillLevels.length; i++) {
          outputStream.writeInt(this.skillLevels[i]);
        }
        for (int i = 0; i < itemCounts.length; i++) {
          outputStream.writeInt(this.itemCounts[i]);
        }
        outputStream.writeInt(this.selectedSkill[0]);
        outputStream.writeInt(this.equippedItems[0]);
        outputStream.writeInt(this.equippedItems[1]);
        outputStream.writeInt(this.questStage);
        outputStream.writeInt(this.questStep);
        outputStream.writeInt(this.killCount);
        outputStream.close();
        baos.close();

        byte[] data = baos.toByteArray();

        RecordStore store = RecordStore.openRecordStore("RagMerchant", true);

        // The store keeps one record: it is added when the store is empty and replaced as record 1
        // afterwards, the ID the first added record receives.
        if (store.getNumRecords() == 0) {
          store.addRecord(data, 0, data.length);
        }
        else {
          store.setRecord(1, data, 0, data.length);
        }

        store.closeRecordStore();
        System.gc();
      }
      catch (Exception e) {
      }
    }

    /**
     * Reads the fields back in the order saveGame wrote them and recomputes weight.
     */
    final void loadGame() {
      try {
        RecordStore store = RecordStore.openRecordStore("RagMerchant", true);

        byte[] data;
        try {
          // Throws when no record 1 exists; the catch then leaves every field as it was.
          data = store.getRecord(1);
        }
        finally {
          store.closeRecordStore();
        }

        ByteArrayInputStream stream = new ByteArrayInputStream(data);
        DataInputStream inputStream = new DataInputStream(stream);

        this.weight = ((short)inputStream.readInt());
        this.zeny = inputStream.readInt();
        this.level = ((short)inputStream.readInt());
        this.exp = ((short)inputStream.readInt());
        this.hp = ((short)inputStream.readInt());
        this.sp = ((short)inputStream.readInt());
        this.statPoints = ((byte)inputStream.readInt());
        this.upgradePoints = ((byte)inputStream.readInt());
        this.strength = ((byte)inputStream.readInt());
        this.dexterity = ((byte)inputStream.readInt());
        this.intelligence = ((byte)inputStream.readInt());
        this.vitality = ((byte)inputStream.readInt());
        this.luck = ((byte)inputStream.readInt());
        this.agility = ((byte)inputStream.readInt());
        for (int i = 0; i < skillLevels.length; i++) {
          skillLevels[i] = ((byte)inputStream.readInt());
        }
        for (int i = 0; i < itemCounts.length; i++) {
          itemCounts[i] = ((byte)inputStream.readInt());
        }
        selectedSkill[0] = ((byte)inputStream.readInt());

        equippedItems[0] = ((byte)inputStream.readInt());
        equippedItems[1] = ((byte)inputStream.readInt());
        this.questStage = ((byte)inputStream.readInt());
        this.questStep = ((byte)inputStream.readInt());
        this.killCount = ((byte)inputStream.readInt());
        inputStream.close();
        stream.close();
        recalcWeight();
      }
      catch (Exception e) {
      }
      // no saved game was found
      if (level == 0)
        resetGame();
    }

    /**
     * Stores the two option flags as one record, added or replaced as record 1 like saveGame.
     */
    final void saveOptions()
    {
      try {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream outputStream = new DataOutputStream(baos);
        outputStream.writeBoolean(soundOn);
        outputStream.writeBoolean(speedFast);
        outputStream.close();
        baos.close();
        byte[] data = baos.toByteArray();
        RecordStore store = RecordStore.openRecordStore("RagMOption", true);

        if (store.getNumRecords() == 0) {
          store.addRecord(data, 0, data.length);
        }
        else {
          store.setRecord(1, data, 0, data.length);
        }
        store.closeRecordStore();
        System.gc();
      }
      catch (Exception e) {
      }
    }

    /**
     * On a first run the store is empty, getRecord fails and the constructor's defaults stay.
     */
    final void loadOptions() {
      try {
        RecordStore store = RecordStore.openRecordStore("RagMOption", true);

        byte[] data;
        try {
          data = store.getRecord(1);
        }
        finally {
          store.closeRecordStore();
        }

        ByteArrayInputStream stream = new ByteArrayInputStream(data);
        DataInputStream inputStream = new DataInputStream(stream);

        soundOn = inputStream.readBoolean();
        speedFast = inputStream.readBoolean();
        inputStream.close();
        stream.close();
        recalcWeight();
      } catch (Exception e) {
      }
    }
}
