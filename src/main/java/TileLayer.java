/**
 * Overlays a width×height block of 2-bit tile values onto a shared playfield byte array at column
 * x and row y, where each row is stride bytes long. The constructor unpacks compressed four values
 * per byte, low bits first, into buffers[0], so bits 11 10 01 00 give 0, 1, 2, 3. It saves the
 * playfield bytes under the block into buffers[1] before startActive is applied. setActive copies
 * one buffer back row by row: true shows the layer and false restores what lay beneath.
 */
public class TileLayer {

    public int x;
    public int y;
    public int tileWidth;
    public int rows;
    public byte[][] buffers;
    public boolean active;
    public byte[] playfield;
    public int stride;
    public boolean startActive;

    public TileLayer(int x, int y, int width, int height, byte[] compressed, boolean startActive, byte[] playfield, int stride) {

        int i;
        int j;

        this.x = x;
        this.y = y;
        this.tileWidth = width;
        this.rows = height;
        this.startActive = startActive;
        this.active = startActive;
        this.playfield = playfield;
        this.stride = stride;
        this.buffers = new byte[2][width * height];

        // unpack four 2-bit values per byte
        for (i = 0; i < compressed.length; i++) {
            for (j = 0; j < 8; j += 2) {
                buffers[0][(i << 2) + (j >> 1)] = (byte)((compressed[i] & (3 << j)) >>> j);
            }
        }

        for (i = 0; i < height; i++) {
            // Saves the playfield area under the layer so that deactivating it puts the original
            // bytes back.
            System.arraycopy(playfield, (y + i) * stride + x, buffers[1], i * width, width);
        }

        if (startActive) {
            setActive(true);
        }
    }

    public void setActive(boolean active) {
        this.active = active;
        byte[] buf = buffers[active ? 0 : 1];
        for (int i = 0; i < rows; i++) {
            System.arraycopy(buf, i * tileWidth, playfield, (y + i) * stride + x, tileWidth);
        }
    }
}
