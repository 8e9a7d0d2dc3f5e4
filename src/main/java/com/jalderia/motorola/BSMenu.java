/*
 * Runs the game as a MIDlet. A hand-drawn menu canvas lists entries; a picked entry either acts at
 * once (Continue, Save, Exit) or starts a loading job on a new thread. The canvas reports back
 * through commandAction. A loading job puts up a form with a gauge that the canvas fills, waits
 * until that form appears, and then waits until it is gone. inGame decides whether the menu offers
 * Continue and Save, and whether a phone pause leaves the canvas paused. The saved game is record
 * 1 of one record store and is read again every time the menu is shown.
 */
package com.jalderia.motorola;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * The game's MIDlet: shows its menu, the loading screen and the canvas, and keeps the saved game
 */
public abstract class BSMenu extends MIDlet implements CommandListener, Runnable {
  // Menu entries, each also the offset of its text after the canvas's own eight texts
  private static final int CONTINUE = 0, SAVE = 1, NEW = 2, LOAD = 3, EXIT = 4;
  // The remaining loading job
  private static final int NEXT_LEVEL = 5;
  // Indices of the menu's texts
  private static final int MENU_TEXT = 8, DIFFICULTY_TEXT = 13, LOADING_TEXT = 16;
  // Record store holding the saved game
  private static final String STORE = "savegame";

  // The game's canvas
  protected BSCanvas canvas;
  private Display display;
  private Canvas menu;
  // Loading screen
  private Form loading;
  /**
   * Shared with the canvas through startGame, nextLevel, loadGame and saveGame; its maximum is 100
   * and it is reset to 0 at each load.
   */
  private Gauge loader;
  // Background and text colours of the menu
  private int[] colours;
  // Is a game in progress?
  private boolean inGame;
  // The menu's entries (difficulties or the above), and the selected one
  private int[] entries;
  /**
   * True while entries holds the difficulties 0 to 2 rather than the menu entries.
   */
  private boolean difficulties;
  /**
   * An index into entries, not an entry value.
   */
  private int selected;
  // The loading job, its difficulty and the saved game
  private int job, difficulty;
  /**
   * Null when showMenu found no record 1.
   */
  private byte[] savedGame;

  /**
   * Create the menu for the canvas, with sound and vibration switched on or off and the menu's two colours
   */
  public BSMenu(BSCanvas canvas, boolean sound, boolean vibration, int[] colours) {
    this.canvas = canvas;
    this.colours = colours;
    // The canvas's commands come back to commandAction through this.
    canvas.commandListener = this;
    canvas.soundOn = sound;
    canvas.vibrationOn = vibration;

    menu = new Menu();
    loader = new Gauge(null, false, 100, 0);
    // langT must already hold at least 17 texts here; the canvas's constructor, run before this
    // one, read them.
    loading = new Form(canvas.langT[LOADING_TEXT]);
    loading.append(loader);
  }

  /**
   * Show the menu on the first start, or the canvas, still paused, when the MIDlet resumes
   */
  protected void startApp() {
    // Fetched here rather than in the constructor; canvas.display is refreshed too, for playSound
    // and vibrate.
    display = Display.getDisplay(this);
    canvas.display = display;
    // paused stays true after this, so the canvas comes back frozen until the player opens the
    // menu and picks Continue.
    if(canvas.paused) {
      display.setCurrent(canvas);
    } else {
      showMenu();
    }
  }

  /**
   * The phone pauses the MIDlet (for example: incoming call): pause the game
   */
  protected void pauseApp() {
    canvas.pause();
    // Outside a game paused stays false, so the next startApp shows the menu again.
    canvas.paused = inGame;
  }

  protected void destroyApp(boolean unconditional) {
    canvas.destroy();
  }

  /**
   * Commands from the canvas
   */
  public void commandAction(Command c, Displayable d) {
    if(c == BSCanvas.DISPLAY_CANVAS) {
      display.setCurrent(canvas);
    } else if(c == BSCanvas.DISPLAY_MENU) {
      showMenu();
    } else if(c == BSCanvas.LEVEL_ENDED) {
      // Called from the game thread, which loads the next level itself
      job = NEXT_LEVEL;
      // Reuses the job field that load threads also set. run reaches its nextLevel branch because
      // NEXT_LEVEL matches neither NEW nor LOAD. The sending thread is held until the canvas has
      // replaced the loading form.
      run();
    } else if(c == BSCanvas.GAME_ENDED) {
      inGame = false;
      showMenu();
    }
  }

  /**
   * Show the main menu: Continue and Save game while a game is in progress, Load game when one is saved
   */
  private void showMenu() {
    // Cleared first so that a store deleted since the last call no longer offers Load game. Any
    // failure below, such as no store or no record 1, leaves it null.
    savedGame = null;
    try {
      RecordStore store = RecordStore.openRecordStore(STORE, false);
      savedGame = store.getRecord(1);
      store.closeRecordStore();
    } catch(Exception e) {
      // Nothing saved
    }

    // Five slots fit the longest list. Example: in a game with a save, the menu is Continue, Save,
    // New, Load, Exit; with neither, it is New, Exit.
    int[] list = new int[5];
    int count = 0;
    if(inGame) {
      list[count++] = CONTINUE;
      list[count++] = SAVE;
    }
    list[count++] = NEW;
    if(savedGame != null) {
      list[count++] = LOAD;
    }
    list[count++] = EXIT;
    entries = new int[count];
    System.arraycopy(list, 0, entries, 0, count);
    difficulties = false;
    // Every showing starts with the first entry selected.
    selected = 0;

    display.setCurrent(menu);
  }

  /**
   * Carry out the selected entry
   */
  private void pick() {
    // While the difficulties are shown, the entry is the difficulty itself, 0 to 2.
    int entry = entries[selected];
    if(difficulties) {
      difficulty = entry;
      // NEW doubles as the job id that run checks.
      load(NEW);
    } else if(entry == CONTINUE) {
      // Cleared before start so that the canvas runs again.
      canvas.paused = false;
      canvas.start();
      display.setCurrent(canvas);
    } else if(entry == SAVE) {
      try {
        byte[] rec = canvas.saveGame(loader);
        RecordStore store = RecordStore.openRecordStore(STORE, true);
        // The store only ever gets this one record. The first record added to a store gets id 1,
        // which is the id showMenu reads.
        if(store.getNumRecords() == 0) {
          store.addRecord(rec, 0, rec.length);
        } else {
          store.setRecord(1, rec, 0, rec.length);
        }
        store.closeRecordStore();
      } catch(Exception e) {
      }
      // The menu is rebuilt, so Load game now appears if the save worked.
      showMenu();
    } else if(entry == NEW) {
      // Stays on the menu screen; the keyPressed that called pick repaints it with the
      // difficulties.
      entries = new int[] {0, 1, 2};
      difficulties = true;
      selected = 0;
    } else if(entry == LOAD) {
      load(LOAD);
    } else {
      // Any other entry is EXIT.
      destroyApp(true);
      notifyDestroyed();
    }
  }

  /**
   * Run a loading job in a thread of its own, off the UI event thread
   */
  private void load(int job) {
    this.job = job;
    // run sleeps while it waits for screen changes, so it runs on its own thread rather than
    // inside the key handler that called pick.
    new Thread(this).start();
  }

  /**
   * Loading job: show the loading screen while the canvas fills its gauge
   */
  public void run() {
    // Set before loading, so a menu opened later offers Continue and Save.
    inGame = true;
    loader.setValue(0);
    display.setCurrent(loading);
    // Load once the loading screen is up, and return once the canvas has replaced it
    waitLoading(true);
    // For NEW and NEXT_LEVEL the canvas has to show itself; only LOAD shows it here.
    if(job == NEW) {
      canvas.startGame(difficulty, loader);
    } else if(job == LOAD) {
      canvas.loadGame(savedGame, loader);
      display.setCurrent(canvas);
    } else {
      canvas.nextLevel(loader);
    }
    // Returns only once another screen, normally the canvas, has replaced the form.
    waitLoading(false);
  }

  /**
   * Wait until the loading screen is shown or not
   */
  private void waitLoading(boolean shown) {
    // Polls every 10 ms with no time limit, and returns only once isShown matches.
    while(loading.isShown() != shown) {
      try {
        Thread.sleep(10);
      } catch(InterruptedException e) {
      }
    }
  }

  /**
   * The menu's screen: entries drawn in the text colour on the background, the selected one reversed
   */
  private class Menu extends Canvas {
    /**
     * Measures all entries first so that the list can be centred. Example: three 15 px entries on
     * a 150 px canvas make height 45, so the first entry starts at y 52.
     */
    protected void paint(Graphics g) {
      g.setColor(colours[0]);
      g.fillRect(0, 0, getWidth(), getHeight());

      int textOffset = difficulties ? DIFFICULTY_TEXT : MENU_TEXT;
      int height = 0;
      for(int loop = 0; loop < entries.length; loop++) {
        height += canvas.getFont(canvas.langA[textOffset + entries[loop]]).getHeight();
      }

      int y = (getHeight() - height) / 2;
      for(int loop = 0; loop < entries.length; loop++) {
        int text = textOffset + entries[loop];
        Font font = canvas.getFont(canvas.langA[text]);
        // The selected entry is reversed: a full-width bar in colours[1] with its text in
        // colours[0]. The other entries are text in colours[1] on colours[0].
        g.setColor(colours[loop == selected ? 1 : 0]);
        g.fillRect(0, y, getWidth(), font.getHeight());
        g.setColor(colours[loop == selected ? 0 : 1]);
        g.setFont(font);
        g.drawString(canvas.langT[text], getWidth() / 2, y, Graphics.TOP|Graphics.HCENTER);
        y += font.getHeight();
      }
    }

    /**
     * Up/down or 2/8 choose, fire or 5 picks
     */
    protected void keyPressed(int keyCode) {
      int action = getGameAction(keyCode);
      if(action == UP || keyCode == KEY_NUM2) {
        // Adding length before subtracting keeps the index non-negative. With three entries, up
        // from 0 gives (0 + 3 - 1) % 3 = 2, the last entry.
        selected = (selected + entries.length - 1) % entries.length;
      } else if(action == DOWN || keyCode == KEY_NUM8) {
        // Down from the last entry wraps to 0.
        selected = (selected + 1) % entries.length;
      } else if(action == FIRE || keyCode == KEY_NUM5) {
        pick();
      }
      // Repaints after every key, including after pick has changed the entries.
      repaint();
    }
  }
}
