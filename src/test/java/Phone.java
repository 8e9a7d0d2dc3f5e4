/*
 * Test harness that runs BlackWidow in a headless MicroEmulator and acts as the player. key sends
 * press and release events; menu, pick and menuSize work the menu by watching where its black
 * selection bar sits; pixel and shows read the emulator's screen image. State decodes and
 * re-encodes the game's saveGame bytes. A test reads the running game through state and sets up
 * any scene through load, which stores the bytes as the saved game and picks Load game. The static
 * canvas, set by game, is used by state and load, so a game must have been shown before either is
 * called.
 */
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import org.microemu.DisplayAccess;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEMutableImage;

import com.jalderia.bw.motorola.BlackWidowCanvas;

/**
 * Runs the BlackWidow MIDlet in MicroEmulator, headless, with the Motorola device file, and plays it as a player
 * would: keys in; the emulator's screen and the game's own saveGame bytes out.
 */
class Phone {
  /**
   * Key codes sent to the emulator's display; tests use SOFT1 to open the menu during play.
   */
  static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT1 = -21;
  static final int BLACK = 0x000000, WHITE = 0xFFFFFF, GREEN = 0x00FF00;
  // The canvas starts 22 pixels down the emulator's screen
  static final int TOP = 22;

  /** Start a fresh BlackWidow with no saved game, and wait for its menu */
  static void start() throws Exception {
    // The first call boots the emulator, which starts BlackWidow itself; later calls delete the
    // saved game and start the MIDlet again.
    if(MIDletBridge.getMicroEmulator() == null) {
      Headless.main(new String[] {"--appclassloader", "system", "--device", "org/microemu/device/default/motorola.xml", "BlackWidow"});
    } else {
      try {
        RecordStore.deleteRecordStore("savegame");
      } catch(Exception e) {
      }
      restart();
    }
    menu();
  }

  /** Start BlackWidow again, as the player does from the emulator's launcher */
  static void restart() throws Exception {
    // startMidlet is not public, so it is reached by reflection and made accessible.
    Method start = Common.class.getDeclaredMethod("startMidlet", Class.class, MIDletAccess.class);
    start.setAccessible(true);
    start.invoke(MIDletBridge.getMicroEmulator(), BlackWidow.class, MIDletBridge.getMIDletAccess());
    menu();
  }

  static boolean running() {
    // False once the MIDlet has exited.
    return MIDletBridge.getCurrentMIDlet() instanceof BlackWidow;
  }

  static MIDletAccess midlet() {
    return MIDletBridge.getMIDletAccess();
  }

  static Displayable current() {
    DisplayAccess display = midlet().getDisplayAccess();
    // Null while the MIDlet has no display access.
    return display == null ? null : display.getCurrent();
  }

  static void until(Callable<Boolean> condition) throws Exception {
    // Polls every 20 ms for up to 15 s, then fails with an AssertionError; exceptions from the
    // condition pass straight out.
    long end = System.currentTimeMillis() + 15000;
    while(!condition.call()) {
      if(System.currentTimeMillis() > end) {
        throw new AssertionError("timed out");
      }
      Thread.sleep(20);
    }
  }

  static void key(int keyCode) throws Exception {
    // The pauses after the press and after the release give the game's threads time to act before
    // the next event.
    midlet().getDisplayAccess().keyPressed(keyCode);
    Thread.sleep(40);
    midlet().getDisplayAccess().keyReleased(keyCode);
    Thread.sleep(40);
  }

  /** Wait for the menu to be shown */
  static void menu() throws Exception {
    // The menu is a Canvas other than the game's with a black bar on it, which also means it has
    // been painted.
    until(() -> running() && current() instanceof javax.microedition.lcdui.Canvas && !(current() instanceof BlackWidowCanvas) && barY() >= 0);
  }

  /** Pick the menu's entry at index */
  static void pick(int index) throws Exception {
    menu();
    // Counts on the selection being on the first entry whenever the menu or the difficulties are
    // shown.
    for(int loop = 0; loop < index; loop++) {
      key(DOWN);
    }
    key(FIRE);
  }

  /** The number of entries in the menu, counted by moving the selection until it comes back to the first */
  static int menuSize() throws Exception {
    menu();
    // The menu wraps from its last entry to the first, so the count is the number of DOWN presses
    // that bring the bar back. Each step waits for the bar to move, so a one-entry menu would time
    // out. The selection ends where it started.
    int first = barY();
    int count = 0;
    do {
      int before = barY();
      key(DOWN);
      until(() -> barY() != before);
      count++;
    } while(barY() != first);
    return count;
  }

  /** Top of the selected entry's bar in the menu, or -1 */
  static int barY() {
    // The first black row in column 1 is taken as the bar's top; rows 0 to 175 are searched.
    for(int y = 0; y < 176; y++) {
      if(pixel(1, y) == BLACK) {
        return y;
      }
    }
    return -1;
  }

  /** Colour of a pixel of the canvas, as the emulator's screen shows it */
  static int pixel(int x, int y) {
    J2SEDeviceDisplay display = (J2SEDeviceDisplay)DeviceFactory.getDevice().getDeviceDisplay();
    // The mask drops the alpha byte, leaving 0xRRGGBB to compare with the constants above; TOP
    // shifts canvas y to screen y.
    return ((BufferedImage)((J2SEMutableImage)display.getDisplayImage()).getImage()).getRGB(x, TOP + y) & 0xFFFFFF;
  }

  /** Whether any pixel of the canvas in the rectangle has the colour */
  static boolean shows(int colour, int x, int y, int width, int height) {
    for(int px = x; px < x + width; px++) {
      for(int py = y; py < y + height; py++) {
        // Returns at the first matching pixel.
        if(pixel(px, py) == colour) {
          return true;
        }
      }
    }
    return false;
  }

  // The game's canvas, once shown
  static BlackWidowCanvas canvas;

  /** Wait for the game canvas to be shown */
  static BlackWidowCanvas game() throws Exception {
    until(() -> current() instanceof BlackWidowCanvas);
    canvas = (BlackWidowCanvas)current();
    return canvas;
  }

  /** New game from the start menu, at a difficulty */
  static BlackWidowCanvas newGame(int difficulty) throws Exception {
    start();
    // No game is running after start, so New game is the first entry and index 0 opens the
    // difficulties.
    pick(0);
    pick(difficulty);
    return game();
  }

  /** The running game's state, read through its own saveGame */
  static State state() throws Exception {
    // saveGame is called with a null gauge.
    return new State(canvas.saveGame(null));
  }

  /** Store a game as the saved one and pick Load game from the menu (opened with the soft key during play) */
  static BlackWidowCanvas load(State state) throws Exception {
    byte[] rec = state.bytes();
    RecordStore store = RecordStore.openRecordStore("savegame", true);
    // Same as BSMenu's Save: add record 1 the first time, overwrite it afterwards.
    if(store.getNumRecords() == 0) {
      store.addRecord(rec, 0, rec.length);
    } else {
      store.setRecord(1, rec, 0, rec.length);
    }
    store.closeRecordStore();
    boolean inGame = current() instanceof BlackWidowCanvas;
    if(inGame) {
      key(SOFT1);
    }
    // During play the menu is Continue, Save, New, Load, Exit, so Load is 3; otherwise it is New,
    // Load, Exit, so Load is 1.
    pick(inGame ? 3 : 1);
    // Waits until the loaded game reports exactly the stored bytes.
    until(() -> current() instanceof BlackWidowCanvas && Arrays.equals(canvas.saveGame(null), rec));
    return canvas;
  }

  /** Press a key and wait until the game has left its level banner and is running */
  static void play(int keyCode) throws Exception {
    key(keyCode);
    // Seeing time rise means the game is running again after the key.
    int time = state().time;
    until(() -> state().time > time);
  }

  /** The fields of saveGame's bytes */
  static class State {
    /**
     * Field order mirrors saveGame's bytes. readByte sign-extends, so byte fields above 127 come
     * back negative.
     */
    int level, difficulty, lives, stunners, x, y, move, line, lifeAt, stunnerAt, score, time, fruitTimer;
    int[][] lines;
    boolean[] filled;
    int baddyX, baddyY, baddyLine, baddyMove;
    int[][] fruit;

    State(byte[] rec) throws IOException {
      DataInputStream in = new DataInputStream(new ByteArrayInputStream(rec));
      level = in.readByte();
      difficulty = in.readByte();
      lives = in.readByte();
      stunners = in.readByte();
      x = in.readInt();
      y = in.readInt();
      move = in.readByte();
      line = in.readByte();
      lifeAt = in.readInt();
      stunnerAt = in.readInt();
      score = in.readInt();
      time = in.readInt();
      fruitTimer = in.readInt();
      // The bytes hold no line count; it is the first byte of the level's resource, for example
      // /Levels/level0.txt for level 0. That is why level must be read first.
      int count = BlackWidowCanvas.class.getResourceAsStream("/Levels/level" + level + ".txt").read();
      lines = new int[count][4];
      filled = new boolean[count];
      for(int loop = 0; loop < count; loop++) {
        for(int field = 0; field < 4; field++) {
          lines[loop][field] = in.readInt();
        }
        filled[loop] = in.readBoolean();
      }
      baddyX = in.readInt();
      baddyY = in.readInt();
      baddyLine = in.readByte();
      baddyMove = in.readByte();
      // One byte counts the fruit; each fruit is x and y as ints and a third value as a byte.
      fruit = new int[in.readByte()][3];
      for(int loop = 0; loop < fruit.length; loop++) {
        fruit[loop] = new int[] {in.readInt(), in.readInt(), in.readByte()};
      }
    }

    /**
     * Writes the same layout the constructor reads, without the line count. lines must therefore
     * have as many entries as the level file gives, and filled as many as lines.
     */
    byte[] bytes() throws IOException {
      ByteArrayOutputStream bOut = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(bOut);
      out.writeByte(level);
      out.writeByte(difficulty);
      out.writeByte(lives);
      out.writeByte(stunners);
      out.writeInt(x);
      out.writeInt(y);
      out.writeByte(move);
      out.writeByte(line);
      out.writeInt(lifeAt);
      out.writeInt(stunnerAt);
      out.writeInt(score);
      out.writeInt(time);
      out.writeInt(fruitTimer);
      for(int loop = 0; loop < lines.length; loop++) {
        for(int field = 0; field < 4; field++) {
          out.writeInt(lines[loop][field]);
        }
        out.writeBoolean(filled[loop]);
      }
      out.writeInt(baddyX);
      out.writeInt(baddyY);
      out.writeByte(baddyLine);
      out.writeByte(baddyMove);
      // writeByte keeps only the low 8 bits, so more than 127 fruit would read back as a negative
      // count.
      out.writeByte(fruit.length);
      for(int loop = 0; loop < fruit.length; loop++) {
        out.writeInt(fruit[loop][0]);
        out.writeInt(fruit[loop][1]);
        out.writeByte(fruit[loop][2]);
      }
      return bOut.toByteArray();
    }
  }
}
