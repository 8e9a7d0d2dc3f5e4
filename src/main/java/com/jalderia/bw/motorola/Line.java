/*
 * A horizontal or vertical segment, scaled from grid units to pixels, with up/down/left/right
 * connection tables at each end. Baddy routes along the segment through its ends and conn arrays.
 * The player's offset along the line drives filled1 and filled2 inward until the line counts as
 * filled.
 */
package com.jalderia.bw.motorola;

public class Line {
	int xPos1;
	
	int yPos1;
	
	int xPos2;
	
	int yPos2;
	
	int length;
	
	int type;
	
	final static int HORIZONTAL = 0;
	
	final static int VERTICAL = 1;
	
	int[] conn1;
	
	int[] conn2;
	
	int oldCursor;
	
	int newCursor;
	
	int filled1;
	
	int filled2;

	boolean filled;
	
	public Line(int lineNo, int size, int pos1X, int pos1Y, int conn1Up, int conn1Down, int conn1Left, int conn1Right, int pos2X, int pos2Y, int conn2Up, int conn2Down, int conn2Left, int conn2Right) {

		// Sorting the ends puts end 1 at the top or left. For example, with size 10, points (3,2)
		// and (1,2) give xPos1 10, xPos2 30, type HORIZONTAL and length 20.
		xPos1 = Math.min(pos1X * size, pos2X * size);
		yPos1 = Math.min(pos1Y * size, pos2Y * size);
		conn1 = new int[] {conn1Up, conn1Down, conn1Left, conn1Right};
		conn2 = new int[] {conn2Up, conn2Down, conn2Left, conn2Right};
		xPos2 = Math.max(pos1X * size, pos2X * size);
		yPos2 = Math.max(pos1Y * size, pos2Y * size);
		if(pos1Y == pos2Y) {
			type = HORIZONTAL;
			length = xPos2 - xPos1;
		}
		else if(pos1X == pos2X) {
			type = VERTICAL;
			length = yPos2 - yPos1;
		}
		filled1 = 0;
		filled2 = length;
	}
	
	public boolean at1(int xPos, int yPos) {
		return(xPos1 == xPos && yPos1 == yPos);
	}
	
	public boolean at2(int xPos, int yPos) {
		return(xPos2 == xPos && yPos2 == yPos);
	}
	
	/**
	 * Records the player's offset along the line so the next update treats it as the old position.
	 */
	public void setOldCursorPos(int playerX, int playerY) {
		switch(type) {
			case(HORIZONTAL):	newCursor = playerX - xPos1;
								break;
			case(VERTICAL):		newCursor = playerY - yPos1;
								break;
		}
	}
	
	/**
	 * The previous offset moves to oldCursor, so setOldCursorPos must seed newCursor first.
	 */
	public void setNewCursorPos(int playerX, int playerY) {
		oldCursor = newCursor;
		switch(type) {
			case(HORIZONTAL):	newCursor = playerX - xPos1;
								break;
			case(VERTICAL):		newCursor = playerY - yPos1;
								break;
		}
		// Filling grows from each end only when the player crosses that end's mark.
		if(oldCursor <= filled1 && newCursor > filled1)
			filled1 = newCursor;
		else if(oldCursor >= filled2 && newCursor < filled2)
			filled2 = newCursor;
		// The line is filled when the unfilled gap is at most 2. For example, with length 20,
		// filled1 10 and filled2 12 give 10 + 8 = 18 ≥ 18.
		if(filled1 + (length - filled2) >= length - 2 || filled1 >= length - 1 || filled2 <= 1)
			filled = true;
	}
}
