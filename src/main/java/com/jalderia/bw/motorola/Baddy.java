/*
 * An enemy that walks a grid of Line segments, using direction codes 0 up, 1 down, 2 left and 3
 * right. Each move call steps it along its current line. When the step fails at a line end, it
 * rebuilds its exits from that end's connection table and picks a new direction, leaning toward
 * the player with probability bFollowChance. It only reads the shared Line objects. While not
 * stunned, it also toggles a two-frame animation every three moves.
 */
package com.jalderia.bw.motorola;

import com.jalderia.motorola.BSCanvas;

import java.util.Vector;

public class Baddy {
	int bXPos;
	
	int bYPos;
	
	int bLine;
	
	int bOrigXPos;
	
	int bOrigYPos;
	
	int bOrigLine;
	
	int bMove;
	
	int bFollowChance;
	
	int bCurrentMove;
	
	int bCurrentFrame;
	
	int bFrameCounter;
	
	int bOrigMove;
	
	int bOldMove;
	
	Line[] lines;
	
	int[] acceptableMoves;
	
	boolean bMoveSuccessfull;
	
	boolean stunned;
	
	public Baddy(int xPos, int yPos, int startLine, int moveSpeed, int followChance, Line[] gameLines) {
		bXPos = xPos;
		bOrigXPos = xPos;
		bYPos = yPos;
		bOrigYPos = yPos;
		bLine = startLine;
		bOrigLine = bLine;
		bMove = moveSpeed;
		bFollowChance = followChance;
		stunned = false;
		lines = gameLines;
		acceptableMoves = new int[4];
		setAcceptableMoves();

		// At least one exit must be non -1, or this loop never ends; the chosen direction's line
		// becomes the starting line.
		bCurrentMove = BSCanvas.getRandom(4);
		while(acceptableMoves[bCurrentMove] == -1)
			bCurrentMove = BSCanvas.getRandom(4);
			
		bOrigMove = bCurrentMove;
		bLine = acceptableMoves[bCurrentMove];
		bOrigLine = bLine;
	}
	
	/**
	 * Fills acceptableMoves, indexed by direction, with the line reachable that way or -1. At an
	 * end, it copies that end's conn table; strictly inside a line, only movement along the line's
	 * own axis is allowed. For example, on a vertical line from y 0 to 20 at y 10, up and down get
	 * bLine, and left and right get -1 because xPos1 equals xPos2.
	 */
	public void setAcceptableMoves() {
		
		if(lines[bLine].at1(bXPos, bYPos)) {
			acceptableMoves[0] = lines[bLine].conn1[0];
			acceptableMoves[1] = lines[bLine].conn1[1];
			acceptableMoves[2] = lines[bLine].conn1[2];
			acceptableMoves[3] = lines[bLine].conn1[3];
		}	
		else if(lines[bLine].at2(bXPos, bYPos)) {
			acceptableMoves[0] = lines[bLine].conn2[0];
			acceptableMoves[1] = lines[bLine].conn2[1];
			acceptableMoves[2] = lines[bLine].conn2[2];
			acceptableMoves[3] = lines[bLine].conn2[3];
		}
			
		else {
			if(bYPos > lines[bLine].yPos1 && bYPos < lines[bLine].yPos2) {
				acceptableMoves[0] = bLine;
				acceptableMoves[1] = bLine;
			}	
			else {
				acceptableMoves[0] = -1;
				acceptableMoves[1] = -1;
			}	
			if(bXPos > lines[bLine].xPos1 && bXPos < lines[bLine].xPos2) {
				acceptableMoves[2] = bLine;
				acceptableMoves[3] = bLine;
			}	
			else {
				acceptableMoves[2] = -1;
				acceptableMoves[3] = -1;
			}	
		}
	}
	
	public void move(int playerX, int playerY) {
		if(!stunned) {
			switch(bCurrentMove) {
				case(0):	bMoveSuccessfull = moveUp();
							break;
				case(1):	bMoveSuccessfull = moveDown();
							break;
				case(2):	bMoveSuccessfull = moveLeft();
							break;
				case(3):	bMoveSuccessfull = moveRight();
							break;
			}
			// A failed step means the baddy was clamped to an end or could not move, so a new
			// direction is needed.
			if(!bMoveSuccessfull) {
				setAcceptableMoves();
				Vector possMoves = new Vector();
				if(acceptableMoves[2] != -1) { 					//Left acceptable?
					if(playerX < lines[acceptableMoves[2]].xPos2) //Is player left of bad guy (and if so, can bad guy go left)?
						possMoves.addElement(new Integer(2));
				}
				if(acceptableMoves[3] != -1) {					//Right acceptable?
					if(playerX > lines[acceptableMoves[3]].xPos1) //Is player right of bad guy (and if so, can bad guy go right)?
						possMoves.addElement(new Integer(3));
				}
				if(acceptableMoves[0] != -1) {					//Up acceptable?
					if(playerY < lines[acceptableMoves[0]].yPos2) //Is player above bad guy (and if so, can bad guy go up)?
						possMoves.addElement(new Integer(0));
				}
				if(acceptableMoves[1] != -1) {					//Down acceptable?
					if(playerY > lines[acceptableMoves[1]].yPos1) //Is player below bad guy (and if so, can bad guy go down)?
						possMoves.addElement(new Integer(1));
				}
				// bFollowChance is compared as a percentage, so 0 never chases the player.
				if(possMoves.size() > 0 && BSCanvas.getRandom(100) < bFollowChance) {
					// Candidates are added in the order left, right, up, down, and only the first
					// two are ever chosen between.
					if(possMoves.size() == 1 || BSCanvas.getRandom(100) < 50)
						bCurrentMove = ((Integer)possMoves.elementAt(0)).intValue();
					else
						bCurrentMove = ((Integer)possMoves.elementAt(1)).intValue();
				}
				else {
					// Random fallback retries until it hits a direction with an exit.
					bCurrentMove = BSCanvas.getRandom(4);
					while(acceptableMoves[bCurrentMove] == -1)
						bCurrentMove = BSCanvas.getRandom(4);
				}
				bLine = acceptableMoves[bCurrentMove];
			}
			
			// bCurrentFrame alternates 0 and 1, advancing once every three calls.
			bFrameCounter++;
			if(bFrameCounter == 3) {
				bFrameCounter = 0;
				bCurrentFrame++;
				if(bCurrentFrame == 2)
					bCurrentFrame = 0;
			}
		}

	}
	
	/**
	 * Returns true only while still strictly inside the line; overshooting clamps to the end and
	 * returns false. For example, with yPos1 0, y 4 and bMove 5, y becomes -1, is clamped to 0,
	 * and the method returns false.
	 */
	public boolean moveUp() {
		if(bYPos > lines[bLine].yPos1) {
			bYPos -= bMove;
			if(bYPos <= lines[bLine].yPos1) {
				bYPos = lines[bLine].yPos1;
				return false;
			}
			return true;
		}
		return false;
	}
	
	public boolean moveDown() {
		if(bYPos < lines[bLine].yPos2) {
			bYPos += bMove;
			if(bYPos >= lines[bLine].yPos2) {
				bYPos = lines[bLine].yPos2;
				return false;
			}
			return true;
		}
		return false;
	}

	public boolean moveLeft() {
		if(bXPos > lines[bLine].xPos1) {
			bXPos -= bMove;
			if(bXPos <= lines[bLine].xPos1) {
				bXPos = lines[bLine].xPos1;
				return false;
			}
			return true;
		}
		return false;
	}
	
	public boolean moveRight() {
		if(bXPos < lines[bLine].xPos2) {
			bXPos += bMove;
			if(bXPos >= lines[bLine].xPos2) {
				bXPos = lines[bLine].xPos2;
				return false;
			}
			return true;
		}
		return false;				
	}
	
}
