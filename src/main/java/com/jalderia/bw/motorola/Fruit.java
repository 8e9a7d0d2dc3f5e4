/*
 * Holds a fruit's position and the number stored as fruitImage.
 */
package com.jalderia.bw.motorola;

public class Fruit {
	
	int fXPos; 
	
	int fYPos;
	
	int fruitImage;
	
	public Fruit(int xPos, int yPos, int fruitNumber) {
		fXPos = xPos;
		fYPos = yPos;
		fruitImage = fruitNumber;

	}
	
}
