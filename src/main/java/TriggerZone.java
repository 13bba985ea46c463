/**
 * Rectangle in 10-bit fixed point whose hitTest returns true only on the first call with the point
 * rx, ry inside; rw and rh are unused. That call stores GameScreen.frameCounter in lastHitTime,
 * and later calls return false until one falls outside and clears pressed.
 */
public class TriggerZone {

	public int x;
	public int y;
	public int width;
	public int height;
	public ObjectSprite sprite;
	public TileLayer layer;
	public int lastHitTime = -100000;
	public int frameIndex;
	public int frameTick;
	public boolean pressed = false;
	
	public TriggerZone(int x, int y, int w, int h, ObjectSprite sprite, TileLayer layer) {
		this.x = (x << 10);
		this.y = (y << 10);
		this.width = (w << 10);
		this.height = (h << 10);
		this.sprite = sprite;
		this.layer = layer;
		this.frameIndex = 0;
		this.frameTick = 0;
	}
	
	public boolean hitTest(int rx, int ry, int rw, int rh) {
		if (rx >= x && ry >= y && rx < x + width && ry < y + height) {
			if (pressed)
				return false;
			lastHitTime = GameScreen.frameCounter;
			pressed = true;
			return true;
		}
		pressed = false;
		return false;
	}
}
