public class TouchZone {

	public int x;
	public int y;
	public int width;
	public int height;
	public int holdX;
	public int holdY;
	public int exitVelocityX;
	public int exitVelocityY;
	public long lastTouchTime;

	public TouchZone(int x, int y, int w, int h, int holdX, int holdY, int exitVelocityX, int exitVelocityY) {
		this.x = (x << 10);
		this.y = (y << 10);
		this.width = (w << 10);
		this.height = (h << 10);
		// All positions and hold points are scaled to 10-bit fixed point, the same as the
		// coordinates passed to touch.
		this.holdX = (holdX << 10);
		this.holdY = (holdY << 10);
		this.exitVelocityX = exitVelocityX;
		this.exitVelocityY = exitVelocityY;
		this.lastTouchTime = -1;
	}

	/**
	 * Tests a single point against the half-open box and records the wall-clock time of a hit.
	 */
	public boolean touch(int mx, int my) {
		if (mx >= x && my >= y && mx < x + width && my < y + height) {
			lastTouchTime = System.currentTimeMillis();
			return true;
		}
		return false;
	}
}
