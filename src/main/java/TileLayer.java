public class TileLayer {

    public int x;
    public int y;
    public int tileWidth;
    public int rows;
    public byte[][] buffers;
    public boolean flipped;
    public byte[] frameBuffer;
    public int stride;
    public boolean mirrored;

    public TileLayer(int x, int y, int width, int height, byte[] compressed, boolean mirrored, byte[] frameBuffer, int stride) {

        int i;
        int j;

        this.x = x;
        this.y = y;
        this.tileWidth = width;
        this.rows = height;
        this.mirrored = mirrored;
        this.flipped = mirrored;
        this.frameBuffer = frameBuffer;
        this.stride = stride;
        this.buffers = new byte[2][width * height];

        // unpack four 2-bit values per byte
        for (i = 0; i < compressed.length; i++) {
            // Each byte holds four 2-bit values, lowest bits first, so byte i fills entries 4i to
            // 4i+3, and compressed must be no longer than width*height/4.
            for (j = 0; j < 8; j += 2) {
                buffers[0][(i << 2) + (j >> 1)] = (byte)((compressed[i] & (3 << j)) >>> j);
            }
        }

        for (i = 0; i < height; i++) {
            // Saves the framebuffer area under the layer so that clearing the flip puts the
            // original bytes back.
            System.arraycopy(frameBuffer, (y + i) * stride + x, buffers[1], i * width, width);
        }

        if (mirrored) {
            setFlipped(true);
        }
    }

    public void setFlipped(boolean flip) {
        flipped = flip;
        // Index 0 holds the unpacked values and index 1 the saved background; the chosen one is
        // blitted row by row at (x, y).
        byte[] buf = buffers[flip ? 0 : 1];
        for (int i = 0; i < rows; i++) {
            System.arraycopy(buf, i * tileWidth, frameBuffer, (y + i) * stride + x, tileWidth);
        }
    }
}
