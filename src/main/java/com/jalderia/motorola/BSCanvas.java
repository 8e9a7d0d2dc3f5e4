/*
 * Holds what every game canvas shares with the menu MIDlet: texts and their font attributes read
 * from /lang.txt, a score, a paused flag, and sound and vibration switches. The menu sets
 * commandListener, the switches and display, then drives the game through the abstract methods.
 * The canvas reports back by handing the four static commands to commandListener.
 */
package com.jalderia.motorola;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Gauge;

/**
 * Base class of a game's canvas: its texts, the commands it hands to the menu and what the menu calls on it
 */
public abstract class BSCanvas extends Canvas {
  // Commands handed to the commandListener
  public static final Command DISPLAY_CANVAS = new Command("Canvas", Command.SCREEN, 1);
  /**
   * commandAction matches these by identity. DISPLAY_MENU brings up the menu. LEVEL_ENDED makes
   * the menu load the next level on the thread that sent it. GAME_ENDED ends the game and shows
   * the menu.
   */
  public static final Command DISPLAY_MENU = new Command("Menu", Command.SCREEN, 1);
  public static final Command LEVEL_ENDED = new Command("Level ended", Command.SCREEN, 1);
  public static final Command GAME_ENDED = new Command("Game ended", Command.SCREEN, 1);

  // The menu that is told of the commands
  protected CommandListener commandListener;
  // Game score
  protected int score;
  // Is the game paused by the phone?
  protected boolean paused;
  // Texts and the font attribute (style and size) of each, read from /lang.txt
  protected String[] langT;
  /**
   * langA[i] is the font attribute of langT[i]; both have one slot per line of the resource.
   */
  protected int[] langA;

  // Sound and vibration switches and the display they use: set by the menu
  boolean soundOn, vibrationOn;
  /**
   * Refreshed on every startApp, and used by playSound and vibrate.
   */
  Display display;

  // Random number generator
  private static final Random random = new Random();

  /**
   * Create a new canvas and read its texts
   */
  public BSCanvas(int size) {
    try {
      // Each line of the resource is a font attribute, one space, and the text
      InputStream in = getClass().getResourceAsStream("/lang.txt");
      ByteArrayOutputStream bOut = new ByteArrayOutputStream();
      // The whole file is gathered first so that it can be decoded as UTF-8 in one go.
      for(int b = in.read(); b != -1; b = in.read()) {
        bOut.write(b);
      }
      in.close();
      String text = new String(bOut.toByteArray(), "UTF-8");

      Vector entries = new Vector();
      int lineStart = 0;
      // Only text ended by '\n' becomes an entry, so the file's last line needs its newline; a
      // '\r' before it would stay in the text.
      for(int loop = 0; loop < text.length(); loop++) {
        if(text.charAt(loop) == '\n') {
          entries.addElement(text.substring(lineStart, loop));
          lineStart = loop + 1;
        }
      }

      langT = new String[entries.size()];
      langA = new int[entries.size()];
      for(int loop = 0; loop < langT.length; loop++) {
        String entry = (String)entries.elementAt(loop);
        // Everything before the first space must be a plain decimal int. Example: the line "17 New
        // game" gives attribute 17 and text "New game".
        int space = entry.indexOf(' ');
        langA[loop] = Integer.parseInt(entry.substring(0, space));
        langT[loop] = entry.substring(space + 1);
      }
    } catch(IOException e) {
    }
  }

  /**
   * The system font for an attribute: a Font style or'ed with a Font size
   */
  public Font getFont(int attribute) {
    // SIZE_SMALL and SIZE_LARGE are separate bits and SIZE_MEDIUM is 0, so masking splits the
    // attribute. 17 gives style 1 (bold) and size 16 (large); 2 has no size bit and gives italic,
    // medium.
    int sizes = Font.SIZE_SMALL | Font.SIZE_LARGE;
    return Font.getFont(Font.FACE_SYSTEM, attribute & ~sizes, attribute & sizes);
  }

  /**
   * A random int from 0 to n-1
   */
  public static int getRandom(int n) {
    // Random.nextInt throws for an n of zero or less.
    return random.nextInt(n);
  }

  /**
   * Play a sound, if sounds are switched on: the device's own alert sound
   */
  public void playSound(Object sound) {
    if(soundOn) {
      AlertType.INFO.playSound(display);
    }
  }

  /**
   * Vibrate for the duration in milliseconds, if vibration is switched on
   */
  public void vibrate(int strength, int duration) {
    if(vibrationOn) {
      display.vibrate(duration);
    }
  }

  /**
   * Runs on the menu's loading thread while the loading form is up. The menu only waits until that
   * form is gone, so the canvas must show itself (for example through DISPLAY_CANVAS); it may fill
   * the gauge up to 100.
   */
  public abstract void startGame(int difficulty, Gauge loader);

  /**
   * Called through LEVEL_ENDED on the thread that sent it; like startGame, it must replace the
   * loading form.
   */
  public abstract void nextLevel(Gauge loader);

  /**
   * Gets record 1 as read at the last showMenu; here the menu shows the canvas itself once this
   * returns.
   */
  public abstract void loadGame(byte[] rec, Gauge loader);

  /**
   * The bytes returned become record 1 of the "savegame" record store.
   */
  public abstract byte[] saveGame(Gauge loader);

  /**
   * Called by Continue after paused has been cleared.
   */
  public abstract void start();

  /**
   * Called when the phone pauses the MIDlet; the menu then sets paused only if a game is in
   * progress.
   */
  public abstract void pause();

  public abstract void destroy();
}
