// Stand-in for the YouTube Android Player API (com.google.android.youtube.player.YouTubeStandalonePlayer),
// which no registry serves. The intents it makes are meant for the YouTube app and resolve only
// where such an app is installed.
package com.google.android.youtube.player;

import android.app.Activity;
import android.content.Intent;

/**
 * Builds ACTION_VIEW intents addressed to the YouTube app package, carrying the developer key,
 * start time and playback flags as extras. Unlike the real player API, this stub offers only the
 * full-argument createVideoIntent and createPlaylistIntent. It has no short overloads, no
 * createVideosIntent and no getReturnedInitializationResult.
 */
public final class YouTubeStandalonePlayer {

    private static final String YOUTUBE_PACKAGE = "com.google.android.youtube";

    public static final String EXTRA_DEVELOPER_KEY = "developer_key";
    public static final String EXTRA_VIDEO_ID = "video_id";
    public static final String EXTRA_PLAYLIST_ID = "playlist_id";
    public static final String EXTRA_START_INDEX = "start_index";
    public static final String EXTRA_START_TIME_MILLIS = "start_time_millis";
    public static final String EXTRA_AUTOPLAY = "autoplay";
    public static final String EXTRA_LIGHTBOX_MODE = "lightbox_mode";

    private YouTubeStandalonePlayer() {
    }

    public static Intent createVideoIntent(Activity activity, String developerKey, String videoId,
            int timeMillis, boolean autoplay, boolean lightboxMode) {
        Intent intent = baseIntent(activity, developerKey, timeMillis, autoplay, lightboxMode);
        intent.putExtra(EXTRA_VIDEO_ID, videoId);
        return intent;
    }

    public static Intent createPlaylistIntent(Activity activity, String developerKey, String playlistId,
            int startIndex, int timeMillis, boolean autoplay, boolean lightboxMode) {
        Intent intent = baseIntent(activity, developerKey, timeMillis, autoplay, lightboxMode);
        intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        intent.putExtra(EXTRA_START_INDEX, startIndex);
        return intent;
    }

    private static Intent baseIntent(Activity activity, String developerKey, int timeMillis,
            boolean autoplay, boolean lightboxMode) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setPackage(YOUTUBE_PACKAGE);
        intent.putExtra(EXTRA_DEVELOPER_KEY, developerKey);
        intent.putExtra(EXTRA_START_TIME_MILLIS, timeMillis);
        intent.putExtra(EXTRA_AUTOPLAY, autoplay);
        intent.putExtra(EXTRA_LIGHTBOX_MODE, lightboxMode);
        return intent;
    }
}
