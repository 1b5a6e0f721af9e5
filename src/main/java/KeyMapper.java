/*
 * Translates raw device key codes into the action numbers declared below. Soft keys are matched by
 * their raw codes; the other actions by either the canvas game action or a number-pad digit.
 */
import javax.microedition.lcdui.Canvas;

public final class KeyMapper {
	
	public static int keyToAction(int keyCode, Canvas canvas)
	{
		if(keyCode == -6) return SOFT_KEY_LEFT;
		if(keyCode == -7) return SOFT_KEY_RIGHT;

		// getGameAction is asked again for each test, so the checks run right, left, up, down,
		// fire, and the first match wins.
		if(canvas.getGameAction(keyCode) == Canvas.RIGHT || keyCode == '6') {
			return RIGHT;
		 }else if (canvas.getGameAction(keyCode) == Canvas.LEFT || keyCode == '4') {
			return LEFT;
		 }else if (canvas.getGameAction(keyCode) == Canvas.UP || keyCode == '2') {
			return UP;
		 }else if (canvas.getGameAction(keyCode) == Canvas.DOWN || keyCode == '8') {
			return DOWN;
		 }else if ((canvas.getGameAction(keyCode) == Canvas.FIRE || keyCode == '5') && keyCode != -1 && keyCode != -4) {
			return FIRE;
		}else return 0;
		
	}
	
	public static int UP 			= 1;
	public static int DOWN 			= 2;
	public static int LEFT 			= 3;
	public static int RIGHT 		= 4;
	public static int FIRE 			= 5;
	public static int SOFT_KEY_LEFT = 6;
	public static int SOFT_KEY_RIGHT = 7;
	
}
