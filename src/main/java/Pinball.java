/*
 * Runs a pinball table: ball motion, collision against a grid of 2-bit cells, flipper pads,
 * nudging and tilt, and the scoring rules tied to groups of lamps. The constructor unpacks the
 * grid, loads images and builds holes, target zones, wall layers and lamps, and it captures the
 * resting pad shapes before any pad is stamped. Each frame, updatePhysics moves the ball and
 * applies gravity, then scans a 7 by 7 window of cells around it. It hands trigger and kicker
 * contacts to checkTargets or checkHoles and bounces the ball off the averaged normal of the solid
 * cells. kickFlipper and releaseFlipper stamp pad shapes into the same grid that the physics
 * reads. Positions and velocities are in 1/1024 of a cell.
 */
import javax.microedition.lcdui.Image;

/**
 * Game lifecycle: reset sets gameOver false, launchBall starts each ball, and loseBall ends it,
 * setting gameOver again when the last life goes.
 */
public class Pinball {

    public int score = 0;
    public int lives = 3;
    /**
     * Score factor raised by completed space-lamp sets; loseBall puts it back to 1, but reset
     * leaves it as is.
     */
    public int multiplier = 1;
    public boolean shoppingActive = true;
    /**
     * Score at which checkExtraBall grants a life; it doubles on each grant, so 100000, then
     * 200000, then 400000.
     */
    public int extraBallScore = 100000;
    public int flipperMaxAngle = -100000;
    public int fixedPointScale = 1024;
    /**
     * Value of GameScreen.frameCounter at which night shift ends, or -1 when no shift runs; while
     * it is ahead of the counter, addScore doubles every award.
     */
    public int nightShiftEnd = -1;

    /**
     * Number of dest lamps claimed this ball; checkHoles adds 1000 per earlier claim to its 5000
     * reward, and launchBall clears it.
     */
    public int bonusCount = 0;

    public int[][] padSpritePos = {{52, 68}, {72, 67}, {32, 255}, {51, 255}};
    /**
     * Column and row of the top-left cell of each pad's 16 by 18 block in playfield; pads 0 and 1
     * sit near row 68, pads 2 and 3 near row 255.
     */
    public int[][] padTilePos = {{53, 68}, {72, 68}, {33, 255}, {51, 255}};

    /**
     * Indexed [pad][variant]; each entry is 288 cells, 18 rows of 16, where variant 0 is the rest
     * shape and variant 1 is the raised shape.
     */
    public byte[][][] padTiles;

    /**
     * Holes 0, 2 and 3 pay the dest lamps in checkHoles; hole 1 only gives its base 200 points.
     */
    public TouchZone[] holes;

    /**
     * Order matters: checkTargets switches on the index and reads lastHitTime at fixed indexes to
     * detect ordered shots, so reordering entries means changing that switch too.
     */
    public TriggerZone[] targets;

    public TileLayer[] walls;

    /**
     * Non-null while the ball is held in a hole; physics is paused until updateHoleHold clears it.
     */
    public TouchZone lastHole = null;

    /**
     * Ten groups that checkTargets and checkHoles use by index: 0 space, 1 car, 2 nite, 3 in, 4
     * gas, 5 ramp, taxi and three dest lamps, 6 vas, 7 oik, 8 x (multiplier), 9 bump.
     */
    public ObjectSprite[][] lamps;

    /**
     * Collision grid of 100 columns by 280 rows, one byte per cell at row * 100 + col; 0 is empty,
     * 3 is a trigger, 2 is a solid kicker, and other nonzero values are plain solid.
     */
    public byte[] playfield;

    /**
     * One packed entry per cell of the 7 by 7 window around the ball, indexed row * 7 + col; the
     * high 16 bits give that cell's x contribution and the low 16 bits its y contribution, each
     * stored with 1024 added.
     */
    private int[] normalTable = {114558676, 104335188, 88278987, 67110912, 45877195, 29820756, 19597012, 122947128, 114558676, 97060755, 67110912, 37095315, 19597012, 11208248, 130745667, 127075785, 114558676, 67110912, 19597012, 7079369, 3409219, 134218752, 134218752, 134218752, 0, 1024, 1024, 1024, 130745020, 127074870, 114557227, 67108864, 19595563, 7078454, 3408572, 122945991, 114557227, 97058924, 67108864, 37093484, 19595563, 11207111, 114557227, 104333483, 88277044, 67108864, 45875252, 29819051, 19595563};

    /**
     * Ball position in 1/1024 cell units, so ballX >> 10 is the grid column; the launch spot
     * 98304, 270336 is column 96, row 264.
     */
    public int ballX = 0;
    public int ballY = 0;
    /**
     * Only half of each velocity is added per frame, so a velocity of 2048 moves the ball one cell
     * per frame.
     */
    public int velocityX = 0;
    public int velocityY = 0;

    public Image[] tileImages;
    public Image[] padImages;

    /**
     * Pads moved by each side: side 0 moves pads 0 and 2, and side 1 moves pads 1 and 3.
     */
    public int[][] padSetups = {{0, 2}, {1, 3}};

    /**
     * True from launchBall until loseBall; nudge does nothing while it is false.
     */
    public boolean running = false;
    public boolean gameOver = true;
    /**
     * While set, addScore pays nothing, updatePhysics keeps every lamp off and kicker cells bounce
     * like plain walls; loseBall and reset clear it.
     */
    public boolean tilted = false;
    /**
     * Set at launch; while true, cycleLamps leaves group 0 as it is so the state-2 lamp stays in
     * place, and the first space-lamp hit clears it.
     */
    public boolean skillShotActive = false;

    /**
     * Receives progress steps, messages, sounds and queued events from this class.
     */
    public GameScreen game;

    /**
     * Indexed [variant][pad], with variant 0 tested on kick and 1 on release. Each entry has five
     * points in ballX units: 0 to 2 are triangle corners, with point 0 also the pivot for kick
     * speed; 3 is the bounding box origin and 4 is its width and height.
     */
    public int[][][][] padBounds = {{{{53248, 73728}, {71680, 66560}, {71680, 86016}, {53248, 66560}, {17408, 17408}}, {{92160, 73728}, {73728, 86016}, {73728, 66560}, {74752, 66560}, {17408, 17408}}, {{30720, 266240}, {49152, 259072}, {49152, 278528}, {30720, 259072}, {17408, 17408}}, {{70656, 266240}, {52224, 278528}, {52224, 259072}, {53248, 259072}, {17408, 17408}}}, {{{54272, 77824}, {68608, 71680}, {68608, 83968}, {54272, 71680}, {15360, 13312}}, {{90112, 77824}, {75776, 83968}, {75776, 71680}, {75776, 71680}, {15360, 13312}}, {{32768, 271360}, {47104, 263168}, {47104, 276480}, {32768, 263168}, {15360, 13312}}, {{68608, 271360}, {54272, 276480}, {54272, 263168}, {54272, 263168}, {15360, 13312}}}};

    /**
     * Counts down once per updatePhysics frame; nudge sets it to 12 and treats any value above
     * -256 as a recent nudge. It starts at -1024 / 4 = -256, so the first nudge is not counted.
     */
    public int nudgeCooldown = -fixedPointScale / 4;

    /**
     * Frame counter value at the latest launch.
     */
    public int startTime = 0;

    /**
     * Loads every resource and builds the table, stepping GameScreen.setProgress from 14 up to 36
     * as loading goes on.
     */
    public Pinball(GameScreen game) {
        this.game = game;

        // 7000 bytes at four 2-bit cells per byte give the 28000 cells of the 100 by 280 grid.
        byte[] maskData = GameScreen.readResource("/mask.2bpp", 0, 7000);

        playfield = new byte[28000];

        game.setProgress(14);

        // Byte i fills cells 4i to 4i + 3, lowest bit pair first; a byte 0xE4 (binary 11100100)
        // gives cells 0, 1, 2, 3. The mask 3 << bit is applied before the unsigned shift, which
        // removes the sign extension of a negative byte.
        for (int i = 0; i < maskData.length; i++) {
            for (int bit = 0; bit < 8; bit += 2) {
                playfield[(i << 2) + (bit >> 1)] = (byte) ((
                // extract 2 bits
                        maskData[i] & 3 << bit) >>> bit);
            }
        }

        game.setProgress(16);

        // Fourteen tile images, loaded from /t0.png through /t13.png.
        tileImages = new Image[14];

        for (int i = 0; i < tileImages.length; i++) {
            tileImages[i] = GameScreen.loadImage("/t" + i + ".png");
        }

        game.setProgress(20);

        padImages = new Image[] {GameScreen.loadImage("/pad0.png"), GameScreen.loadImage("/pad1.png"), GameScreen.loadImage("/pad2.png"), GameScreen.loadImage("/pad3.png")};

        System.gc();

        // Needs playfield already unpacked above, since it copies the rest shapes of the pads from
        // it.
        loadPadTiles();
        holes = new TouchZone[] {new TouchZone(1, 46, 8, 8, 6, 48, 1174, -1678), new TouchZone(82, 100, 8, 8, 74, 125, -1678, 1174), new TouchZone(72, 121, 8, 8, 74, 125, -1678, 1174), new TouchZone(1, 194, 9, 6, 5, 195, 0, -2048)};

        game.setProgress(23);

        Image[] spaceImages = {GameScreen.loadImage("/space_01.png"), GameScreen.loadImage("/space_02.png"), GameScreen.loadImage("/space_03.png"), GameScreen.loadImage("/space_04.png"), GameScreen.loadImage("/space_05.png")};

        Image[] carImages = {GameScreen.loadImage("/car_01.png"), GameScreen.loadImage("/car_02.png"), GameScreen.loadImage("/car_03.png")};

        Image[] niteImages = {GameScreen.loadImage("/nite_01.png"), GameScreen.loadImage("/nite_02.png"), GameScreen.loadImage("/nite_03.png"), GameScreen.loadImage("/nite_04.png")};

        Image[] inImages = {GameScreen.loadImage("/in_01.png"), GameScreen.loadImage("/in_02.png")};

        Image[] gasImages = {GameScreen.loadImage("/gas_01.png"), GameScreen.loadImage("/gas_02.png"), GameScreen.loadImage("/gas_03.png")};

        Image[] destImages = {GameScreen.loadImage("/dest.png")};

        Image[] bumpImages = {GameScreen.loadImage("/bump.png")};

        Image[] rampImages = {GameScreen.loadImage("/ramp.png")};

        Image[] taxiImages = {GameScreen.loadImage("/taxi.png")};

        Image[] vasImages = {GameScreen.loadImage("/vas_01.png"), GameScreen.loadImage("/vas_02.png"), GameScreen.loadImage("/vas_03.png"), GameScreen.loadImage("/vas_04.png"), GameScreen.loadImage("/vas_05.png")};

        Image[] oikImages = {GameScreen.loadImage("/oik_01.png"), GameScreen.loadImage("/oik_02.png"), GameScreen.loadImage("/oik_03.png")};

        Image[] xImages = {GameScreen.loadImage("/x_01.png"), GameScreen.loadImage("/x_02.png"), GameScreen.loadImage("/x_03.png"), GameScreen.loadImage("/x_04.png"), GameScreen.loadImage("/x_05.png")};

        System.gc();

        // This group order fixes the indexes used in checkTargets, checkHoles and updatePhysics;
        // group 5 reuses the one dest image for its last three lamps, and group 9 uses the bump
        // image for all four.
        lamps = new ObjectSprite[][] {{new ObjectSprite(spaceImages[0], 11, 20, false), new ObjectSprite(spaceImages[1], 20, 20, false), new ObjectSprite(spaceImages[2], 30, 20, false), new ObjectSprite(spaceImages[3], 38, 20, false), new ObjectSprite(spaceImages[4], 47, 20, false)}, {new ObjectSprite(carImages[0], 6, 164, false), new ObjectSprite(carImages[1], 10, 159, false), new ObjectSprite(carImages[2], 15, 154, false)}, {new ObjectSprite(niteImages[0], 16, 186, false), new ObjectSprite(niteImages[1], 16, 193, false), new ObjectSprite(niteImages[2], 16, 200, false), new ObjectSprite(niteImages[3], 16, 207, false)}, {new ObjectSprite(inImages[0], 57, 28, false), new ObjectSprite(inImages[1], 62, 34, false)}, {new ObjectSprite(gasImages[0], 72, 144, false), new ObjectSprite(gasImages[1], 72, 151, false), new ObjectSprite(gasImages[2], 72, 158, false)}, {new ObjectSprite(rampImages[0], 4, 133, false), new ObjectSprite(taxiImages[0], 62, 19, false), new ObjectSprite(destImages[0], 1, 35, false), new ObjectSprite(destImages[0], 64, 117, false), new ObjectSprite(destImages[0], 2, 202, false)}, {new ObjectSprite(vasImages[0], 30, 192, false), new ObjectSprite(vasImages[1], 27, 184, false), new ObjectSprite(vasImages[2], 25, 175, false), new ObjectSprite(vasImages[3], 22, 166, false), new ObjectSprite(vasImages[4], 20, 157, false)}, {new ObjectSprite(oikImages[0], 61, 205, false), new ObjectSprite(oikImages[1], 64, 197, false), new ObjectSprite(oikImages[2], 67, 190, false)}, {new ObjectSprite(xImages[0], 23, 121, false), new ObjectSprite(xImages[1], 21, 111, false), new ObjectSprite(xImages[2], 19, 101, false), new ObjectSprite(xImages[3], 16, 91, false), new ObjectSprite(xImages[4], 13, 81, false)}, {new ObjectSprite(bumpImages[0], 18, 29, false), new ObjectSprite(bumpImages[0], 38, 36, false), new ObjectSprite(bumpImages[0], 39, 108, false), new ObjectSprite(bumpImages[0], 48, 145, false)}};

        game.setProgress(30);

        // The first layer reads 12 bytes of walls.2bpp, which hold 48 two-bit cells (8 by 6); the
        // second reads the next 18 bytes, 72 cells (8 by 9). Both receive playfield and its width
        // of 100.
        walls = new TileLayer[] {new TileLayer(91, 255, 8, 6, GameScreen.readResource("/walls.2bpp", 0, 12), false, playfield, 100), new TileLayer(91, 190, 8, 9, GameScreen.readResource("/walls.2bpp", 12, 18), false, playfield, 100),};

        game.setProgress(36);

        // Zones 2 to 6 and 16 to 31 carry the lamp they light, and zones 0 and 1 carry a wall
        // layer. Zones 7 to 15 carry neither; checkTargets uses only their lastHitTime for ordered
        // shots.
        targets = new TriggerZone[] {new TriggerZone(90, 236, 10, 8, null, walls[0]), new TriggerZone(92, 170, 8, 8, null, walls[1]), new TriggerZone(11, 15, 7, 5, lamps[0][0], null), new TriggerZone(20, 15, 7, 5, lamps[0][1], null), new TriggerZone(29, 15, 7, 5, lamps[0][2], null), new TriggerZone(38, 15, 7, 5, lamps[0][3], null), new TriggerZone(47, 15, 7, 5, lamps[0][4], null), new TriggerZone(80, 162, 12, 14, null, null), new TriggerZone(92, 80, 8, 11, null, null), new TriggerZone(51, 1, 10, 8, null, null), new TriggerZone(5, 96, 11, 10, null, null), new TriggerZone(2, 54, 12, 11, null, null), new TriggerZone(56, 88, 9, 9, null, null), new TriggerZone(76, 29, 11, 11, null, null), new TriggerZone(73, 12, 12, 12, null, null), new TriggerZone(55, 12, 11, 11, null, null), new TriggerZone(1, 160, 8, 7, lamps[1][0], null), new TriggerZone(5, 155, 9, 7, lamps[1][1], null), new TriggerZone(10, 148, 8, 9, lamps[1][2], null), new TriggerZone(12, 181, 7, 11, lamps[2][0], null), new TriggerZone(12, 192, 7, 7, lamps[2][1], null), new TriggerZone(12, 199, 7, 7, lamps[2][2], null), new TriggerZone(12, 206, 7, 10, lamps[2][3], null), new TriggerZone(57, 23, 10, 9, lamps[3][0], null), new TriggerZone(62, 32, 11, 8, lamps[3][1], null), new TriggerZone(75, 142, 7, 9, lamps[4][0], null), new TriggerZone(75, 151, 7, 7, lamps[4][1], null), new TriggerZone(75, 158, 7, 9, lamps[4][2], null), new TriggerZone(16, 27, 18, 18, lamps[9][0], null), new TriggerZone(36, 34, 18, 17, lamps[9][1], null), new TriggerZone(37, 106, 18, 17, lamps[9][2], null), new TriggerZone(46, 143, 18, 17, lamps[9][3], null),};
    }

    /**
     * Starts a new game: score, lives, extra-ball threshold, night shift, tilt and ball position
     * are reset, and running stays false until launchBall. Lamps and multiplier are left for
     * launchBall and loseBall.
     */
    public void reset() {
        score = 0;
        lives = 3;
        shoppingActive = true;
        velocityX = 0;
        velocityY = 0;
        ballX = 98304;
        ballY = 270336;
        extraBallScore = 100000;
        nightShiftEnd = -1;
        running = false;
        gameOver = false;
        tilted = false;
        bonusCount = 0;
    }

    /**
     * Ends the current ball. With lives at 1 the count drops to 0 and the game-over path runs;
     * otherwise a crash message plays. The ball returns to the launch spot with multiplier 1, and
     * nudgeCooldown goes to -256 so the next nudge does not count toward tilt.
     */
    public void loseBall() {
        running = false;
        tilted = false;
        lives--;

        if (lives > 0) {
            game.showMessage("Crash");
            game.notifySound(0);
        } else {
            gameOver = true;
            game.showMessageFor("Game over", 256);
            game.showMessageFor("" + score, 256);
            game.notifySound(13);
        }

        velocityX = 0;
        velocityY = 0;
        ballX = 98304;
        ballY = 270336;
        multiplier = 1;
        nudgeCooldown = -256;
    }

    /**
     * Builds two 16x18 variants per pad. Variant 0 is copied from the loaded playfield (rest
     * position); variant 1 is unpacked from pad_masks (raised). stampPadTile stamps one of them
     * back into the playfield, so the collision grid follows the flipper.
     */
    public void loadPadTiles() {
        // Four pads by two variants; each variant holds 288 bytes, 18 rows of 16 cells.
        padTiles = new byte[4][2][];

        for (int i = 0; i < 4; i++) {
            padTiles[i][0] = new byte[288];

            for (int row = 0; row < 18; row++) {
                for (int col = 0; col < 16; col++) {
                    // The copy must run before any stampPadTile call, or variant 0 would capture
                    // a stamped shape instead of the original.
                    padTiles[i][0][row * 16 + col] = playfield[(row + padTilePos[i][1]) * 100 + padTilePos[i][0] + col];
                }
            }
        }

        // 288 bytes are 72 per pad: 18 rows of 4 bytes, with each byte holding 4 cells.
        byte[] maskData = GameScreen.readResource("/pad_masks.2bpp", 0, 288);

        for (int i = 0; i < 4; i++) {
            padTiles[i][1] = new byte[288];

            for (int row = 0; row < 18; row++) {
                for (int col = 0; col < 4; col++) {
                    for (int bit = 0; bit < 8; bit += 2) {
                        // Unpacks low bits first, as the constructor does: byte col of a row in
                        // pad i fills cells col * 4 to col * 4 + 3 of that row.
                        padTiles[i][1][(row << 4) + (col << 2) + (bit >> 1)] = (byte) ((maskData[i * 72 + (row << 2) + col] & 3 << bit) >>> bit);
                    }
                }
            }
        }
    }

    /**
     * Writes the chosen variant of a pad into playfield row by row at a stride of 100, so the next
     * updatePhysics scan sees the new shape. For pad 0 the first cell is 53 + 68 * 100 = 6853.
     */
    public void stampPadTile(int pad, int variant) {
        // The pad origin comes from padTilePos for both variants; padSpritePos is not read here.
        int idx = padTilePos[pad][0] + padTilePos[pad][1] * 100;
        int src = 0;

        for (int r = 0; r < 18; r++) {
            System.arraycopy(padTiles[pad][variant], src, playfield, idx, 16);
            idx += 100;
            src += 16;
        }
    }

    /**
     * The bounding box test runs first as a cheap reject. After it, sideOfLine must hold for edges
     * 0 to 1, 1 to 2 and 2 to 0, which needs the corners listed with one consistent winding. A
     * point lying exactly on an edge counts as inside.
     */
    public boolean hitsZone(int[][] zone, int x, int y) {
        if (y >= zone[3][1] && x >= zone[3][0] && x < zone[3][0] + zone[4][0] && y < zone[3][1] + zone[4][1]) {
            if (sideOfLine(zone[0][0], zone[0][1], zone[1][0], zone[1][1], x, y) && sideOfLine(zone[1][0], zone[1][1], zone[2][0], zone[2][1], x, y) && sideOfLine(zone[2][0], zone[2][1], zone[0][0], zone[0][1], x, y)) {
                return true;
            }

            return false;

        }

        return false;
    }

    /**
     * Rotates states within a group by one place. Dir 0 moves each state toward index 0 and wraps
     * the first to the end; dir 1 goes the other way. States [2, 0, 0] become [0, 0, 2] with dir 0
     * and [0, 2, 0] with dir 1. Other dir values, groups of one lamp and the skill-shot phase
     * leave the group unchanged.
     */
    public void cycleLamps(int group, int dir) {
        if (skillShotActive) {
            return;
        }

        if (lamps[group].length <= 1) {
            return;
        }

        if (dir == 0) {
            // Saved before the loop overwrites slot 0.
            int firstState = lamps[group][0].getState();

            for (int k = 0; k < lamps[group].length - 1; k++) {
                lamps[group][k].setState(lamps[group][k + 1].getState());
            }

            lamps[group][lamps[group].length - 1].setState(firstState);

        } else if (dir == 1) {
            int lastState = lamps[group][lamps[group].length - 1].getState();

            for (int k = lamps[group].length - 1; k > 0; k--) {
                lamps[group][k].setState(lamps[group][k - 1].getState());
            }

            lamps[group][0].setState(lastState);
        }
    }

    /**
     * Returns the points actually added, so callers can show them. A tilt pays 0, and night shift
     * doubles the award: base 100 at multiplier 3 gives 600 instead of 300.
     */
    public int addScore(int base) {
        if (tilted) {
            return 0;
        }

        if (nightShiftEnd > GameScreen.frameCounter) {
            score += 2 * base * multiplier;
            return 2 * base * multiplier;

        }

        score += base * multiplier;
        return base * multiplier;
    }

    /**
     * Grants at most one life per call, even when the score has passed several thresholds. The
     * threshold doubles before the message, so the message shows the next one.
     */
    public void checkExtraBall() {
        if (score >= extraBallScore) {
            extraBallScore *= 2;
            game.showMessage("Extra ball!");
            game.showMessage("NEXT ONE AT");
            game.showMessage("" + extraBallScore);

            game.notifySound(1);
            lives++;
        }
    }

    public boolean sideOfLine(int x1, int y1, int x2, int y2, int px, int py) {
        return (px - x1) * (py - y2) - (px - x2) * (py - y1) >= 0;
    }

    /**
     * A hole hit teleports the ball to the hole's hold point and stores an exit velocity with
     * ±256 jitter. Movement then pauses in updateHoleHold until a second passes.
     */
    public boolean checkHoles() {
        // Stops at the first hole touched. Every hole gives 200 points and sound 2; only holes 0,
        // 2 and 3 can add the dest reward, and only while their lamp is nonzero.
        for (int i = 0; i < holes.length; i++) {
            if (holes[i].touch(ballX, ballY)) {
                lastHole = holes[i];
                ballX = lastHole.holdX;
                ballY = lastHole.holdY;

                velocityX = lastHole.exitVelocityX + GameScreen.randomRange(-256, 257);
                velocityY = lastHole.exitVelocityY + GameScreen.randomRange(-256, 257);

                addScore(200);

                switch (i) {
                    case 0:
                    case 2:
                    case 3:

                        // Hole 0 maps to lamps[5][2], holes 2 and 3 to lamps[5][3] and [4].
                        // These are the three dest lamps; each rewards once until re-lit.
                        // bonusCount grows the reward by 1000 per claim: 5000, 6000, 7000.
                        ObjectSprite lamp = lamps[5][i == 0 ? 2 : i + 1];

                        if (lamp.getState() != 0) {
                            game.notifySound(17);
                            lamp.setState(0);
                            game.showMessage("Thanks!");
                            // The award goes through addScore, so with multiplier 2 the first
                            // claim shows +10000.
                            game.showMessage("+" + addScore(bonusCount++ * 1000 + 5000));
                        }

                        break;

                }

                game.notifySound(2);

                return true;
            }
        }

        return false;
    }

    /**
     * Finds the first zone that reports a hit this frame and applies that zone's rule by index.
     * Most lamp zones light their lamp for 100 points and pay a bonus once the whole group is lit.
     * Zones 9, 12, 13 and 15 instead compare the lastHitTime of nearby zones for an ordered shot.
     * Returning true makes updatePhysics skip checkHoles for this frame.
     */
    public boolean checkTargets() {
        for (int i = 0; i < targets.length; i++) {
            if (targets[i].hitTest(ballX, ballY, velocityX, velocityY)) {
                ObjectSprite sprite = targets[i].sprite;
                TileLayer layer = targets[i].layer;

                int j;

                switch (i) {
                    case 16:
                    case 17:
                    case 18:

                        // A lamp in state 1 ignores the hit before any points are given.
                        if (sprite.getState() == 1) {
                            return true;
                        }

                        sprite.setActive(true);
                        addScore(100);

                        // Returns as soon as one car lamp is still off; only the hit that
                        // completes the set goes on to the bonus.
                        for (j = 0; j < lamps[1].length; j++) {
                            if (!lamps[1][j].isActive()) {
                                return true;
                            }
                        }

                        for (j = 0; j < lamps[1].length; j++) {
                            lamps[1][j].setActive(false);
                        }

                        // Sets the ramp lamp (group 5, index 0) to state 2, which zone 12 needs
                        // for its New car reward.
                        lamps[5][0].setState(2);

                        game.notifySound(11);
                        game.showMessage("Get car");
                        game.showMessage("+" + addScore(1000));

                        break;

                    case 0:
                    case 1:

                        // Turns on the wall layer carried by zone 0 or 1.
                        layer.setActive(true);

                        break;

                    case 19:
                    case 20:
                    case 21:
                    case 22:

                        if (sprite.getState() == 1) {
                            return true;
                        }

                        // No night lamp can be lit while a night shift runs.
                        if (nightShiftEnd > -1) {
                            return true;
                        }

                        sprite.setActive(true);
                        addScore(100);

                        for (j = 0; j < lamps[2].length; j++) {
                            if (!lamps[2][j].isActive()) {
                                return true;
                            }
                        }

                        game.notifySound(15);
                        game.showMessage("Nightshift");
                        game.showMessage("2 x scores");

                        // The shift lasts 2000 frames; updatePhysics ends it once the counter
                        // passes this value.
                        nightShiftEnd = GameScreen.frameCounter + 2000;

                        for (j = 0; j < lamps[2].length; j++) {
                            lamps[2][j].setState(2);
                        }

                        break;

                    case 12:

                        // Pays only if zone 10 came before zone 11 and zone 12 came within 512 of
                        // zone 10. Hit times 100, 150, 400 pass; 100, 150, 700 fail, because 700 -
                        // 100 is 600.
                        if (targets[10].lastHitTime >= targets[11].lastHitTime || targets[12].lastHitTime - targets[10].lastHitTime >= 512) {
                            return true;
                        }

                        if (lamps[5][0].getState() != 0) {
                            // Setting the three hit times to -1 keeps the same sequence from
                            // paying twice.
                            targets[12].lastHitTime = -1;
                            targets[11].lastHitTime = -1;
                            targets[10].lastHitTime = -1;

                            lamps[5][0].scheduleReset(1500);

                            for (j = 0; j < lamps[6].length; j++) {
                                if (!lamps[6][j].isActive()) {
                                    lamps[6][j].setActive(true);
                                    break;
                                }
                            }

                            game.showMessage("New car");
                            // j is the index of the lamp just lit, so the first pays 1000 and the
                            // second 2000; with all five already lit, j ends at 5 and pays 6000.
                            game.showMessage("+" + addScore((j + 1) * 1000));

                        } else {
                            addScore(500);
                        }

                        game.notifySound(18);

                        break;

                    case 13:
                    case 15:

                        // Ordered taxi shots count only while the taxi lamp (group 5, index 1) is
                        // nonzero; the in-lamp bonus sets it.
                        if (lamps[5][1].getState() == 0) {
                            break;
                        }

                        // Either direction counts: 13, then 14, then 15 within 256 of 13; or 15,
                        // 14, 13 within 256 of 15. Zone 14 has no case of its own and only
                        // supplies its hit time.
                        if (!(targets[13].lastHitTime < targets[14].lastHitTime && targets[15].lastHitTime - targets[13].lastHitTime < 256) && !(targets[15].lastHitTime < targets[14].lastHitTime && targets[13].lastHitTime - targets[15].lastHitTime < 256)) {
                            return true;
                        }

                        targets[15].lastHitTime = -1;
                        targets[14].lastHitTime = -1;
                        targets[13].lastHitTime = -1;

                        // The taxi lamp goes off, so another pick-up is needed before the next
                        // ride.
                        lamps[5][1].setActive(false);
                        // randomRange(2, 5) picks one of dest lamps 2 to 4, which holes then
                        // collect.
                        lamps[5][GameScreen.randomRange(2, 5)].setState(2);

                        game.notifySound(18);
                        game.showMessage("+" + addScore(4000));

                        break;

                    case 9:

                        // Same ordered check as zone 12, for zones 7, 8 and 9, with no lamp
                        // condition.
                        if (targets[7].lastHitTime >= targets[8].lastHitTime || targets[9].lastHitTime - targets[7].lastHitTime >= 512) {
                            return true;
                        }

                        targets[9].lastHitTime = -1;
                        targets[8].lastHitTime = -1;
                        targets[7].lastHitTime = -1;

                        for (j = 0; j < lamps[7].length; j++) {
                            if (!lamps[7][j].isActive()) {
                                lamps[7][j].setActive(true);
                                break;
                            }
                        }

                        game.notifySound(18);
                        game.showMessage("Long ride!");
                        game.showMessage("+" + addScore((j + 1) * 1000));

                        break;

                    case 2:
                    case 3:
                    case 4:
                    case 5:
                    case 6:

                        if (sprite.getState() == 1) {
                            return true;
                        }

                        // State 2 marks the lamp chosen at launch; hitting it pays the 2000
                        // skill-shot bonus.
                        if (sprite.getState() == 2) {
                            game.showMessage("SKILL SHOT");
                            game.showMessage("+" + addScore(2000));
                            game.notifySound(23);
                        }

                        // The first space-lamp hit of a ball ends the skill-shot phase and clears
                        // the state-2 lamp, so the flippers can rotate the group again.
                        if (skillShotActive) {
                            for (j = 0; j < lamps[0].length; j++) {
                                if (lamps[0][j].getState() == 2) {
                                    lamps[0][j].setState(0);
                                }

                                skillShotActive = false;
                            }
                        }

                        sprite.setActive(true);
                        addScore(100);

                        // Sound 9 marks a partial set; completing the set moves on to the
                        // multiplier award.
                        for (j = 0; j < lamps[0].length; j++) {
                            if (!lamps[0][j].isActive()) {
                                game.notifySound(9);
                                return true;
                            }
                        }

                        game.notifySound(10);

                        for (j = 0; j < lamps[0].length; j++) {
                            lamps[0][j].setActive(false);
                        }

                        j = 0;

                        // Lights the next multiplier lamp: the first completion gives multiplier
                        // 2, the second 3, and so on up to 6 with all five lit.
                        for (; j < lamps[8].length; j++) {
                            if (!lamps[8][j].isActive()) {
                                lamps[8][j].setActive(true);
                                multiplier = j + 2;
                                break;
                            }
                        }

                        game.showMessage("Multiplier " + (j + 2) + "X");
                        game.showMessage("+" + addScore(5000));

                        game.notifySound(14);

                        break;

                    case 25:
                    case 26:
                    case 27:

                        if (sprite.getState() == 1) {
                            return true;
                        }

                        sprite.setActive(true);
                        addScore(100);

                        for (j = 0; j < lamps[4].length; j++) {
                            if (!lamps[4][j].isActive()) {
                                // not all lamps are lit
                                return true;
                            }
                        }

                        // Clearing the gas lamps lets the set be earned again.
                        for (j = 0; j < lamps[4].length; j++) {
                            lamps[4][j].setActive(false);
                        }

                        game.notifySound(11);
                        game.showMessage("More gas");
                        game.showMessage("+" + addScore(3000));

                        break;

                    case 23:
                    case 24:

                        if (sprite.getState() == 1) {
                            return true;
                        }

                        sprite.setActive(true);
                        addScore(100);

                        for (j = 0; j < lamps[3].length; j++) {
                            if (!lamps[3][j].isActive()) {
                                return true;
                            }
                        }

                        for (j = 0; j < lamps[3].length; j++) {
                            lamps[3][j].setActive(false);
                        }

                        game.notifySound(16);
                        game.showMessage("Pick up");
                        game.showMessage("+" + addScore(2000));

                        // Sets the taxi lamp that zones 13 and 15 need.
                        lamps[5][1].setState(2);

                        break;

                    case 28:
                    case 29:
                    case 30:
                    case 31:

                        // No points are added here; kicker cells score through updatePhysics.
                        sprite.setActive(true);
                        sprite.scheduleReset(3);

                        break;

                }

                // Only zones after the hit one get pressed cleared, and the early returns above
                // skip this step.
                for (j = i + 1; j < targets.length; j++) {
                    targets[j].pressed = false;
                }

                return true;
            }
        }

        return false;
    }

    /**
     * Returns true while the ball sits in a hole, which makes updatePhysics skip motion. The hold
     * is measured in milliseconds from System.currentTimeMillis, not in frames. Once lastTouchTime
     * is more than 1000 ms old, the ball moves one full velocity step out of the hole, and false
     * lets motion resume in the same frame.
     */
    public boolean updateHoleHold() {
        if (lastHole != null) {
            if (lastHole.lastTouchTime + 1000L < System.currentTimeMillis()) {
                lastHole = null;

                ballX += velocityX;
                ballY += velocityY;

                game.notifySound(3);
                game.onNudge(10);

                return false;
            } else {
                return true;
            }
        }

        return false;
    }

    /**
     * Raises the pads of one side and, if the ball lies inside a raised pad's triangle, throws it.
     * Speed grows with distance from the pivot (point 0, shifted down by 512): scale runs from 512
     * at the pivot to 2048 at distance 16384. The first pad that catches the ball ends the loop,
     * and sound 7 plays either way.
     */
    public void kickFlipper(int side) {
        cycleLamps(0, side);

        for (int p = 0; p < padSetups[side].length; p++) {
            int zone = padSetups[side][p];

            stampPadTile(zone, 1);

            if (hitsZone(padBounds[0][zone], ballX, ballY)) {
                int[][] bounds = padBounds[0][zone];

                if (side == 0) {
                    // By operator precedence this is (ballX - pivotX) << 1, so offsets are doubled
                    // before the distance is taken.
                    int dx = ballX - bounds[0][0] << 1;
                    int dy = ballY - bounds[0][1] + 512 << 1;

                    // For example, dx = dy = 8192 gives (134217728 >> 12) = 32768, isqrt 2896
                    // (181 in 4-bit fixed point), times 4 is 11584: the distance itself.
                    int dist = GameScreen.isqrt(dx * dx + dy * dy >> 12) << 2;
                    // In that example, dist 11584 gives scale 512 + 17793024 / 16384 = 512 + 1086
                    // = 1598.
                    int scale = 512 + 1536 * dist / 16384;

                    // The offset is turned a quarter turn and set to length scale; in the example
                    // vx = 8192 * 1598 / 11584 = 1130 and vy = -1130.
                    int vx = dy * scale / dist;
                    int vy = -dx * scale / dist;

                    // X speed grows by a quarter: (1130 * 5) >> 2 = 1412.
                    velocityX = (vx << 2) + vx >> 2;
                    velocityY = vy;

                    // Places the ball 1024, one cell, above the top of the pad's bounding box,
                    // outside the area hitsZone tests.
                    ballY = bounds[3][1] - 1024;

                } else {
                    // The right side mirrors x, so vx is negated as well and the throw goes the
                    // other way.
                    int dx = -(ballX - bounds[0][0]) << 1;
                    int dy = ballY - bounds[0][1] + 512 << 1;

                    int dist = GameScreen.isqrt(dx * dx + dy * dy >> 12) << 2;
                    int scale = 512 + 1536 * dist / 16384;

                    int vx = -dy * scale / dist;
                    int vy = -dx * scale / dist;

                    velocityX = (vx << 2) + vx >> 2;
                    velocityY = vy;

                    ballY = bounds[3][1] - 1024;
                }

                game.notifySound(6);
                game.onNudge(10);
                break;
            }
        }

        game.notifySound(7); // pad kick
    }

    /**
     * Lowers the pads of one side. Every pad is checked; a ball inside a lowered pad's triangle
     * gets an upward speed of half its vertical speed plus 2048 and moves to the bottom edge of
     * the box. For velocityY 1000 that gives -500 - 2048 = -2548.
     */
    public void releaseFlipper(int side) {
        for (int p = 0; p < padSetups[side].length; p++) {
            int zone = padSetups[side][p];

            stampPadTile(zone, 0);

            if (hitsZone(padBounds[1][zone], ballX, ballY)) {
                int[][] bounds = padBounds[1][zone];

                if (side == 0) {
                    velocityY = -Math.abs(velocityY >> 1) - 2048;
                    ballY = bounds[3][1] + bounds[4][1];

                } else {
                    velocityY = -Math.abs(velocityY >> 1) - 2048;
                    ballY = bounds[3][1] + bounds[4][1];
                }
            }
        }
    }

    /**
     * Quick nudges in a row; a nudge that comes after the cooldown has run out resets it to 0.
     */
    public int nudgeCount = 0;

    public void nudge(int dir) {
        if (!running) {
            return;
        }

        // Nudges count while nudgeCooldown is above -256. Each nudge sets it to 12, so there must
        // be about 268 frames between nudges, or the second one tilts.
        if (nudgeCooldown > -256) {
            nudgeCount++;
        } else {
            nudgeCount = 0;
        }

        // From rest, the first nudge finds the cooldown at or below -256 and sets the count to 0.
        // A second within the window makes it 1 and warns, and a third makes it 2 and tilts.
        if (nudgeCount == 1) {
            game.showMessage("WARNING!");
        } else if (nudgeCount == 2) {
            game.notifySound(12);
            game.showMessage("TILT!");
            // The tilt return skips the push and leaves nudgeCooldown unchanged.
            game.queueEvent(5);
            game.queueEvent(9);
            tilted = true;

            for (int row = 0; row < lamps.length; row++) {
                for (int col = 0; col < lamps[row].length; col++) {
                    lamps[row][col].setActive(false);
                }
            }

            return;
        }

        if (running) {
            game.notifySound(8);

            int dx;
            int dy;

            // dir is a bit set checked in the order 4 (left), 8 (right), 1 (up), so left wins when
            // both side bits are set.
            if ((dir & 4) != 0) {
                // left

                dx = GameScreen.randomRange(-128, 0) - 384;
                dy = GameScreen.randomRange(-256, 257);

            } else if ((dir & 8) != 0) {
                // right

                dx = GameScreen.randomRange(1, 129) + 384;
                dy = GameScreen.randomRange(-256, 257);

            } else if ((dir & 1) != 0) {
                // up

                dx = GameScreen.randomRange(-256, 256);
                dy = GameScreen.randomRange(-128, 0) - 384 - 256;

            } else {
                // any other direction

                dx = GameScreen.randomRange(-256, 257);
                dy = GameScreen.randomRange(-256, 257);
            }

            // The push is halved before it is added, so an up nudge lowers velocityY by roughly
            // 320 to 384.
            velocityX += dx >> 1;
            velocityY += dy >> 1;
        }

        // Set on every nudge that is not a tilt, so the window is measured from the latest nudge.
        nudgeCooldown = 12;
    }

    public int getNudgeCooldown() {
        return nudgeCooldown;
    }

    /**
     * Starts a ball from the launch spot straight up with speed in proportion to power: 100 gives
     * velocityY -4096 and 50 gives -2048, while velocityX is always 0. Lamps and wall layers
     * return to startActive, one random space lamp gets state 2 as the skill-shot target, and
     * bonusCount clears.
     */
    public void launchBall(int power) {
        game.notifySound(4); // ball launch
        velocityX = power * 0 / 100;
        velocityY = power * -4096 / 100;

        ballX = 98304;
        ballY = 270336;

        running = true;

        for (int row = 0; row < lamps.length; row++) {
            for (int col = 0; col < lamps[row].length; col++) {
                lamps[row][col].setActive(lamps[row][col].startActive);
            }
        }

        lamps[0][GameScreen.randomRange(0, lamps[0].length)].setState(2);

        for (int i = 0; i < walls.length; i++) {
            walls[i].setActive(walls[i].startActive);
        }

        game.onNudge(10);
        startTime = GameScreen.frameCounter;
        skillShotActive = true;
        bonusCount = 0;
    }

    /**
     * Runs one frame. It ends an expired night shift, waits out a hole hold, moves the ball by
     * half its velocity and applies gravity. It then scans the cells around the ball and bounces
     * off the average normal of the solid ones.
     */
    public void updatePhysics() {
        // Counts down on every frame, including frames held in a hole, so the tilt window keeps
        // running.
        nudgeCooldown--;

        if (nightShiftEnd > -1 && GameScreen.frameCounter > nightShiftEnd) {
            game.showMessage("SHIFT ENDS");

            for (int i = 0; i < lamps[2].length; i++) {
                lamps[2][i].setState(0);
            }

            nightShiftEnd = -1;
        }

        if (updateHoleHold()) {
            checkExtraBall();
            return;
        }

        int prevX = ballX;
        int prevY = ballY;

        ballX += velocityX >> 1;
        ballY += velocityY >> 1;

        // Gravity adds 8, plus 16 more when falling, 24 in all. A rising ball slower than 2048
        // gets 16 * speed >> 11 more, so at -1024 that is 8 extra; faster rising balls get only
        // the base 8.
        velocityY += 8;

        if (velocityY >= 0) {
            velocityY += 16;
        } else if (velocityY > -2048) {
            velocityY += 16 * -velocityY >> 11;
        }

        int kickerHit = 0;
        int triggerHit = 0;

        int sumX = 0;
        int sumY = 0;
        int count = 0;
        int inner = 0;

        // The ball's own cell sits at (3, 3) of the 7 by 7 window whose corner is (baseCol,
        // baseRow).
        int baseCol = (ballX >> 10) - 3;
        int baseRow = (ballY >> 10) - 3;

        // baseRow 280 means the ball is on row 283, past the last grid row 279, so the ball is
        // lost.
        if (baseRow >= 280) {
            loseBall();
            return;
        }

        int row = 1;
        int tileRow = baseRow + row - 1;
        int tileIdx = tileRow * 100;

        // tileRow and tileIdx start a row back as they are advanced before use, so the first
        // scanned row is baseRow + 1, matching row index 1 of the 7x7 window. The same holds for
        // the extra-ring loop below.
        for (; row < 6; row++) {
            tileRow++;
            tileIdx += 100;

            for (int col = 1; col < 6; col++) {
                int tileCol = baseCol + col;

                byte tile;
                // Rows above the grid count as solid and rows below it as empty.
                if (tileRow < 0) {
                    tile = 1;
                } else if (tileRow >= 280) {
                    tile = 0;
                } else {
                    tile = playfield[tileIdx + tileCol];
                }

                // Trigger cells only flag a zone check and add no normal.
                if (tile == 3) {
                    triggerHit = 1;
                } else if (tile > 0) {
                    // row * 8 - row is row * 7, the table index of this window cell.
                    int packed = normalTable[row * 8 - row + col];

                    if (tile == 2) {
                        kickerHit = 1;
                    }

                    sumX += (packed >> 16) - 1024;
                    sumY += (packed & 65535) - 1024;
                    count++;

                    // Counts solid cells in the central 3 by 3; the bounce needs at least two,
                    // which also keeps count at 2 or more for the averages below.
                    if (col > 1 && col < 5 && row > 1 && row < 5) {
                        inner++;
                    }
                }
            }
        }

        // While tilted, every lamp is forced off on every frame.
        if (tilted) {
            for (int r = 0; r < lamps.length; r++) {
                for (int c = 0; c < lamps[r].length; c++) {
                    lamps[r][c].setActive(false);
                }
            }
        }

        // The target and hole scan runs only when a trigger or kicker cell is under the ball;
        // otherwise pressed flags are cleared so zones rearm.
        if (triggerHit == 0 && kickerHit == 0) {
            // clear all pressed targets when no trigger tile is touched
            for (int t = 0; t < targets.length; t++) {
                targets[t].pressed = false;
            }
        } else {
            // A target hit takes the frame, so holes are checked only when no target reports a
            // hit.
            if (!checkTargets()) {
                checkHoles();
            }
        }

        // With at most one solid cell next to the ball there is no contact, so the outer ring is
        // not scanned and no bounce happens.
        if (inner <= 1) {
            checkExtraBall();
            return;
        }

        // Adds the outer ring of the window: columns 0 and 6 over all seven rows here, then rows 0
        // and 6 over columns 1 to 5 below, so each of the 24 border cells is counted once.
        int extra = 0;
        int extraRow = baseRow + extra - 1;
        int extraIdx = extraRow * 100;

        for (; extra < 7; extra++) {
            extraRow++;
            extraIdx += 100;

            for (int edgeCol = 0; edgeCol < 7; edgeCol += 6) {
                int tileCol = baseCol + edgeCol;

                byte tile;
                if (extraRow < 0) {
                    tile = 1;
                } else if (extraRow >= 280) {
                    tile = 0;
                } else {
                    tile = playfield[extraIdx + tileCol];
                }

                if (tile == 3) {
                    triggerHit = 1;
                    continue;
                }

                if (tile > 0) {
                    int packed = normalTable[extra * 8 - extra + edgeCol];

                    if (tile == 2) {
                        kickerHit = 1;
                    }

                    sumX += (packed >> 16) - 1024;
                    sumY += (packed & 65535) - 1024;
                    count++;
                }
            }
        }

        for (int edgeRow = 0; edgeRow < 7; edgeRow += 6) {
            int edgeTileRow = baseRow + edgeRow;
            int edgeIdx = edgeTileRow * 100;

            for (int col = 1; col < 6; col++) {
                int tileCol = baseCol + col;

                byte tile;
                if (edgeTileRow < 0) {
                    tile = 1;
                } else if (edgeTileRow >= 280) {
                    tile = 0;
                } else {
                    tile = playfield[edgeIdx + tileCol];
                }

                if (tile == 3) {
                    triggerHit = 1;
                    continue;
                }

                if (tile > 0) {
                    int packed = normalTable[edgeRow * 8 - edgeRow + col];

                    if (tile == 2) {
                        kickerHit = 1;
                    }

                    sumX += (packed >> 16) - 1024;
                    sumY += (packed & 65535) - 1024;
                    count++;
                }
            }
        }

        // Averaging the cell contributions gives one surface direction for the contact.
        int avgX = sumX / count;
        int avgY = sumY / count;

        // impulse is -(n · v) / |n|², scaled by 2^20. A negative value means the ball already
        // moves away from the surface, so the frame ends here and checkExtraBall is skipped.
        long impulse = -((long) avgX * velocityX + (long) avgY * velocityY << 20) / ((long) avgX * avgX + (long) avgY * avgY);

        if (impulse < 0L) {
            return;
        }

        // impulse * n >> 20 is the part of v along n with its sign flipped; adding it once would
        // cancel the ball's motion into the wall.
        int impulseX = (int) (impulse * avgX >> 20);
        int impulseY = (int) (impulse * avgY >> 20);

        // Kicker cells add 2.5 times that part, so the ball leaves at 1.5 times its incoming
        // normal speed, plus up to about 64 of jitter per axis. Sound 5 plays above row 217 and
        // sound 22 below it.
        if (kickerHit != 0 && !tilted) {
            if (ballY >> 10 < 217) {
                velocityX += impulseX + impulseX + (impulseX >> 1) + GameScreen.randomRange(-64, 65);
                velocityY += impulseY + impulseY + (impulseY >> 1) + GameScreen.randomRange(-64, 65);
                game.notifySound(5);
            } else {
                velocityX += impulseX + impulseX + (impulseX >> 1) + GameScreen.randomRange(-64, 65);
                velocityY += impulseY + impulseY + (impulseY >> 1) + GameScreen.randomRange(-64, 65);
                game.notifySound(22);
            }

            // When no component goes past 2170, the speed is at most about 2170 * 1.414, about
            // 3069, which is under the 3072 cap, so the square root is needed only otherwise.
            if (velocityX < -2170 || velocityX > 2170 || velocityY < -2170 || velocityY > 2170) {
                // Squares are shifted down by 12 before isqrt and the root shifted up by 2,
                // keeping the sum in int range. For example, a speed of 3072 gives 9437184 >> 12 =
                // 2304, isqrt 768 (48 in 4-bit fixed point), then 768 << 2 = 3072: the speed itself.
                int speed = GameScreen.isqrt(velocityX * velocityX + velocityY * velocityY >> 12) << 2;

                if (speed > 3072) {
                    // Scales both components by 3072 / speed and keeps the direction; a velocity
                    // of (4096, 0) becomes (3072, 0).
                    velocityX = velocityX * 3072 / speed;
                    velocityY = velocityY * 3072 / speed;
                }
            }

            // Each kicker bounce is worth 10 points through addScore.
            addScore(10);
            game.onNudge(100);

        } else {
            // Plain walls add 1.5 times the part, so the ball rebounds at half its normal speed.
            // Both axes then lose 1/32, so 1024 becomes (32768 - 1024) >> 5 = 992.
            velocityX += impulseX + impulseX + impulseX >> 1;
            velocityY += impulseY + impulseY + impulseY >> 1;

            velocityX = (velocityX << 5) - velocityX >> 5;
            velocityY = (velocityY << 5) - velocityY >> 5;
        }

        // Runs after every frame that gets this far, so points from targets, holes or kickers in
        // this frame can earn a ball at once.
        checkExtraBall();
    }
}
