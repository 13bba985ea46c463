/**
 * Pairs a placed image with an AnimatedSprite positioned at the same x and y, and forwards state,
 * activity and timed reset to it. startActive keeps the state the object was built with.
 */
public class ObjectSprite {

	public javax.microedition.lcdui.Image image;
	public int x;
	public int y;
	public boolean startActive;

	public AnimatedSprite sprite;
	
	public ObjectSprite(javax.microedition.lcdui.Image image, int x, int y, boolean active) {
		this.x = x;
		this.y = y;
		this.startActive = active;
		this.image = image;
		
		sprite = new AnimatedSprite(image);
		sprite.setPosition(x, y);
		setState(startActive ? 1 : 0);
	}
	
	public void setState(int state) {
    	sprite.setState(state);
	}
	
	public void setActive(boolean active) {
		sprite.setActive(active);
	}
	
	public boolean isActive() {
		return sprite.isActive();
	}
	
	public int getState() {
		return sprite.getState();
	}
	
	public void scheduleReset(int time) {
    	sprite.scheduleReset(time);
	}
}
