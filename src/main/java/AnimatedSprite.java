/**
 * Holds an image, a position and an integer state where 1 means active, with an optional timed
 * drop to state 0 counted in GameScreen.frameCounter. A pending reset is applied only when
 * isActive or getState is next called.
 */
public class AnimatedSprite {

    private int x;
    private int y;
    private javax.microedition.lcdui.Image image;
    public int state;
    /**
     * It is -1 before any scheduleReset and 0 after a reset fires, and both fail the > 0 test, so
     * neither leaves a reset pending.
     */
    private int resetTime = -1;

    public AnimatedSprite(javax.microedition.lcdui.Image image) {
        this.image = image;
        this.setPosition(0, 0);
        this.setActive(true);
    }

    public void setActive(boolean active) {
        this.setState(active ? 1 : 0);
    }

    public void setPosition(int x, int y) {
        this.x = x;
        this.y = y;
    }

    public javax.microedition.lcdui.Image getImage() {
        return image;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    /**
     * For example, at frame 100 scheduleReset(30) stores 130, and the first query at frame 131
     * sets the state to 0.
     */
    public void scheduleReset(int time) {
        resetTime = GameScreen.frameCounter + time;
    }
    
    public boolean isActive() {
    	if (resetTime > 0 && GameScreen.frameCounter > resetTime) {
    		resetTime = 0;
    		setState(0);
    	}
    	return state == 1;
    }
    
    public void setState(int state) {
    	this.state = state;
    }
    
    public int getState() {
    	if (resetTime > 0 && GameScreen.frameCounter > resetTime) {
    		resetTime = 0;
    		setState(0);
    	}
    	return state;
    }
}
