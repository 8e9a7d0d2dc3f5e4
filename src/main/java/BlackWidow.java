/*
 * Wraps a BlackWidowCanvas in the base menu with white and black values, printing the canvas
 * height.
 */
import com.jalderia.bw.motorola.BlackWidowCanvas;
import com.jalderia.motorola.BSMenu;

public class BlackWidow extends BSMenu {
	
	public BlackWidow() {
		super(new BlackWidowCanvas(10), false, false, new int[] {0xFFFFFF, 0x000000});
		System.out.println(canvas.getHeight());
	}
}
