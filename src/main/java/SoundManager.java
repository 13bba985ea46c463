/*
 * Plays short MIDI cues by number, each through its own prefetched Player, and lets a cue
 * interrupt the current one only when its priority is at least as high. load must run first: it
 * builds the players, attaches one shared listener that sets the priority back to 0 when a track
 * ends, and reports loading progress to the screen. play stops every player before starting the
 * chosen one.
 */
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public final class SoundManager {

    /**
     * The index is the track number passed to play and matches the same slot in trackPriorities.
     */
    private static final String[] trackPaths = {
        "/lost.mid",
        "/extra.mid",
        "/shooter_in.mid",
        "/shooter_out.mid",
        "/shoot.mid",
        "/bumper.mid",
        "/hit.mid",
        "/nohit.mid",
        "/push.mid",
        "/light1.mid",
        "/light2.mid",
        "/light3.mid",
        "/tilt.mid",
        "/gameover.mid",
        "/multiplier.mid",
        "/nightshift.mid",
        "/taxi.mid",
        "/thanks.mid",
        "/ramp.mid",
        "/theme1.mid",
        "/theme2.mid",
        "/highscore.mid",
        "/kicker.mid",
        "/multiplier.mid"
    };

    private static final int[] trackPriorities = {
        50, // lost
        45, // extra
        30, // shooter in
        30, // shooter out
        65, // shoot
        15, // bumper
        5, // hit
        1, // nohit
        35, // push
        20, // light1
        40, // light2
        40, // light3
        60, // tilt
        55, // gameover
        40, // multiplier
        40, // nightshift
        40, // taxi
        40, // thanks
        40, // ramp
        10, // theme1
        10, // theme2
        70, // highscore
        15, // kicker
        70 // multiplier
    };
	
    /**
     * A slot stays null if its resource fails to load, because load swallows the error.
     */
    private static Player[] players = new Player[24];
    private static PlayerListener listener;
    public static int currentPriority = 0;
	
    private SoundManager() {
    }
	
    public static void load(final GameScreen canvas) {
        listener = new PlayerListener() {
			
            public void playerUpdate(Player player, String event, Object eventData) {
                if (event.equals(PlayerListener.END_OF_MEDIA)) {
                    currentPriority = 0;
                }
            }
        };
		
        for (int i = 0; i < 24; i++) {
            try {
                players[i] = Manager.createPlayer(players.getClass().getResourceAsStream(trackPaths[i]), "audio/midi");
                players[i].prefetch();
                players[i].addPlayerListener(listener);
                // Spreads the 24 tracks over progress 80 to 99; track 12 gives 80 + 240 / 24 = 90.
                canvas.setProgress(80 + (i * 20 / 24));
			} catch (Exception e) {}
		}
		System.gc();
	}
	
    public static void play(int num) {
        if (num < 24 && GameScreen.soundOn) {
            // A cue at equal priority goes ahead and a lower one is dropped: while a bumper at 15
            // plays, a hit at 5 is ignored but another bumper plays.
            if (trackPriorities[num] >= currentPriority) {
                stopAll();
				currentPriority = trackPriorities[num];
				try {
					// A null slot left by a failed load throws here, and the exception is printed.
					players[num].start();
				} catch (Exception e) {
                    e.printStackTrace();
                }
			}
		}
	}
	
	public static void stopAll() {
		if (players == null)
			return;
		for (int i = 0; i < players.length; i++) {
			try {
				if (players[i] != null)
					players[i].stop();
			} catch (Exception e) {}
		}
	}
}
