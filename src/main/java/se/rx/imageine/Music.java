/*
 * Plays looping background music held in static MediaPlayer fields, so every caller shares one set
 * of players. playLevel releases the current players and creates new ones for levels 1 to 4.
 * Levels 3 and 4 add a second layer track that starts muted. muteStressLayer and boostStressLayer
 * then move the audible volume between the base and layer tracks. pause, resume and stop act on
 * whichever of the two players exist.
 */
package se.rx.imageine;

import android.content.Context;
import android.media.MediaPlayer;
import android.media.SoundPool;

import se.rx.imageine.frame.GameState2;
import se.rx.imageine.premium.R;

public class Music {

	private static MediaPlayer baseTrack;
	private static MediaPlayer layerTrack;
	private static MediaPlayer introTrack;
	private static MediaPlayer outroTrack;
	private static MediaPlayer activeTrack;
	private static MediaPlayer queuedTrack;
	
	/**
	 * The level whose tracks are loaded, with 0 for none; playLevel compares against it so that
	 * asking for the same level twice keeps the tracks playing instead of reloading them.
	 */
	private static int musicLevel;
    public static void pause() {
        if (baseTrack != null && baseTrack.isPlaying()) {
            baseTrack.pause();
        }
        if (layerTrack != null && layerTrack.isPlaying()) {
            layerTrack.pause();
        }
    }
    public static void resume() {
        // Players that were never created or that stop has released are null and are skipped.
        if (baseTrack != null) {
            baseTrack.start();
        }
        if (layerTrack != null) {
            layerTrack.start();
        }
    }
    public static void stop() {
        // Resetting the level lets a later playLevel call with the same level load the tracks
        // again.
        musicLevel = 0;
        if (baseTrack != null) {
            if (baseTrack.isPlaying()) {
                baseTrack.stop();
            }
            // After release a player cannot be reused, so the field is nulled and every other
            // method skips it.
            baseTrack.release();
            baseTrack = null;
        }
        if (layerTrack != null) {
            if (layerTrack.isPlaying()) {
                layerTrack.stop();
            }
            layerTrack.release();
            layerTrack = null;
        }
    }
    public static void muteStressLayer() {
        // Acts only when both tracks exist, which is levels 3 and 4, and the base is playing; it
        // gives the 0.1 volume back to the base and silences the layer.
        if (baseTrack != null && layerTrack != null && baseTrack.isPlaying()) {
            baseTrack.setVolume(0.1f,0.1f);
            layerTrack.setVolume(0f, 0f);
        }
    }
    public static void boostStressLayer() {
        // The reverse of muteStressLayer: the layer gets 0.1 and the base is silenced, so only one
        // of the pair is heard at a time.
        if (baseTrack != null && layerTrack != null && layerTrack.isPlaying()) {
            baseTrack.setVolume(0f, 0f);
            layerTrack.setVolume(0.1f,0.1f);
        }
    }
	public static void initialize(Context context) {
		if (soundPool == null && GameState2.isSfxEnabled()) {
		}
	}
	
    // completion handler for intro/outro tracks; it is never registered with a player
    static {
        new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                if (mediaPlayer == introTrack) {
                    if (!introTrack.isLooping()) {
                        introTrack.release();
                        introTrack = null;

                        activeTrack = queuedTrack;
                        activeTrack.setLooping(true);
                        queuedTrack = null;
                    }
                } else if (mediaPlayer == outroTrack) {
                    if (!outroTrack.isLooping()) {
                        outroTrack.release();
                        outroTrack = null;

                        activeTrack = queuedTrack;
                        activeTrack.setLooping(true);
                        queuedTrack = null;
                    }
                }
            }
        };
    }
    private static SoundPool soundPool;
	public static void playLevel(Context context, int level)
    {
        // With music disabled, or with the requested level already loaded, the call changes
        // nothing.
        if (GameState2.isMusicEnabled() && musicLevel != level) {
            musicLevel = level;
            // interrupt current tracks
            if (baseTrack != null) {
                if (baseTrack.isPlaying()) {
                    baseTrack.stop();
                }
                baseTrack.release();
                baseTrack = null;
            }
            if (layerTrack != null) {
                if (layerTrack.isPlaying()) {
                    layerTrack.stop();
                }
                layerTrack.release();
                layerTrack = null;
            }

            // start new tracks
            switch (level) {
                case 1:
                    baseTrack = MediaPlayer.create(context, R.raw.music_1_calm);
                    break;
                case 2:
                    baseTrack = MediaPlayer.create(context, R.raw.music_2_calm);
                    break;
                case 3:
                    baseTrack = MediaPlayer.create(context, R.raw.music_1_stress);
                    layerTrack = MediaPlayer.create(context, R.raw.music_1_stress_max);
                    break;
                case 4:
                    baseTrack = MediaPlayer.create(context, R.raw.music_2_stress);
                    layerTrack = MediaPlayer.create(context, R.raw.music_2_stress_max);
                    break;
                default:
                    // Any other level leaves no players loaded and records level 0, so any later
                    // valid level loads normally.
                    musicLevel = 0;
                    return;
            }
            // MediaPlayer.create returns null when creation fails, so each player is checked
            // before it is configured.
            if (baseTrack != null) {
                baseTrack.setVolume(0.1f, 0.1f);
                baseTrack.setLooping(true);
            }
            if (layerTrack != null) {
                // muted at start
                layerTrack.setVolume(0, 0);
                layerTrack.setLooping(true);
            }
            // Both players are configured before either starts, so the muted layer already runs
            // alongside the base and boostStressLayer can switch to it without starting anything.
            if (baseTrack != null) {
                baseTrack.start();
            }
            if (layerTrack != null) {
                layerTrack.start();
            }
        }
    }
}
