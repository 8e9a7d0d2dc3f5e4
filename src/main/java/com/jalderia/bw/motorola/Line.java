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
	
	public Line(int lineNo, int size, int Pos1X, int Pos1Y, int dir1I1, int dir1I2, int dir1I3, int dir1I4, int Pos2X, int Pos2Y, int dir2I1, int dir2I2, int dir2I3, int dir2I4) {

		// End points are scaled and sorted so pos1 is the smaller corner. With size 10,
		// (7,2)-(3,2) gives 30..70, horizontal, length 40.
		xPos1 = Math.min(Pos1X * size, Pos2X * size);
		yPos1 = Math.min(Pos1Y * size, Pos2Y * size);
		conn1 = new int[] {dir1I1, dir1I2, dir1I3, dir1I4};
		conn2 = new int[] {dir2I1, dir2I2, dir2I3, dir2I4};
		xPos2 = Math.max(Pos1X * size, Pos2X * size);
		yPos2 = Math.max(Pos1Y * size, Pos2Y * size);
		if(Pos1Y == Pos2Y) {
			type = HORIZONTAL;
			length = xPos2 - xPos1;
		}
		else if(Pos1X == Pos2X) {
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
	 * Records the hunter's offset along the line so the next update treats it as the old position.
	 */
	public void setOldCursorPos(int hunterX, int hunterY) {
		switch(type) {
			case(HORIZONTAL):	newCursor = hunterX - xPos1;
								break;
			case(VERTICAL):		newCursor = hunterY - yPos1;
								break;
		}
	}
	
	public void setNewCursorPos(int hunterX, int hunterY) {
		oldCursor = newCursor;
		switch(type) {
			case(HORIZONTAL):	newCursor = hunterX - xPos1;
								break;
			case(VERTICAL):		newCursor = hunterY - yPos1;
								break;
		}
		// Filling grows from each end only when the hunter crosses that end's mark.
		if(oldCursor <= filled1 && newCursor > filled1)
			filled1 = newCursor;
		else if(oldCursor >= filled2 && newCursor < filled2)
			filled2 = newCursor;
		// A gap of two or less counts as full: with length 40, filled1 20 and filled2 22, 20+18
		// reaches 38. Nothing here clears filled again.
		if(filled1 + (length - filled2) >= length - 2 || filled1 >= length - 1 || filled2 <= 1)
			filled = true;
	}
}
