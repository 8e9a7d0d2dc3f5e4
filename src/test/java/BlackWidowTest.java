/*
 * JUnit tests that play BlackWidow end to end through Phone's helpers. Each test starts the MIDlet
 * afresh, steers it with key presses and menu picks, and checks results two ways: by decoding the
 * canvas's saveGame bytes into a State, and by reading pixels of the emulator's screen. To set up
 * a scene, a test edits a State and hands it to load, which stores it as the saved game and picks
 * Load game. Every scenario therefore runs through the player's own load path. Timing relies on
 * polling with until and on short sleeps.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

import com.jalderia.bw.motorola.BlackWidowCanvas;

/**
 * The game played through the real MIDlet in the emulator. Level 1's map is a box of
 * seven lines, 20 to 140 px each way, drawn 13 px right and 9 px down the canvas; line 0 runs from (20,20) to (80,20).
 */
public class BlackWidowTest extends Phone {

  /** Level 2's map, with every line unwalked */
  static State levelTwo() throws Exception {
    // Starts from the running game's state, so every field not set below keeps the value it had
    // there.
    State state = state();
    state.level = 1;
    state.lines = new int[12][4];
    state.filled = new boolean[12];
    for(int loop = 0; loop < 12; loop++) {
      state.lines[loop][3] = loop < 6 ? 70 : 80;
    }
    state.x = 20;
    state.y = 10;
    state.line = 0;
    state.baddyX = 160;
    state.baddyY = 170;
    state.baddyLine = 5;
    return state;
  }

  /** Whether a point lies on level 1's map */
  static boolean onMap(int x, int y) {
    // && binds tighter than ||. A point is on the map if it lies on a vertical at x 20, 80 or 140
    // between y 20 and 140, or on the top or bottom edge between x 20 and 140. Example: (50, 20)
    // is on it, (50, 80) is not.
    return (x == 20 || x == 80 || x == 140) && y >= 20 && y <= 140 || (y == 20 || y == 140) && x >= 20 && x <= 140;
  }

  @Test
  public void startShowsTheMenuInItsTwoColours() throws Exception {
    start();
    // barY is the top of the selected entry's black bar in column 1. The row above the bar is
    // background, the bar holds white text, and the entry below has black text.
    int bar = barY();
    assertEquals(WHITE, pixel(1, bar - 2));
    assertTrue(shows(WHITE, 40, bar, 96, 10));
    assertTrue(shows(BLACK, 40, bar + 16, 96, 14));
  }

  @Test
  public void newGameFillsTheLoaderThenShowsLevelOne() throws Exception {
    start();
    // A fresh menu is New game, Exit, so index 0 opens the difficulties; DOWN then selects
    // difficulty 1.
    pick(0);
    key(DOWN);
    // Only the press is sent, with none of key's sleeps, so the polling below starts at once and
    // finds the loading Form while it is still up.
    midlet().getDisplayAccess().keyPressed(FIRE);
    Displayable loading;
    long end = System.currentTimeMillis() + 5000;
    while(!((loading = current()) instanceof Form) && System.currentTimeMillis() < end) {
      Thread.yield();
    }
    // The Form's first item is the menu's Gauge, which must reach 100 by the time the canvas is
    // shown.
    Gauge loader = (Gauge)((Form)loading).get(0);
    game();
    assertEquals(100, loader.getValue());
    State state = state();
    assertEquals(0, state.level);
    assertEquals(1, state.difficulty);
    assertEquals(3, state.lives);
    assertEquals(1, state.stunners);
    assertEquals(0, state.score);
    until(() -> pixel(13 + 50, 9 + 20) == BLACK && shows(BLACK, 64, 78, 24, 24));
    Thread.sleep(2500);
    assertFalse("the Level 1 banner goes", shows(BLACK, 64, 78, 24, 24));
  }

  @Test
  public void spiderWalksTurnsAtJointsStopsAndFillsLines() throws Exception {
    newGame(0);
    // play waits until the game's time advances; UP leaves the spider at y 20.
    play(UP);
    assertEquals(20, state().y);
    key(RIGHT);
    until(() -> state().x == 80);
    assertTrue(state().filled[0]);
    assertEquals(GREEN, pixel(13 + 50, 9 + 20));
    key(DOWN);
    until(() -> state().y >= 30);
    key(Canvas.KEY_NUM3);
    State stopped = state();
    Thread.sleep(300);
    assertEquals(stopped.y, state().y);
    assertEquals(5, stopped.line);
    assertFalse(stopped.filled[5]);
  }

  @Test
  public void fireStunsTheEnemyWhileAStunnerLasts() throws Exception {
    newGame(0);
    // FIRE spends the only stunner.
    play(FIRE);
    State stunned = state();
    assertEquals(0, stunned.stunners);
    // For 1.5 s the enemy stays where it was; after that it moves again.
    Thread.sleep(1500);
    assertEquals(stunned.baddyX, state().baddyX);
    assertEquals(stunned.baddyY, state().baddyY);
    until(() -> state().baddyX != stunned.baddyX || state().baddyY != stunned.baddyY);
    // With no stunner left, KEY_NUM1 must not stop the enemy: each 100 ms check finds it has moved
    // and is still on the map.
    key(Canvas.KEY_NUM1);
    for(int loop = 0; loop < 10; loop++) {
      State walking = state();
      assertTrue(onMap(walking.baddyX, walking.baddyY));
      Thread.sleep(100);
      assertTrue("no stunner left", walking.baddyX != state().baddyX || walking.baddyY != state().baddyY);
    }
    assertEquals(0, state().stunners);
  }

  @Test
  public void fruitScoresGivesBonusesAndSpawnsUpToFive() throws Exception {
    newGame(0);
    State state = state();
    state.score = 2950;
    state.lifeAt = 3000;
    state.stunnerAt = 3000;
    state.fruit = new int[][] {{28, 20, 0}};
    load(state);
    play(RIGHT);
    until(() -> state().fruit.length == 0);
    State scored = state();
    assertEquals(3000, scored.score);
    assertEquals(4, scored.lives);
    assertEquals(2, scored.stunners);
    assertEquals(6000, scored.lifeAt);
    assertEquals(3750, scored.stunnerAt);
    // Something black then appears in the strip at the top of the canvas.
    until(() -> shows(BLACK, 30, 3, 116, 20));

    // Reuses the edited state, still at score 2950, with four fruit already on the map at (140,
    // 80).
    state.x = 50;
    state.fruitTimer = 245;
    state.fruit = new int[][] {{140, 80, 0}, {140, 80, 1}, {140, 80, 2}, {140, 80, 0}};
    load(state);
    // KEY_NUM3 keeps the spider still while fruitTimer counts down from 245; once it has dropped,
    // a fifth fruit must exist at a point on the map.
    play(Canvas.KEY_NUM3);
    until(() -> state().fruitTimer < 245);
    int[] spawned = state().fruit[4];
    assertTrue(onMap(spawned[0], spawned[1]));
    // With five fruit already present, the count must stay at five.
    state.fruit = new int[][] {{140, 80, 0}, {140, 80, 1}, {140, 80, 2}, {140, 80, 0}, {140, 80, 1}};
    load(state);
    play(Canvas.KEY_NUM3);
    until(() -> state().fruitTimer < 245);
    assertEquals(5, state().fruit.length);
  }

  @Test
  public void enemyTouchCostsALifeAndTheLastEndsTheGame() throws Exception {
    newGame(0);
    State state = state();
    // The spider came from the joint at (80,20) to (50,20); the enemy is just behind it
    state.x = 50;
    state.lines[0] = new int[] {31, 30, 0, 30};
    state.lives = 2;
    state.baddyX = 60;
    state.baddyY = 20;
    state.baddyLine = 0;
    state.baddyMove = 2;
    load(state);
    play(Canvas.KEY_NUM3);
    // A touch costs one life and puts the spider back at (20, 20) and the enemy at (140, 140).
    until(() -> state().lives == 1 && state().x == 20);
    State restarted = state();
    assertEquals(20, restarted.y);
    assertEquals(140, restarted.baddyX);
    assertEquals(140, restarted.baddyY);
    Thread.sleep(1200);
    key(RIGHT);
    until(() -> state().x > 25);
    assertFalse("walking from the start fills only what is walked", state().filled[0]);

    // The same scene with one life left ends the game. lives drops to 0, something black shows at
    // the top, and the menu returns without Continue or Save. Load game is still offered, because
    // load left a record behind.
    state.lives = 1;
    load(state);
    play(Canvas.KEY_NUM3);
    until(() -> state().lives == 0);
    until(() -> shows(BLACK, 30, 3, 116, 20));
    menu();
    assertEquals("New game, Load game, Exit", 3, menuSize());
  }

  /** Load the level with every line filled but 5 px of line 0, the spider walking right there */
  static void nearlyCleared(State state) throws Exception {
    java.util.Arrays.fill(state.filled, true);
    state.filled[0] = false;
    state.x = 20 + state.lines[0][3] - 5;
    state.lines[0] = new int[] {state.x - 21, state.x - 20, state.x - 20, state.lines[0][3]};
    load(state);
    play(RIGHT);
  }

  @Test
  public void clearedLevelsLeadToTheNextAndBackToTheFirst() throws Exception {
    newGame(0);
    nearlyCleared(state());
    until(() -> shows(BLACK, 30, 3, 116, 20));
    // Clearing level index 0 leads to index 1, scores at least 100 and starts the spider at (20,
    // 10).
    until(() -> state().level == 1);
    State next = state();
    assertTrue(next.score >= 100);
    assertEquals(20, next.x);
    assertEquals(10, next.y);

    // Clearing index 1 leads back to index 0, with the start at (20, 20).
    nearlyCleared(levelTwo());
    until(() -> state().level == 0);
    assertEquals(20, state().x);
    assertEquals(20, state().y);
  }

  @Test
  public void softKeyOpensTheMenuAndContinueResumesTheGame() throws Exception {
    newGame(0);
    play(RIGHT);
    // SOFT1 opens the menu, and the game holds still: x stays put for 300 ms.
    key(SOFT1);
    menu();
    State paused = state();
    Thread.sleep(300);
    assertEquals(paused.x, state().x);
    assertEquals("Continue, Save game, New game, Exit", 4, menuSize());
    // Continue resumes exactly where the game stopped, and keys move the spider again.
    pick(0);
    game();
    assertEquals(paused.x, state().x);
    key(RIGHT);
    until(() -> state().x > paused.x);
  }

  @Test
  public void savedGameSurvivesClosingTheGame() throws Exception {
    newGame(0);
    play(RIGHT);
    until(() -> state().x >= 30);
    key(SOFT1);
    // After Save game a record exists, so the menu is Continue, Save, New, Load, Exit, and index 4
    // is Exit.
    pick(1);
    menu();
    // The game is frozen behind the menu, so its bytes now equal what Save stored.
    byte[] saved = canvas.saveGame(null);
    pick(4);
    until(() -> !running());
    // After restart there is no game but there is a record, so the menu is New game, Load game,
    // Exit.
    restart();
    assertEquals("New game, Load game, Exit", 3, menuSize());
    RecordStore store = RecordStore.openRecordStore("savegame", false);
    assertArrayEquals(saved, store.getRecord(1));
    store.closeRecordStore();
  }

  @Test
  public void loadGameResumesWhereItWasSavedAndRedrawsTheTrail() throws Exception {
    start();
    // A fresh start offers only New game and Exit; the two pick(0) calls choose New game and then
    // difficulty 0.
    assertEquals("nothing saved to load", 2, menuSize());
    pick(0);
    pick(0);
    game();
    play(RIGHT);
    until(() -> state().x >= 40);
    // The spider stops at x 40 or more and the game is saved. Continue then walks on to 80, and
    // Load game (index 3 while a save exists) must bring the spider back.
    key(Canvas.KEY_NUM3);
    key(SOFT1);
    pick(1);
    State saved = state();
    pick(0);
    key(RIGHT);
    until(() -> state().x == 80);
    key(SOFT1);
    pick(3);
    until(() -> current() instanceof BlackWidowCanvas && state().x == saved.x);
    assertEquals(saved.lines[0][2], state().lines[0][2]);
    Thread.sleep(200);
    assertEquals(GREEN, pixel(13 + 30, 9 + 20));
    assertEquals(BLACK, pixel(13 + 75, 9 + 20));
  }

  @Test
  public void phonePauseStopsTheGameUntilContinue() throws Exception {
    newGame(0);
    play(RIGHT);
    // pauseApp is called straight from the test, and the game's time counter must stop.
    midlet().pauseApp();
    State paused = state();
    Thread.sleep(300);
    assertEquals(paused.time, state().time);
    // startApp shows the canvas again with the banner up but still paused: RIGHT moves nothing
    // until the menu's Continue.
    midlet().startApp();
    until(() -> current() instanceof BlackWidowCanvas && shows(BLACK, 64, 78, 24, 24));
    key(RIGHT);
    Thread.sleep(300);
    assertEquals(paused.x, state().x);
    key(SOFT1);
    pick(0);
    play(RIGHT);
    until(() -> state().x > paused.x);
  }

  @Test
  public void exitEndsTheGameAndTheMidlet() throws Exception {
    BlackWidowCanvas canvas = newGame(0);
    play(RIGHT);
    // After destroyApp the game is stopped: time read through saveGame no longer advances.
    midlet().destroyApp(true);
    Thread.sleep(100);
    State ended = new State(canvas.saveGame(null));
    Thread.sleep(300);
    assertEquals(ended.time, new State(canvas.saveGame(null)).time);

    // start deleted the save, so the running game's menu is Continue, Save, New, Exit, and index 3
    // exits the MIDlet.
    newGame(0);
    key(SOFT1);
    pick(3);
    until(() -> !running());
  }

  @Test
  public void statusBarIsDrawnUnderTheMap() throws Exception {
    newGame(0);
    load(levelTwo());
    // Level 2's map reaches y 170, under the status bar: only its line at y 90 shows
    until(() -> pixel(3 + 50, 90) == BLACK);
    assertEquals(WHITE, pixel(3 + 50, 170));
  }
}
