package com.google.android.youtube.player;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

/**
 * Stand-in for the YouTube player library's YouTubeStandalonePlayer, which no package registry
 * serves: only the member the game calls, written from its caller. It builds the intent that asks
 * the YouTube app to play a video from a given time; where that app is missing, starting the
 * intent fails and the caller opens the video's web page instead.
 */
public final class YouTubeStandalonePlayer {

    public static Intent createVideoIntent(Activity activity, String developerKey, String videoId,
            int timeMillis, boolean autoplay, boolean lightboxMode) {
        // Key, autoplay and lightbox arguments are dropped here; the library hands them to
        // YouTube.
        return new Intent(Intent.ACTION_VIEW, Uri.parse("vnd.youtube:" + videoId + "?t=" + timeMillis / 1000))
                .setPackage("com.google.android.youtube");
    }
}
