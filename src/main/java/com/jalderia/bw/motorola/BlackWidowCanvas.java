package com.jalderia.bw.motorola;

import com.jalderia.motorola.BSCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Class for displaying the actual gameplay, entities, status, messages, etc.
 */
public class BlackWidowCanvas extends BSCanvas implements Runnable {
  // Thread instance for running the game
  private Thread instance;
  // Is the GameThread running or not?
  private boolean running;

  // Game graphics
  private Image backBuffer;
  private Image statusBarImage;
  private Image baddyImages, playerImages, fruitImages, stunnersImage, livesImage;
  private Image[] digits;
  private Image optionsImage;
  private Graphics backSurface;
  private Graphics statusBarSurface;
  // Level's score
  private int levelScore;
  // Total length of the level's lines
  private int totalLength;
  // Score at which one extra life is awarded
  private int extraLifeAt, extraLifeCounter;
  // Score at which one extra stunner is awarded
  private int extraStunnerAt, extraStunnerCounter;
  // Time taken for completing a level
  private int levelTime;
  // Timer for spawning fruit
  private int fruitTimer;
  // Timer for temporary baddy stun
  private int stunTimer;
  // BlackWidowSpiders' moves and other states
  private boolean up, upHeld;
  private boolean down, downHeld;
  private boolean left, leftHeld;
  private boolean right, rightHeld;
  private boolean fire;
  // Level map
  private Line[] lines;
  // Player's current, previous and starting coordinates and lines
  private int pXPos, pOldXPos, pYPos, pOldYPos, pLine, pOrigXPos, pOrigYPos, pOrigLine, pOldLine;
  // Player move speed
  private int pMove;
  // Player's current move direction and frame
  private int pCurrentMove, pCurrentFrame, pFrameCounter;
  // BlackWidowSpiders' stun ammunition
  private int pStunner;
  // BlackWidowSpiders' lives count
  private int pLives;
  // BlackWidowSpiders sprite attributes
  private int pWidth, pHalfWidth, pHeight, pHalfHeight;
  // Baddy sprite attributes
  private int bWidth, bHalfWidth, bHeight, bHalfHeight;
  // Fruit sprite attributes
  private int fWidth, fHalfWidth, fHeight, fHalfHeight;
  // Game screen width & height
  private int screenWidth, halfScreenWidth, screenHeight, halfScreenHeight, statusBarHeight;
  // Back buffer width & height
  private int backBufferWidth, backBufferHeight;
  // Back buffer x & y offset
  private int xOffSet, yOffSet;
  // Game segment length
  private int segmentLength;
  // Selected game difficulty
  private int difficulty;
  // Current game level
  private int currentLevel;
  // Move directions
  public static final int L_UP = 0, L_DOWN = 1, L_LEFT = 2, L_RIGHT = 3;
  // More game states
  private boolean levelClear, gameover, won, dead, start, stunned, keyPressed;
  // Baddy object
  private Baddy baddy;
  // Fruit vector
  private Vector fruit;
  // Update the game's status bar
  boolean updateStatus;
  // Is the Player awarded an extra life or stunner during this round
  boolean extraLife, extraStunner;

  // BlackWidowSpiders sounds
  private Object[] sounds;

  // Sound effect data
  private final byte[][] soundBytes = new byte[][]{new byte[]{2, 74, 58, 81, (byte)209, (byte)149, (byte)205, (byte)208, 4, 0, 27, 24, 70, 4, (byte)224, 86, 5, (byte)160, 98, 0, 0}, new byte[]{2, 74, 58, 81, (byte)209, (byte)149, (byte)205, (byte)208, 4, 0, 27, 24, 98, 5, (byte)160, 86, 4, (byte)224, 70, 0, 0}, new byte[]{2, 74, 58, 81, (byte)209, (byte)149, (byte)205, (byte)208, 4, 0, 27, 24, 69, (byte)133, 96, 90, 6, 32, (byte)162, 44, 65, 22, 0, 0}, new byte[]{2, 74, 58, 81, (byte)209, (byte)149, (byte)205, (byte)208, 4, 0, 27, 20, (byte)131, 12, 0, 0}, new byte[]{2, 74, 58, 81, (byte)209, (byte)149, (byte)205, (byte)208, 4, 0, 27, 32, 86, 0, 0}, new byte[]{2, 74, 58, 81, (byte)209, (byte)149, (byte)205, (byte)208, 4, 0, 27, 20, (byte)162, (byte)172, 0, 0}};
  // Sound effect identifiers
  private final int WONMELODY = 0, DEADMELODY = 1, BONUSMELODY = 2, BEEP_LOW = 3, BEEP_MED = 4, BEEP_HIGH = 5;

  /**
   * Create a new BlackWidowCanvas instance and set the SEGMENT_LENGTH
   */
  public BlackWidowCanvas(int segmentLength) {
    super(160);
    this.segmentLength = segmentLength;
  }

  /**
   * Create a new sub-image of the given size from the specified containerImage, drawn at the given offset
   */
  public Image getImage(Image containerImage, int width, int height, int xPos, int yPos) {
    Image image = Image.createImage(width, height);
    image.getGraphics().drawImage(containerImage, xPos, yPos, Graphics.TOP|Graphics.LEFT);
    return image;
  }

  /**
   * Initialize a new game
   */
  public void startGame(int difficulty, Gauge lLoader) {
    // Set the difficulty, current level and score
    this.difficulty = difficulty;
    currentLevel = 0;
    score = 0;

    // Set the number of stunners available and lives
    pStunner = 1;
    pLives = 3;

    // Score when extra life or stunner will be awarded
    extraLifeAt = 3000*(this.difficulty + 1);
    // Example: difficulty 1 puts the first extra life at 6000 and the first extra stunner at 1500.
    extraStunnerAt = 750*(this.difficulty + 1);

    // Load the level
    try {
      loadLevel(lLoader, null);
    } catch(Exception e) {
    }

    // Display the canvas
    commandListener.commandAction(DISPLAY_CANVAS, this);
  }

  /**
   * Load a new level (resources permitting): called at the start of a new game or when moving to next level
   */
  public void loadLevel(Gauge lLoader, DataInputStream dIn) throws IOException {
    // Initialize images and variables
    if(playerImages == null) {
      statusBarHeight = 7;
      screenWidth = getWidth();
      halfScreenWidth = screenWidth / 2;
      // The game area excludes the 7-pixel status bar drawn below it.
      screenHeight = getHeight() - statusBarHeight;
      halfScreenHeight = screenHeight / 2;

      // Initialize the sounds
      sounds = new Object[soundBytes.length];
      for(int loop = 0; loop < sounds.length; loop++) {
        sounds[loop] = new Object();
      }

      // Load the images
      try {
        baddyImages = Image.createImage("/EnemyImages.png");
        playerImages = Image.createImage("/PlayerImages.png");
        fruitImages = Image.createImage("/FruitImages.png");
        
        Image statusImage = Image.createImage("/Status.png");
        // The negative x offset picks a region of the strip. Digits take x 0..29 in 3-pixel cells,
        // lives 30..36, stunners 37..41 and the options image from 42 to the end.
        livesImage = getImage(statusImage, 7, 7, -30, 0);
        stunnersImage = getImage(statusImage, 5, 7, -37, 0);
        optionsImage = getImage(statusImage, statusImage.getWidth()-42, 7, -42, 0);

        // Load digits
        digits = new Image[10];
        for(int loop = 0; loop < digits.length; loop++) {
          digits[loop] = getImage(statusImage, 3, 5, -3*loop, 0);
        }

        // Create a new back buffer to which graphics will be drawn: this is for status bar images
        statusBarImage = Image.createImage(screenWidth, 12);
        statusBarSurface = statusBarImage.getGraphics();
      } catch(Exception e) {
      }

      // Calculate Player's attributes
      pWidth = playerImages.getWidth() / 2;
      pHalfWidth = pWidth / 2;
      pHeight = playerImages.getHeight() / 4;
      pHalfHeight = pHeight / 2;

      // Baddy attributes
      bWidth = baddyImages.getWidth() / 2;
      bHalfWidth = bWidth / 2;
      bHeight = baddyImages.getHeight() / 4;
      bHalfHeight = bHeight / 2;

      // Fruit attributes
      fWidth = fruitImages.getWidth() / 3;
      fHalfWidth = fWidth / 2;
      fHeight = fruitImages.getHeight();
      fHalfHeight = fHeight / 2;
    }

    // Input stream connection for loading the level data
    InputStream iCon = getClass().getResourceAsStream("/Levels/level" + currentLevel + ".txt");
    DataInputStream dInMap = new DataInputStream(iCon);

    // Create the line instances
    lines = new Line[dInMap.readByte()];
    lLoader.setValue(20);

    // Read line data
    for(int loop = 0; loop < lines.length; loop++) {
      lines[loop] = new Line(loop, segmentLength, dInMap.readByte(), dInMap.readByte(), dInMap.readByte(), dInMap.readByte(), dInMap.readByte(), dInMap.readByte(), dInMap.readByte(), dInMap.readByte(), dInMap.readByte(), dInMap.readByte(), dInMap.readByte(), dInMap.readByte());
    }

    // The player's move speed
    pMove = difficulty + 1;
    lLoader.setValue(40);

    // For a new level the player's position comes from the level file; for a saved game it is already set
    if(dIn == null) {
      // Read Player data: starting X & Y coordinates and line
      pXPos = dInMap.readByte() * segmentLength;
      pOrigXPos = pXPos;
      pYPos = dInMap.readByte() * segmentLength;
      pOrigYPos = pYPos;
      pLine = dInMap.readByte();
      pOrigLine = pLine;

      // Set timers
      levelTime = 0;
      fruitTimer = 0;

      // Current move
      pCurrentMove = 0;
    } else {
      // A saved game still has to read past the level file's player bytes so the Baddy bytes after
      // them line up; the saved position is kept and only the respawn point is taken from the
      // file.
      pOrigXPos = dInMap.readByte() * segmentLength;
      pOrigYPos = dInMap.readByte() * segmentLength;
      pOrigLine = dInMap.readByte();
    }

    // Create a new Baddy instance
    baddy = new Baddy(dInMap.readByte() * segmentLength, dInMap.readByte() * segmentLength, dInMap.readByte(), pMove, 70, lines);
    
    // Close the InputStream
    dInMap.close();
    lLoader.setValue(60);

    // Create new Fruit Vector
    fruit = new Vector(5);

    // Calculate the maximum vertical and horizontal value
    int maxVSize = 0;
    int maxHSize = 0;

    // Total length of all lines
    totalLength = 0;

    for(int loop = 0; loop < lines.length; loop++) {
      totalLength += lines[loop].length;

      // Horizontal
      if(lines[loop].xPos2 > maxHSize) {
        maxHSize = lines[loop].xPos2;
      }

      // Vertical
      if(lines[loop].yPos2 > maxVSize) {
        maxVSize = lines[loop].yPos2;
      }
    }
    lLoader.setValue(70);

    // Old line
    pOldLine = 0;

    // One extra segment is added so the thick lines at the far edges still fit in the buffer.
    backBufferWidth = maxHSize + segmentLength;
    backBufferHeight = maxVSize + segmentLength;

    // Left x offset of the back buffer (to display in the middle of screen)
    if(backBufferWidth < screenWidth) {
      xOffSet = (screenWidth - backBufferWidth)/2;
    } else {
      xOffSet = 0;
    }
    // Top y offset of the back buffer (to display in the middle of screen)
    if(backBufferHeight < screenHeight) {
      yOffSet = (screenHeight - backBufferHeight)/2;
    } else {
      yOffSet = 0;
    }
    lLoader.setValue(80);

    // Create a new back buffer to which graphics will be drawn: this is for game lines
    if(backBuffer == null) {
      // Created once at a fixed 18 segments square and reused by later levels. It is recreated
      // only after game over sets it to null.
      backBuffer = Image.createImage(18*segmentLength, 18*segmentLength);
      backSurface = backBuffer.getGraphics();
    }

    // Fill the background with white
    backSurface.setColor(0xFFFFFF);
    backSurface.fillRect(0, 0, backBuffer.getWidth(), backBuffer.getHeight());
    backSurface.setColor(0x000000);

    // Draw each line three pixels thick
    for(int loop = 0; loop < lines.length; loop++) {
      // Horizontal lines run along x and vertical lines along y. Each is drawn three pixels
      // thick by offsetting a copy either side.
      if(lines[loop].type == Line.HORIZONTAL) {
        backSurface.drawLine(lines[loop].xPos1 - 1, lines[loop].yPos1 - 1, lines[loop].xPos2 + 1, lines[loop].yPos2 - 1);
        backSurface.drawLine(lines[loop].xPos1 - 1, lines[loop].yPos1, lines[loop].xPos2 + 1, lines[loop].yPos2);
        backSurface.drawLine(lines[loop].xPos1 - 1, lines[loop].yPos1 + 1, lines[loop].xPos2 + 1, lines[loop].yPos2 + 1);
      } else if(lines[loop].type == Line.VERTICAL) {
        backSurface.drawLine(lines[loop].xPos1 - 1, lines[loop].yPos1 - 1, lines[loop].xPos2 - 1, lines[loop].yPos2 + 1);
        backSurface.drawLine(lines[loop].xPos1, lines[loop].yPos1 - 1, lines[loop].xPos2, lines[loop].yPos2 + 1);
        backSurface.drawLine(lines[loop].xPos1 + 1, lines[loop].yPos1 - 1, lines[loop].xPos2 + 1, lines[loop].yPos2 + 1);
      }
    }

    // Reset to green for filled lines
    backSurface.setColor(0x00FF00);
    lLoader.setValue(100);

    // Stop any animation and set additional level states
    stop();
    start = true;
    won = false;
    dead = false;
    gameover = false;
    levelClear = false;
    paused = false;
    keyPressed = false;
    extraLife = false;
    extraLifeCounter = 0;
    extraStunner = false;
    extraStunnerCounter = 0;

    // Reset score
    levelScore = 0;
    stunTimer = 0;
    updateStatus = true;
  }

  /**
   * Go to the next level, starting again from the first one if no more levels can be loaded
   */
  public void nextLevel(Gauge loader) {
    currentLevel++;

    // Load
    try {
      // When the next level file is absent the stream is null and the first read throws. Any
      // exception from loadLevel therefore counts as running out of levels.
      loadLevel(loader, null);
    } catch(Exception e) {
      // Ran out of levels: start again from the first level
      currentLevel = 0;

      try {
        loadLevel(loader, null);
      } catch(Exception e2) {
      }
    }

    // Display the canvas
    commandListener.commandAction(DISPLAY_CANVAS, this);
  }

  /**
   * Load a saved game's information from the byte array
   */
  public void loadGame(byte[] rec, Gauge loader) {
    try {
      // Create a temporary InputStream from the saved byte array for reading data
      ByteArrayInputStream bIn = new ByteArrayInputStream(rec);
      DataInputStream dIn = new DataInputStream(bIn);

      // Read serialized data
      currentLevel = dIn.readByte();
      difficulty = dIn.readByte();
      pLives = dIn.readByte();
      pStunner = dIn.readByte();
      pXPos = dIn.readInt();
      pYPos = dIn.readInt();
      pCurrentMove = dIn.readByte();
      pLine = dIn.readByte();
      extraLifeAt = dIn.readInt();
      extraStunnerAt = dIn.readInt();
      score = dIn.readInt();
      levelTime = dIn.readInt();
      fruitTimer = dIn.readInt();

      // Load the level
      loadLevel(loader, dIn);

      // Line data
      for(int loop = 0; loop < lines.length; loop++) {
        lines[loop].oldCursor = dIn.readInt();
        lines[loop].newCursor = dIn.readInt();
        lines[loop].filled1 = dIn.readInt();
        lines[loop].filled2 = dIn.readInt();
        lines[loop].filled = dIn.readBoolean();

        // filled1 is the filled length from the first end and filled2 the offset where the filled
        // part toward the second end begins. Either part is redrawn only when it is non-empty.
        if(lines[loop].type == Line.HORIZONTAL) {
          if(lines[loop].filled1 > 0) {
            backSurface.drawLine(lines[loop].xPos1, lines[loop].yPos1, lines[loop].xPos1 + lines[loop].filled1, lines[loop].yPos1);
          }
          if(lines[loop].filled2 != lines[loop].length) {
            backSurface.drawLine(lines[loop].xPos2, lines[loop].yPos2, lines[loop].xPos1 + lines[loop].filled2, lines[loop].yPos1);
          }
        } else {
          if(lines[loop].filled1 > 0) {
            backSurface.drawLine(lines[loop].xPos1, lines[loop].yPos1, lines[loop].xPos1, lines[loop].yPos1 + lines[loop].filled1);
          }
          if(lines[loop].filled2 != lines[loop].length) {
            backSurface.drawLine(lines[loop].xPos2, lines[loop].yPos2, lines[loop].xPos1, lines[loop].yPos1 + lines[loop].filled2);
          }
        }
      }

      // Baddy location & moves
      baddy.bXPos = dIn.readInt();
      baddy.bYPos = dIn.readInt();
      baddy.bLine = dIn.readByte();
      baddy.bCurrentMove = dIn.readByte();

      // Fruits
      byte vSize = dIn.readByte();
      for(int loop = 0; loop < vSize; loop++) {
        fruit.addElement(new Fruit(dIn.readInt(), dIn.readInt(), dIn.readByte()));
      }

      // Clean up
      dIn.close();
    } catch(Exception e) {
    }
  }

  /**
   * Save a game's information in a byte array
   */
  public byte[] saveGame(Gauge loader) {
    try {
      // Create a temporary OutputStream for writing data
      ByteArrayOutputStream bOut = new ByteArrayOutputStream();
      DataOutputStream dOut = new DataOutputStream(bOut);

      // Save player's location and levels
      dOut.writeByte(currentLevel);
      dOut.writeByte(difficulty);
      dOut.writeByte(pLives);
      dOut.writeByte(pStunner);
      dOut.writeInt(pXPos);
      dOut.writeInt(pYPos);
      dOut.writeByte(pCurrentMove);
      dOut.writeByte(pLine);
      dOut.writeInt(extraLifeAt);
      dOut.writeInt(extraStunnerAt);
      dOut.writeInt(score);
      dOut.writeInt(levelTime);
      dOut.writeInt(fruitTimer);

      // Line data
      for(int loop = 0; loop < lines.length; loop++) {
        dOut.writeInt(lines[loop].oldCursor);
        dOut.writeInt(lines[loop].newCursor);
        dOut.writeInt(lines[loop].filled1);
        dOut.writeInt(lines[loop].filled2);
        dOut.writeBoolean(lines[loop].filled);
      }

      // Baddy location & moves
      dOut.writeInt(baddy.bXPos);
      dOut.writeInt(baddy.bYPos);
      dOut.writeByte(baddy.bLine);
      dOut.writeByte(baddy.bCurrentMove);

      // Fruits
      dOut.writeByte(fruit.size());
      for(int loop = 0; loop < fruit.size(); loop++) {
        Fruit f = (Fruit)fruit.elementAt(loop);
        dOut.writeInt(f.fXPos);
        dOut.writeInt(f.fYPos);
        dOut.writeByte(f.fruitImage);
      }

      // Return byte array
      return bOut.toByteArray();
    } catch(Exception e) {
    }

    return null;
  }

  /**
   * Paint the canvas
   */
  public void paint(Graphics g) {
    // Clean the screen
    g.setColor(0xFFFFFF);
    g.fillRect(0, 0, screenWidth, screenHeight);

    // Draw score, lives, stunners count
    if(updateStatus) {
      statusBarSurface.setColor(0xFFFFFF);
      statusBarSurface.fillRect(0, 0, screenWidth, statusBarHeight);

      // Draw the options at the right side
      statusBarSurface.drawImage(optionsImage, screenWidth - optionsImage.getWidth(), 0, Graphics.TOP|Graphics.LEFT);

      int xOff = 0;
      // Six digits, most significant first. Example: score 4250 draws 0,0,4,2,5,0. Scores of a
      // million or more show only their lower six digits.
      for(int loop = 100000, index = 6; index > 0; index--) {
        statusBarSurface.drawImage(digits[(score/loop) % 10], xOff, 1, Graphics.TOP|Graphics.LEFT);
        loop /= 10;
        xOff += digits[0].getWidth() + 1;
      }

      // Lives
      statusBarSurface.drawImage(livesImage, xOff, 0, Graphics.TOP|Graphics.LEFT);
      xOff += livesImage.getWidth() + 1;
      // Lives and stunners are drawn as two digits, which is why checkBonuses caps both at 99.
      statusBarSurface.drawImage(digits[(pLives / 10) % 10], xOff, 1, Graphics.TOP|Graphics.LEFT);
      xOff += digits[0].getWidth() + 1;
      statusBarSurface.drawImage(digits[pLives % 10], xOff, 1, Graphics.TOP|Graphics.LEFT);

      // Stunners count
      xOff += digits[0].getWidth() + 1;
      statusBarSurface.drawImage(stunnersImage, xOff, 0, Graphics.TOP|Graphics.LEFT);
      xOff += stunnersImage.getWidth() + 1;
      statusBarSurface.drawImage(digits[(pStunner / 10) % 10], xOff, 1, Graphics.TOP|Graphics.LEFT);
      xOff += digits[0].getWidth() + 1;
      statusBarSurface.drawImage(digits[pStunner % 10], xOff, 1, Graphics.TOP|Graphics.LEFT);

      updateStatus = false;
    }

    // Horizontal shift of the back buffer
    if((pXPos > halfScreenWidth && backBufferWidth + xOffSet > screenWidth) || (pXPos < halfScreenWidth - xOffSet && xOffSet < 0)) {
      xOffSet = halfScreenWidth - pXPos;

      // Clamp so the buffer's right edge never comes inside the screen and its left edge never
      // moves right of 0. Example: screenWidth 128 and backBufferWidth 200 limit xOffSet to the
      // range -72..0.
      if(backBufferWidth + xOffSet < screenWidth) {
        xOffSet = -(backBufferWidth - screenWidth);
      } else if(xOffSet > 0) {
        xOffSet = 0;
      }
    }
    // Vertical shift of the back buffer
    if((pYPos > halfScreenHeight && backBufferHeight + yOffSet > screenHeight) || (pYPos < halfScreenHeight - yOffSet && yOffSet < 0)) {
      yOffSet = halfScreenHeight - pYPos;

      if(backBufferHeight + yOffSet < screenHeight) {
        yOffSet = -(backBufferHeight - screenHeight);
      } else if(yOffSet > 0) {
        yOffSet = 0;
      }
    }

    // Draw the line back buffer
    g.drawImage(backBuffer, xOffSet, yOffSet, Graphics.TOP|Graphics.LEFT);

    // Draw the Baddy
    g.setClip(0, 0, screenWidth, screenHeight);
    // The clip is one sprite cell. The sheet is shifted left by frame*width and up by move*height,
    // so only the cell for that frame column and direction row shows. The sheets are 2 columns by
    // 4 rows.
    g.clipRect(xOffSet + baddy.bXPos - bHalfWidth, yOffSet + baddy.bYPos - bHalfHeight, bWidth, bHeight);
    g.drawImage(baddyImages, xOffSet + baddy.bXPos - bWidth*baddy.bCurrentFrame - bHalfWidth, yOffSet + baddy.bYPos - bHeight*baddy.bCurrentMove - bHalfHeight, Graphics.TOP|Graphics.LEFT);

    // Player sprite
    g.setClip(xOffSet + pXPos - pHalfWidth, yOffSet + pYPos - pHalfHeight, pWidth, pHeight);
    g.drawImage(playerImages, xOffSet + pXPos - pWidth*pCurrentFrame - pHalfWidth, yOffSet + pYPos - pHeight*pCurrentMove - pHalfHeight, Graphics.TOP|Graphics.LEFT);

    // Spin the stunned Baddy's sprite
    if(baddy.stunned) {
      // Cycling through the 4 direction rows makes the stunned Baddy appear to spin, one row per
      // repaint.
      baddy.bCurrentMove++;
      if(baddy.bCurrentMove == 4) {
        baddy.bCurrentMove = 0;
      }
    }

    // Show fruits
    for(int loop = 0; loop < fruit.size(); loop++) {
      Fruit f = (Fruit)fruit.elementAt(loop);
      g.setClip(0, 0, screenWidth, screenHeight);
      g.clipRect(f.fXPos + xOffSet - fHalfWidth, f.fYPos + yOffSet - fHalfHeight, fWidth, fHeight);
      g.drawImage(fruitImages, f.fXPos + xOffSet - fWidth*f.fruitImage - fHalfWidth, f.fYPos + yOffSet - fHalfHeight, Graphics.TOP|Graphics.LEFT);
    }

    // Draw the status bar as the last step
    g.setClip(0, 0, screenWidth, screenHeight + statusBarHeight);
    g.drawImage(statusBarImage, 0, screenHeight, Graphics.TOP|Graphics.LEFT);

    // Has the Player been given an extra life or stunner?
    if(extraLife && !extraStunner) {
      drawText(g, parseString(langT[4]), getFont(langA[4]), true, halfScreenWidth, 5);
    } else if(extraStunner && !extraLife) {
      drawText(g, parseString(langT[5]), getFont(langA[5]), true, halfScreenWidth, 5);
    } else if(extraLife && extraStunner) {
      drawText(g, parseString(langT[4]+","+langT[5]), getFont(langA[4]), true, halfScreenWidth, 5);
    }

    // Whether game or level started
    if(start) {
      drawText(g, parseString(langT[6] + (currentLevel+1)), getFont(langA[6]), true, halfScreenWidth, halfScreenHeight);
    }

    // Was the game player paused?
    if(paused) {
      drawText(g, parseString(langT[7]), getFont(langA[7]), true, halfScreenWidth, halfScreenHeight);
    }

    // Level clear screen
    if(levelClear) {
      drawText(g, parseString(langT[0]+"," + langT[1] + "," + levelScore), new Font[]{getFont(langA[0]), getFont(langA[1]), getFont(langA[1])}, true, halfScreenWidth, 5);
    } else if(gameover) {
      drawText(g, parseString(langT[2]+ "," + langT[3] + score), new Font[]{getFont(langA[2]), getFont(langA[3])}, true, halfScreenWidth, 5);
    }
  }

  /**
   * Start the BlackWidowSpiders game (create new thread)
   */
  public void start() {
    // Are we already running the instance?
    if((instance != null) && (running || paused || instance.isAlive())) {
      if(instance.isAlive()) {
        running = true;
      }
    } else {
      // Create a new Thread
      instance = new Thread(this);
      running = true;

      // And start it
      instance.start();
    }
  }

  /**
   * Pause game Thread execution
   */
  public void pause() {
    stop();
    running = false;
    keyPressed = false;
  }

  /**
   * Destroy Thread instance
   */
  public void destroy() {
    // run leaves its loop after the current tick once running is false.
    running = false;
    instance = null;
  }

  /**
   * The app is pushed into background for some reason (for example: incoming call, low battery, key lock, etc)
   */
  public void hideNotify() {
    pause();
  }

  /**
   * The app has returned to foreground and is ready for user interaction
   */
  public void showNotify() {
    start();
  }

  /**
   * Game Thread
   */
  public void run() {
    // GameThread can be resumed unless it is destroyed
    while(running) {
      try {
        // Let's start the game
        if(start) {
          // Repaint
          repaint();

          // Wait
          Thread.sleep(2000L);

          // Set game started status
          start = false;

          // Repaint
          repaint();
        }

        // Advance the game only while the level is in progress and a key has been pressed
        if(!levelClear && !gameover && keyPressed) {
          // Update level time
          levelTime++;

          // Extra life counter
          if(extraLife) {
            extraLifeCounter--;
            if(extraLifeCounter <= 0) {
              extraLife = false;
            }
          }
          // Extra stunner counter
          if(extraStunner) {
            extraStunnerCounter--;
            if(extraStunnerCounter <= 0) {
              extraStunner = false;
            }
          }

          // Fruit spawn time
          fruitTimer++;
          // 250 ticks between spawns. A tick still counts down when the 5-fruit cap stops a spawn.
          if(fruitTimer == 250) {
            playSound(sounds[BEEP_MED]);
            vibrate(50, 100);
            fruitTimer = 0;

            // Add a new Fruit to a random line, at most 5 at a time
            if(fruit.size() < 5) {
              int line = getRandom(lines.length);
              // New fruit appear at the first end of a random line, with one of the 3 images in
              // the sheet.
              fruit.addElement(new Fruit(lines[line].xPos1, lines[line].yPos1, getRandom(3)));
            }
          }

          // Is the Baddy stunned?
          if(stunned) {
            stunTimer++;
            // The stun lasts 50 ticks. The direction saved by fire() is then restored because
            // paint spins bCurrentMove while stunned.
            if(stunTimer == 50) {
              baddy.bCurrentMove = baddy.bOldMove;
              baddy.stunned = false;
              stunTimer = 0;
              stunned = false;
            }
          }

          // Draw the line
          if(up || upHeld) {
            // Step toward the line's end and clamp to it. The new stretch is drawn as trail and
            // reported to the line as the cursor position.
            if(lines[pLine].yPos1 < pYPos) {
              pOldYPos = pYPos;
              pYPos -= pMove;
              if(pYPos < lines[pLine].yPos1) {
                pYPos = lines[pLine].yPos1;
              }
              backSurface.drawLine(pXPos, pOldYPos, pXPos, pYPos);

              pCurrentMove = L_UP;
              lines[pLine].setNewCursorPos(pXPos, pYPos);
            } else {
              // See if there is an available line
              if(upHeld && changeLine(L_UP)) {
                up = true;
                down = false;
                left = false;
                right = false;
              } else {
                up = false;
              }
            }
          }
          if(down || downHeld) {
            if(lines[pLine].yPos2 > pYPos) {
              pOldYPos = pYPos;
              pYPos += pMove;
              if(pYPos > lines[pLine].yPos2) {
                pYPos = lines[pLine].yPos2;
              }
              backSurface.drawLine(pXPos, pOldYPos, pXPos, pYPos);

              pCurrentMove = L_DOWN;
              lines[pLine].setNewCursorPos(pXPos, pYPos);
            } else {
              // See if there is an available line
              if(downHeld && changeLine(L_DOWN)) {
                up = false;
                down = true;
                left = false;
                right = false;
              } else {
                down = false;
              }
            }
          }
          if(left || leftHeld) {
            if(lines[pLine].xPos1 < pXPos) {
              pOldXPos = pXPos;
              pXPos -= pMove;
              if(pXPos < lines[pLine].xPos1) {
                pXPos = lines[pLine].xPos1;
              }
              backSurface.drawLine(pOldXPos, pYPos, pXPos, pYPos);

              pCurrentMove = L_LEFT;
              lines[pLine].setNewCursorPos(pXPos, pYPos);
            } else {
              // See if there is an available line
              if(leftHeld && changeLine(L_LEFT)) {
                up = false;
                down = false;
                left = true;
                right = false;
              } else {
                left = false;
              }
            }
          }
          if(right || rightHeld) {
            if(lines[pLine].xPos2 > pXPos) {
              pOldXPos = pXPos;
              pXPos += pMove;
              if(pXPos > lines[pLine].xPos2) {
                pXPos = lines[pLine].xPos2;
              }
              backSurface.drawLine(pOldXPos, pYPos, pXPos, pYPos);

              pCurrentMove = L_RIGHT;
              lines[pLine].setNewCursorPos(pXPos, pYPos);
            } else {
              // See if there is an available line
              if(rightHeld && changeLine(L_RIGHT)) {
                up = false;
                down = false;
                left = false;
                right = true;
              } else {
                right = false;
              }
            }
          }

          // Fire
          if(fire) {
            fire();
            fire = false;
          }

          // Move frames, if necessary
          if(up || upHeld || down || downHeld || left || leftHeld || right || rightHeld) {
            pFrameCounter++;
            // Alternates between the 2 frame columns every 3 ticks of movement.
            if(pFrameCounter == 3) {
              pFrameCounter = 0;
              pCurrentFrame++;

              // Cycle through the frames
              if(pCurrentFrame == 2) {
                pCurrentFrame = 0;
              }
            }
          }

          // Update Baddy's position
          baddy.move(pXPos, pYPos);

          // See if the Player has collided with Fruit
          for(int loop = 0; loop < fruit.size(); loop++) {
            Fruit f = (Fruit)fruit.elementAt(loop);
            // Pickup uses a box of plus or minus 5 pixels around the fruit's centre.
            if(pXPos >= f.fXPos - 5 && pXPos <= f.fXPos + 5 && pYPos >= f.fYPos - 5 && pYPos <= f.fYPos + 5) {
              playSound(sounds[BEEP_LOW]);
              score += 50*(difficulty + 1);
              fruit.removeElementAt(loop);
              // Step back so the element that moved into this index is not skipped.
              loop--;

              updateStatus = true;
              checkBonuses();
            }
          }

          // Update the screen
          repaint();

          // Check if there is any not-filled line
          won = true;
          for(int loop = 0; loop < lines.length; loop++) {
            if(!lines[loop].filled) {
              won = false;
            }
          }

          // The level has been completed - go to next level
          if(won) {
            // Play the song
            playSound(sounds[WONMELODY]);

            // Par time to complete a level
            int parTime = (totalLength/(10*pMove));
            levelTime /= 20;

            // Calculate the level score
            levelScore = (totalLength - ((levelTime - parTime)*15))*(difficulty + 1);

            // Minimum score
            if(levelScore < 100) {
              levelScore = 100;
            }
            score += levelScore;
            checkBonuses();
            updateStatus = true;

            // Update the screen
            repaint();

            // Wait for some time
            Thread.sleep(1500L);

            // Hide the bonus messages
            extraLife = false;
            extraStunner = false;

            // Set the levelClear flag
            levelClear = true;

            // Repaint
            repaint();

            // Wait for some time
            Thread.sleep(3000L);

            // Notify that the level has ended
            commandListener.commandAction(LEVEL_ENDED, this);
          }

          // Player has been hit when the Baddy is not stunned
          if(!baddy.stunned && pXPos >= baddy.bXPos - 5 && pXPos <= baddy.bXPos + 5 && pYPos >= baddy.bYPos - 5 && pYPos <= baddy.bYPos + 5) {
            dead = true;
            pLives--;
            updateStatus = true;
          }

          // Player is dead
          if(dead) {
            // Death melody
            playSound(sounds[DEADMELODY]);
            vibrate(50, 500);

            // Stop player movement
            stop();

            // Animation loop
            for(int loop = 0; loop < 30; loop++) {
              // Update the sprite
              pCurrentMove++;
              if(pCurrentMove >= 4) {
                pCurrentMove = 0;
              }
              // Wait for some time
              repaint();
              Thread.sleep(50);
            }

            // No lives left: game over
            if(dead && pLives == 0) {
              gameover = true;
              repaint();

              // Wait for some time
              Thread.sleep(3000L);

              // Unload resources
              backBuffer = null;
              backSurface = null;
              System.gc();

              // Notify that the game has ended
              commandListener.commandAction(GAME_ENDED, this);
            } else {
              // Reset location
              pXPos = pOrigXPos;
              pYPos = pOrigYPos;
              pLine = pOrigLine;
              // The start line's cursor is parked at the start point, so the next step fills from there
              lines[pLine].setOldCursorPos(pXPos, pYPos);

              // Left x offset of the back buffer (to display in the middle of screen)
              if(backBufferWidth < screenWidth) {
                xOffSet = (screenWidth - backBufferWidth)/2;
              } else {
                xOffSet = 0;
              }
              // Top y offset of the back buffer (to display in the middle of screen)
              if(backBufferHeight < screenHeight) {
                yOffSet = (screenHeight - backBufferHeight)/2;
              } else {
                yOffSet = 0;
              }
              // Reset Baddy location
              baddy.bXPos = baddy.bOrigXPos;
              baddy.bYPos = baddy.bOrigYPos;
              baddy.bCurrentMove = baddy.bOrigMove;
              baddy.bLine = baddy.bOrigLine;

              // Continue as normal
              repaint();
              Thread.sleep(1000L);
              dead = false;
              keyPressed = false;
            }
          }
        }

        // Limit the Thread to a fixed FPS
        Thread.sleep(1000/(segmentLength*2));
      } catch(InterruptedException e) {
      }
    }
  }

  /**
   * Check for extra life or stunner bonuses
   */
  public void checkBonuses() {
    // Is the Player awarded an extra life for this score
    // At most one life and one stunner are given per call even if the score passed several
    // thresholds. Later calls catch up.
    if(score >= extraLifeAt) {
      // Bonus melody
      playSound(sounds[BONUSMELODY]);
      extraLife = true;
      // Thresholds step by a difficulty-scaled amount. Example: difficulty 1 gives lives at 6000,
      // 12000 and so on, and stunners at 1500, 3000 and so on.
      extraLifeAt += 3000*(difficulty + 1);
      // The bonus message shows for 30 ticks. run counts it down.
      extraLifeCounter = 30;

      // Add one life: up to 99 is permitted
      if(pLives !=  99) {
        pLives++;
      }
      updateStatus = true;
    }

    // Is the Player awarded an extra stunner for this score
    if(score >= extraStunnerAt) {
      // Bonus melody
      playSound(sounds[BONUSMELODY]);
      extraStunner = true;
      extraStunnerAt += 750*(difficulty + 1);
      extraStunnerCounter = 30;

      // Add one stunner: up to 99 is permitted
      if(pStunner !=  99) {
        pStunner++;
      }
      updateStatus = true;
    }
  }

  /**
   * Stop player
   */
  public void stop() {
    up = false;
    upHeld = false;
    down = false;
    downHeld = false;
    left = false;
    leftHeld = false;
    right = false;
    rightHeld = false;
  }

  /**
   * Move the Player onto a line connected in the given direction, if one is available at the current end point
   */
  public boolean changeLine(int move) {
    // conn1 and conn2 are indexed by direction, with -1 meaning no connection. A turn needs both a
    // connection that way and the player standing on the matching end.
    if(lines[pLine].conn1[move] != -1 && lines[pLine].at1(pXPos, pYPos)) {
      pOldLine = pLine;
      pLine = lines[pLine].conn1[move];

      pOldXPos = pXPos;
      pOldYPos = pYPos;
      switch(move) {
        case L_UP:
          pYPos -= pMove;
          break;
        case L_DOWN:
          pYPos += pMove;
          break;
        case L_LEFT:
          pXPos -= pMove;
          break;
        case L_RIGHT:
          pXPos += pMove;
          break;
      }

      backSurface.drawLine(pOldXPos, pOldYPos, pXPos, pYPos);

      // The old line's cursor is parked at the end that was left. The new line's old cursor starts
      // at that same joint and its new cursor at the player's first step onto it.
      lines[pOldLine].setNewCursorPos(lines[pOldLine].xPos1, lines[pOldLine].yPos1);
      lines[pLine].setOldCursorPos(lines[pOldLine].xPos1, lines[pOldLine].yPos1);
      lines[pLine].setNewCursorPos(pXPos, pYPos);
      pCurrentMove = move;

      return true;
    } else if(lines[pLine].conn2[move] != -1 && lines[pLine].at2(pXPos, pYPos)) {
      pOldLine = pLine;
      pLine = lines[pLine].conn2[move];

      pOldXPos = pXPos;
      pOldYPos = pYPos;
      switch(move) {
        case L_UP:
          pYPos -= pMove;
          break;
        case L_DOWN:
          pYPos += pMove;
          break;
        case L_LEFT:
          pXPos -= pMove;
          break;
        case L_RIGHT:
          pXPos += pMove;
          break;
      }

      backSurface.drawLine(pOldXPos, pOldYPos, pXPos, pYPos);

      lines[pOldLine].setNewCursorPos(lines[pOldLine].xPos2, lines[pOldLine].yPos2);
      lines[pLine].setOldCursorPos(lines[pOldLine].xPos2, lines[pOldLine].yPos2);
      lines[pLine].setNewCursorPos(pXPos, pYPos);
      pCurrentMove = move;

      return true;
    }

    return false;
  }

  /**
   * Fire a stunner at the Baddy, if one is available and none is active
   */
  public void fire() {
    // Only one stun can be active at a time, and none fires with no stunners left.
    if(pStunner == 0 || stunned) {
      return;
    }

    // Play the fire sound
    playSound(sounds[BEEP_HIGH]);
    vibrate(50, 200);

    // Set the move flag
    baddy.bOldMove = baddy.bCurrentMove;
    baddy.stunned = true;
    pStunner--;
    stunned = true;

    updateStatus = true;
  }

  /**
   * Handle a keyed input event on the device
   */
  public void keyPressed(int keyCode) {
    // Set before the early return so any key releases the pause that run keeps after a start or
    // respawn.
    keyPressed = true;

    // Ignore input while dying or after winning
    if(dead || won) {
      return;
    }

    int gameAction = getGameAction(keyCode);

    // Options menu (soft key)
    if(keyCode == -21) {
      commandListener.commandAction(DISPLAY_MENU, this);
    } else if(!paused) {
      switch(gameAction) {
        case Canvas.UP:
          upHeld = true;
          // The direction is taken when there is room on the current line or a turn onto a
          // connected line succeeds. Otherwise the current movement is unchanged.
          if(lines[pLine].yPos1 < pYPos || changeLine(L_UP)) {
            up = true;
            down = false;
            left = false;
            right = false;
          }
          break;
        case Canvas.LEFT:
          leftHeld = true;
          if(lines[pLine].xPos1 < pXPos || changeLine(L_LEFT)) {
            up = false;
            down = false;
            left = true;
            right = false;
          }
          break;
        case Canvas.RIGHT:
          rightHeld = true;
          if(lines[pLine].xPos2 > pXPos|| changeLine(L_RIGHT)) {
            up = false;
            down = false;
            left = false;
            right = true;
          }
          break;
        case Canvas.DOWN:
          downHeld = true;
          if(lines[pLine].yPos2 > pYPos|| changeLine(L_DOWN)) {
            up = false;
            down = true;
            left = false;
            right = false;
          }
          break;

        // Fire
        case Canvas.FIRE:
          fire = true;
          break;

        // Number keys without a game action
        default:
          switch(keyCode) {
            case Canvas.KEY_NUM1:
              fire = true;
              break;
            case Canvas.KEY_NUM2:
              upHeld = true;
              if(lines[pLine].yPos1 < pYPos || changeLine(L_UP)) {
                up = true;
                down = false;
                left = false;
                right = false;
              }
              break;
            case Canvas.KEY_NUM3:
              // Key 3 halts the player by clearing both tapped and held directions.
              stop();
              break;
            case Canvas.KEY_NUM4:
              leftHeld = true;
              if(lines[pLine].xPos1 < pXPos || changeLine(L_LEFT)) {
                up = false;
                down = false;
                left = true;
                right = false;
              }
              break;
            case Canvas.KEY_NUM6:
              rightHeld = true;
              if(lines[pLine].xPos2 > pXPos|| changeLine(L_RIGHT)) {
                up = false;
                down = false;
                left = false;
                right = true;
              }
              break;
            case Canvas.KEY_NUM8:
              downHeld = true;
              if(lines[pLine].yPos2 > pYPos|| changeLine(L_DOWN)) {
                up = false;
                down = true;
                left = false;
                right = false;
              }
              break;
          }
          break;
      }
    }
  }

  /**
   * Handle a keyed input event on the device
   */
  public void keyReleased(int keyCode) {
    // Releasing a key only clears its held flag. A tapped direction keeps moving until the line
    // ends.
    switch(getGameAction(keyCode)) {
      case Canvas.UP:
        upHeld = false;
        break;
      case Canvas.LEFT:
        leftHeld = false;
        break;
      case Canvas.RIGHT:
        rightHeld = false;
        break;
      case Canvas.DOWN:
        downHeld = false;
        break;
      default:
        switch(keyCode) {
          case Canvas.KEY_NUM2:
            upHeld = false;
            break;
          case Canvas.KEY_NUM4:
            leftHeld = false;
            break;
          case Canvas.KEY_NUM6:
            rightHeld = false;
            break;
          case Canvas.KEY_NUM8:
            downHeld = false;
            break;
        }
        break;
    }
  }

  /**
   * Split a string into its comma-separated parts
   */
  public String[] parseString(String word) {
    // Example: "a,b" gives {"a","b"}. A string without commas gives one element, and a trailing
    // comma gives an empty last element.
    int cCount = 0;

    // Count the commas
    for(int loop = 0; loop < word.length(); loop++) {
      if(word.charAt(loop) == ',') {
        cCount++;
      }
    }

    // Create the string array
    String[] newWord = new String[cCount + 1];
    for(int loop = 0; loop < cCount; loop++) {
      newWord[loop] = word.substring(0, word.indexOf(','));
      word = word.substring(word.indexOf(',') + 1);
    }
    newWord[cCount] = word;

    // Return the reference
    return newWord;
  }

  /**
   * Display strings as overlays centered on the given x: generic method
   */
  public void drawText(Graphics g, String[] words, Font font, boolean drawBox, int x, int y) {
    // Create a Font array
    Font[] fonts = new Font[words.length];
    for(int loop = 0; loop < fonts.length; loop++) {
      fonts[loop] = font;
    }

    drawText(g, words, fonts, drawBox, x, y);
  }

  /**
   * Display strings as overlays centered on the given x: generic method
   */
  public void drawText(Graphics g, String[] words, Font[] fonts, boolean drawBox, int x, int y) {
    // Dimensions
    int width = 0;
    int yOff = 0;
    int height = 0;

    // Calculate dimensions
    for(int loop = 0; loop < words.length; loop++) {
      // The box width comes from the widest string and the height from the summed font heights.
      // Each string is centred on x.
      width = Math.max(fonts[loop].stringWidth(words[loop]), width);
      height += fonts[loop].getHeight();
    }

    // Draw box
    g.setColor(0xFFFFFF);
    g.fillRect(x - width/2 - 2, y-2, width + 2, height + 2);
    g.setColor(0x000000);

    // Display each string, in order, below the last in the array
    for(int loop = 0; loop < words.length; loop++) {
      g.setFont(fonts[loop]);
      g.drawString(words[loop], x, y+yOff, Graphics.TOP|Graphics.HCENTER);
      yOff += fonts[loop].getHeight();
    }

    // Draw border
    if(drawBox) {
      g.drawRect(x - width/2 - 2, y-2, width + 2, height + 2);
    }
  }
}
