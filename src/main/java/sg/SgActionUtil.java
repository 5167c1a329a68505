package sg;

import javax.microedition.lcdui.Canvas;

public class SgActionUtil {
	// Constructor.
	private SgActionUtil() {
	}
	
	/**
	 * Map a key code to a game action. Directions and fire come from the
	 * canvas mapping; otherwise keys 2, 4, 5, 6 and 8 act as up, left, fire,
	 * right and down, and keys #, *, 0, 3 and 9 return their own key code.
	 */
	public static int getSgGameAction(Canvas canvas, int keyCode) {
		// Try default conversion
		int sgAction = canvas.getGameAction(keyCode);

		// Default is as follows
		switch(sgAction) {
		// Directions and fire from the device mapping take precedence over the keypad mapping.
		case Canvas.UP:
		case Canvas.LEFT:
		case Canvas.RIGHT:
		case Canvas.DOWN:
		case Canvas.FIRE:
			return sgAction;
		}
		// Fall back to the keypad.
		switch (keyCode) {
		case Canvas.KEY_POUND:
			return Canvas.KEY_POUND;
		case Canvas.KEY_STAR:
			return Canvas.KEY_STAR;
		case Canvas.KEY_NUM0:
			return Canvas.KEY_NUM0;
		// Keypad digits act as directions only when the device reports no game action for them.
		case Canvas.KEY_NUM2:
			return Canvas.UP;
		case Canvas.KEY_NUM3:
			return Canvas.KEY_NUM3;
		case Canvas.KEY_NUM4:
			return Canvas.LEFT;
		case Canvas.KEY_NUM5:
			return Canvas.FIRE;
		case Canvas.KEY_NUM6:
			return Canvas.RIGHT;
		case Canvas.KEY_NUM8:
			return Canvas.DOWN;
		case Canvas.KEY_NUM9:
			return Canvas.KEY_NUM9;
		}
		// Often 0 here, which getGameAction returns when a key has no game action.
		return sgAction;  // Unrecognized 
	}
	
	
}
