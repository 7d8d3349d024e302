/*
 * Connects JavaScript calls from a Cordova page to one ExoPlayer instance, whose video view sits
 * in the activity's content area either as a positioned box above the web view or full screen
 * behind it. execute moves most actions onto the UI thread, where most private methods first check
 * the shared flags isInitialized, mediaPlayer_isCreated, mediaPlayer_isPrepared or
 * mediaPlayer_isStopped. The expected order is initialize, create (optionally with DRM settings),
 * setData, then play, pause, seek or changeQuality, and finally stop before release. Player state
 * changes come back through one listener, which sends named events over the callback kept by
 * addEventListener and error text over the one kept by addErrorListener.
 */
package cz.renlelio.cordova.androidplayerplugin;

import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.Tracks;
import com.google.android.exoplayer2.drm.DefaultDrmSessionManager;
import com.google.android.exoplayer2.drm.ExoMediaDrm;
import com.google.android.exoplayer2.drm.FrameworkMediaDrm;
import com.google.android.exoplayer2.drm.HttpMediaDrmCallback;
import com.google.android.exoplayer2.drm.UnsupportedDrmException;
import com.google.android.exoplayer2.source.BaseMediaSource;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.source.dash.DashMediaSource;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.source.smoothstreaming.SsMediaSource;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.MappingTrackSelector;
import com.google.android.exoplayer2.ui.AspectRatioFrameLayout;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;
import com.google.android.exoplayer2.util.Util;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaArgs;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONException;

/**
 * Holds one player, one view and one DRM instance at a time in fields shared by all actions; apart
 * from the two listener registrations, the methods that touch them run on the UI thread.
 */
public class AndroidPlayerPlugin extends CordovaPlugin {

    private final static String LOG_TAG = "AndroidPlayerPlugin";
    /**
     * Event strings sent as OK results with keep-callback set; on the error channel LISTENER_ADDED
     * becomes a NO_RESULT rather than a message.
     */
    private final static String LISTENER_ADDED = "LISTENER_ADDED";
    private final static String SEEKING_STARTED = "SEEKING_STARTED";
    private final static String SEEKING_ENDED = "SEEKING_ENDED";
    private final static String PREPARING_STARTED = "PREPARING_STARTED";
    private final static String PREPARING_ENDED = "PREPARING_ENDED";
    /**
     * BUFFERING_ENDED is not sent when buffering stops; the listener sends it only when the player
     * reaches ready with playWhenReady set, right before PLAYING.
     */
    private final static String BUFFERING_STARTED = "BUFFERING_STARTED";
    private final static String BUFFERING_ENDED = "BUFFERING_ENDED";
    private final static String PLAYING = "PLAYING";
    private final static String PAUSED = "PAUSED";
    /**
     * STOPPED and RELEASED are sent after the OK answer of stop and release.
     */
    private final static String STOPPED = "STOPPED";
    private final static String RELEASED = "RELEASED";
    private final static String ENDED = "ENDED";

    /**
     * Both are set by initialize. activity, typed as Context, serves the user agent and data
     * sources, while context builds the track selector, renderers and player.
     */
    private Context context = null;
    private Context activity = null;
    /**
     * Built by initialize and set on the HTTP factories for media and license requests.
     */
    private String userAgent = "";
    /**
     * Set only by initialize and checked only by create; the later actions check
     * mediaPlayer_isCreated instead.
     */
    private boolean isInitialized = false;
    private ExoPlayer mediaPlayer = null;
    /**
     * Set by createExoPlayerInstance when DRM settings are given; setData attaches it to each
     * MediaItem while it is non-null.
     */
    private MediaItem.DrmConfiguration mediaDRM = null;
    /**
     * Created with each player; changeQuality sets or clears video overrides on it, and release
     * drops it.
     */
    private DefaultTrackSelector trackSelector = null;

    /**
     * Platform DRM instance for the requested scheme, or null if the device does not support it;
     * release frees it when present.
     */
    private FrameworkMediaDrm mediaPlayerDrm = null;

    /**
     * True from a successful create until release; gates setData, play, pause, stop, seek and
     * setVideoScreenSize.
     */
    private boolean mediaPlayer_isCreated = false;
    /**
     * Set when the player reports ready and cleared only by release; changeQuality and getDuration
     * need it.
     */
    private boolean mediaPlayer_isPrepared = false;
    /**
     * Set together with PLAYING and cleared only by release; pause leaves it set, so
     * getCurrentPosition keeps answering while paused.
     */
    private boolean mediaPlayer_isPlaying = false;
    private boolean mediaPlayer_isStopped = false;
    /**
     * Quality asked for in setData, applied at the next ready state and then emptied so later
     * ready reports do not apply it again.
     */
    private String mediaPlayer_startQuality = "";

    /**
     * Video surface added to the activity's content view by create and removed from its parent by
     * release.
     */
    private PlayerView mediaPlayerView = null;
    /**
     * Box in pixels parsed by setVideoScreenSize. Width and height default to 0, which makes
     * create add the view full screen behind the web view; left and top become margins.
     */
    private int mediaPlayerView_left = 0;
    private int mediaPlayerView_top = 0;
    private int mediaPlayerView_width = 0;
    private int mediaPlayerView_height = 0;

    /**
     * Kept callbacks for all events and errors; each result is sent with keep-callback so the same
     * JavaScript handler fires again.
     */
    private CallbackContext eventCallbackContext = null;
    private CallbackContext errorCallbackContext = null;


    /**
     * Added to each player in createExoPlayerInstance; its callbacks turn ExoPlayer state into the
     * event strings above.
     */
    private Player.Listener mediaPlayerEventListener = new Player.Listener() {
        @Override
        public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {
        }

        @Override
        public void onPlayerError(PlaybackException error) {
            // Errors are forwarded only after addErrorListener has stored a callback, and the
            // player's message text becomes the payload.
            if (errorCallbackContext != null) {
                addErrorListener(error.getMessage());
            }
        }

        @Override
        public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
            // Ready is reported every time the player returns to it, so PREPARING_ENDED can fire
            // more than once for one source.
            if (playbackState == Player.STATE_BUFFERING) {
                // Sent on each entry into buffering, both the first load after setData and any
                // rebuffering later.
                addEventListener(BUFFERING_STARTED);
            }
            if (playbackState == Player.STATE_READY) {
                mediaPlayer_isPrepared = true;

                // Runs before PREPARING_ENDED, so the override is already set when the page hears
                // the player is ready; the null callback keeps changeQuality from answering.
                if (!mediaPlayer_startQuality.isEmpty()) {
                    changeQuality(null, mediaPlayer_startQuality);
                    // Emptied after one attempt, whether or not a track with that height was
                    // found.
                    mediaPlayer_startQuality = "";
                }

                addEventListener(PREPARING_ENDED);

                // With playWhenReady false the player waits at ready and only PREPARING_ENDED goes
                // out; a later play causes a new state report that reaches this branch.
                if (playWhenReady) {
                    addEventListener(BUFFERING_ENDED);
                    mediaPlayer_isPlaying = true;
                    addEventListener(PLAYING);
                }
            }
            if (playbackState == Player.STATE_ENDED) {
                addEventListener(ENDED);
            }
        }

        @Override
        public void onPositionDiscontinuity(Player.PositionInfo oldPosition, Player.PositionInfo newPosition, int reason) {
            // Only seek discontinuities count; other reasons such as moving to the next period
            // send nothing.
            if (reason == Player.DISCONTINUITY_REASON_SEEK) {
                addEventListener(SEEKING_ENDED);
            }
        }

        @Override
        public void onTracksChanged(Tracks tracks) {
            try {
                // Reads the height of the first format in the first track group; an empty track
                // list throws and the exception is only printed.
                int height = tracks.getGroups().get(0).getTrackFormat(0).height;
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    };

    @Override
    public boolean execute(String action, CordovaArgs data, CallbackContext callbackContext) {
        // Returns false only for unknown actions, which Cordova reports as invalid; known actions
        // return true at once and answer later from the UI thread.
        boolean result = true;

        switch (action) {
            case "initialize":
                this.cordova.getActivity().runOnUiThread(() -> this.initialize(callbackContext));
                break;
            case "create":
                this.cordova.getActivity().runOnUiThread(() -> {
                    try {
                        // Arguments are the DRM scheme, the license URL, and one license header
                        // name and value; a missing index makes getString throw JSONException,
                        // which is sent back as an error.
                        this.create(callbackContext, data.getString(0), data.getString(1), data.getString(2), data.getString(3));
                    } catch (JSONException e) {
                        logAndSentPluginResult(callbackContext, PluginResult.Status.ERROR, e.getMessage());
                    }
                });
                break;
            case "setData":
                this.cordova.getActivity().runOnUiThread(() -> {
                    try {
                        // Arguments are the media URL, a MIME type used only when the URL does not
                        // reveal the format, and the start quality.
                        this.setData(callbackContext, data.getString(0), data.getString(1), data.getString(2));
                    } catch (JSONException e) {
                        logAndSentPluginResult(callbackContext, PluginResult.Status.ERROR, e.getMessage());
                    }
                });
                break;
            case "play":
                this.cordova.getActivity().runOnUiThread(() -> this.play(callbackContext));
                break;
            case "seek":
                this.cordova.getActivity().runOnUiThread(() -> {
                    try {
                        // Position in milliseconds, passed as a string and parsed inside seek.
                        this.seek(callbackContext, data.getString(0));
                    } catch (JSONException e) {
                        logAndSentPluginResult(callbackContext, PluginResult.Status.ERROR, e.getMessage());
                    }
                });
                break;
            case "changeQuality":
                this.cordova.getActivity().runOnUiThread(() -> {
                    try {
                        this.changeQuality(callbackContext, data.getString(0));
                    } catch (JSONException e) {
                        logAndSentPluginResult(callbackContext, PluginResult.Status.ERROR, e.getMessage());
                    }
                });
                break;
            case "pause":
                this.cordova.getActivity().runOnUiThread(() -> this.pause(callbackContext));
                break;
            case "stop":
                this.cordova.getActivity().runOnUiThread(() -> this.stop(callbackContext));
                break;
            case "release":
                this.cordova.getActivity().runOnUiThread(() -> this.release(callbackContext));
                break;
            case "setVideoScreenSize":
                this.cordova.getActivity().runOnUiThread(() -> {
                    try {
                        this.setVideoScreenSize(callbackContext, data.getString(0), data.getString(1), data.getString(2), data.getString(3));
                    } catch (JSONException | NumberFormatException e) {
                        logAndSentPluginResult(callbackContext, PluginResult.Status.ERROR, e.getMessage());
                    }
                });
                break;
            case "setToFront":
                this.cordova.getActivity().runOnUiThread(() -> this.setToFront(callbackContext));
                break;
            case "setToBack":
                this.cordova.getActivity().runOnUiThread(() -> this.setToBack(callbackContext));
                break;
            case "getDuration":
                this.cordova.getActivity().runOnUiThread(() -> this.getDuration(callbackContext));
                break;
            case "getCurrentPosition":
                this.cordova.getActivity().runOnUiThread(() -> this.getCurrentPosition(callbackContext));
                break;
            case "addEventListener":
                // Runs on the calling thread rather than the UI thread; LISTENER_ADDED is sent at
                // once on the new callback so the page knows events will follow.
                this.eventCallbackContext = callbackContext;
                addEventListener(LISTENER_ADDED);
                break;
            case "addErrorListener":
                this.errorCallbackContext = callbackContext;
                // The error channel answers registration with NO_RESULT, so the JavaScript error
                // handler is not called until a real error arrives.
                addErrorListener(LISTENER_ADDED);
                break;
            default:
                result = false;
                break;
        }

        return result;
    }

    /**
     * Private methods
     */

    private void initialize(CallbackContext callbackContext) {
        // Reads the Cordova context and activity; the flags below are set even if this block
        // throws.
        try {
            this.context = cordova.getContext();
            this.activity = cordova.getActivity();

            this.userAgent = Util.getUserAgent(this.activity, "Acme-Android-ExoPlayer-Cordova-Plugin");

        } catch (Exception ex) {
            logAndSentPluginResult(callbackContext, PluginResult.Status.ERROR, "Player when initialize the player." + ex.getMessage());
        }

        // Clearing the created flag makes the page call create again after another initialize; an
        // existing player is not released here.
        this.mediaPlayer_isCreated = false;
        this.isInitialized = true;

        logAndSentPluginResult(callbackContext, PluginResult.Status.OK, "Player has been successfully initialized.");
    }


    private void create(CallbackContext callbackContext) {
        if (!this.isInitialized) {
            this.notInitializedResultSender(callbackContext);
            return;
        }

        this.mediaPlayer_isCreated = this.createExoPlayerInstance(null, null, null, null);

        if (this.mediaPlayer_isCreated) {
            logAndSentPluginResult(callbackContext, PluginResult.Status.OK, "Player has been successfully created.");
        } else {
            logAndSentPluginResult(callbackContext, PluginResult.Status.ERROR, "Error during creating a player.");
        }
    }

    /**
     * Answers OK or an error depending on createExoPlayerInstance; empty DRM strings create a
     * plain player.
     */
    private void create(CallbackContext callbackContext, String drmUUID, String drmLA,  String drmHeaderName, String drmHeaderValue) {
        if (!this.isInitialized) {
            this.notInitializedResultSender(callbackContext);
            return;
        }

        this.mediaPlayer_isCreated = this.createExoPlayerInstance(drmUUID, drmLA,  drmHeaderName, drmHeaderValue);

        if (this.mediaPlayer_isCreated) {
            logAndSentPluginResult(callbackContext, PluginResult.Status.OK, "Player has been successfully created.");
        } else {
            logAndSentPluginResult(callbackContext, PluginResult.Status.ERROR, "Error during creating a player.");
        }
    }

    /**
     * Returns false only when a DRM scheme is given that Util.getDrmUuid cannot map; every other
     * path builds the player and view and returns true, and exceptions are not caught here.
     */
    private boolean createExoPlayerInstance(String drmUUID, String drmLA, String drmHeaderName, String drmHeaderValue) {
        // DRM is set up only when both the scheme and the license URL are non-empty.
        if (drmUUID != null && !drmUUID.isEmpty() && drmLA != null && !drmLA.isEmpty()) {
            // getDrmUuid accepts the names widevine, playready and clearkey or a UUID string, and
            // returns null for anything else.
            UUID uuid = Util.getDrmUuid(drmUUID);

            if (uuid == null) {
                return false;
            } else {
                DefaultHttpDataSource.Factory dataSourceFactory = new DefaultHttpDataSource.Factory().setUserAgent(userAgent);
                HttpMediaDrmCallback licenseDataSource = new HttpMediaDrmCallback(drmLA, dataSourceFactory);
                Map<String, String> licenseHeaders = new HashMap<>();

                // A header is added only when its name is non-empty; a null value becomes an empty
                // string so it can be set and stored in the map.
                if (drmHeaderName != null && !drmHeaderName.isEmpty()) {
                    if (drmHeaderValue == null) {
                        drmHeaderValue = "";
                    }

                    licenseDataSource.setKeyRequestProperty(drmHeaderName, drmHeaderValue);
                    licenseHeaders.put(drmHeaderName, drmHeaderValue);
                }

                // Multi-session lets the player request separate licenses for different keys in
                // one stream, and the same headers go with every license request.
                this.mediaDRM = new MediaItem.DrmConfiguration.Builder(uuid)
                        .setLicenseUri(drmLA)
                        .setLicenseRequestHeaders(licenseHeaders)
                        .setMultiSession(true)
                        .build();


                this.mediaPlayerDrm = null;

                try {
                    // newInstance throws UnsupportedDrmException when the device lacks the scheme;
                    // the exception is only printed and creation continues.
                    this.mediaPlayerDrm = FrameworkMediaDrm.newInstance(uuid);
                } catch (UnsupportedDrmException e) {
                    e.printStackTrace();
                }

                if (this.mediaPlayerDrm != null) {
                    new DefaultDrmSessionManager.Builder()
                            .setUuidAndExoMediaDrmProvider(uuid, new ExoMediaDrm.AppManagedProvider(this.mediaPlayerDrm))
                            .setMultiSession(false)
                            .build(licenseDataSource);
                }
            }
        }

        this.trackSelector = new DefaultTrackSelector(this.context);
        // Disables the renderer at index 2 for every selection; changeQuality finds the video
        // renderer by its type, not by a fixed index.
        this.trackSelector.setParameters(new DefaultTrackSelector.ParametersBuilder().setRendererDisabled(2, true).build());
        DefaultRenderersFactory renderersFactory = new DefaultRenderersFactory(this.context);

        this.mediaPlayer = new ExoPlayer.Builder(this.context).setTrackSelector(this.trackSelector).setRenderersFactory(renderersFactory).build();
        // The player waits at ready after preparing until play is called, so setData alone only
        // loads the media.
        this.mediaPlayer.setPlayWhenReady(false);
        this.mediaPlayer.addListener(mediaPlayerEventListener);

        // The view uses the web view's context; controls are hidden because playback is driven
        // from JavaScript, and FILL stretches the picture to the box without keeping its aspect
        // ratio.
        this.mediaPlayerView = new PlayerView(this.webView.getContext());
        this.mediaPlayerView.setPlayer(this.mediaPlayer);
        this.mediaPlayerView.setUseController(false);
        this.mediaPlayerView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FILL);

        // A transparent web view lets a video placed behind it show through the page.
        this.webView.getView().setBackgroundColor(Color.TRANSPARENT);

        // For example left 10, top 20, width 320 and height 180 give a 320 by 180 view 10 pixels
        // right and 20 down, raised above the web view; otherwise the view fills the screen and
        // the web view is raised over it and takes focus.
        if (this.mediaPlayerView_width > 0 && this.mediaPlayerView_height > 0) {
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(this.mediaPlayerView_width, this.mediaPlayerView_height);
            layoutParams.setMargins(this.mediaPlayerView_left, this.mediaPlayerView_top, 0, 0);

            this.cordova.getActivity().addContentView(this.mediaPlayerView, layoutParams);

            this.mediaPlayerView.bringToFront();
        } else {
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);

            this.cordova.getActivity().addContentView(this.mediaPlayerView, layoutParams);

            this.webView.getView().bringToFront();
            this.webView.getView().requestFocus();

            Log.d("", "A");
        }

        return true;
    }

    /**
     * Builds a media source for the URL, prepares the player with it and stores the start quality;
     * the player must be created first.
     */
    private void setData(CallbackContext callbackContext, String videoSource, String mediaType, String startVideoQuality) {
        if (!this.mediaPlayer_isCreated) {
            this.notCreatedResultSender(callbackContext);
            return;
        }

        try {
            DefaultBandwidthMeter bandwidthMeter = new DefaultBandwidthMeter.Builder(this.activity).build();
            // Timeouts of one second apply to connecting and to reading, and redirects between
            // http and https are followed.
            DefaultHttpDataSource.Factory dataSourceFactory = new DefaultHttpDataSource.Factory()
                    .setUserAgent(this.userAgent)
                    .setConnectTimeoutMs(1000)
                    .setReadTimeoutMs(1000)
                    .setAllowCrossProtocolRedirects(true);

            // DefaultDataSourceFactory uses the HTTP factory for network URIs and also reads local
            // file, asset and content URIs.
            DefaultDataSourceFactory mediaDataSourceFactory = new DefaultDataSourceFactory(this.activity, bandwidthMeter, dataSourceFactory);

            Uri videoUri = Uri.parse(videoSource);

            MediaItem mediaItem = null;

            if (this.mediaDRM != null) {
                mediaItem = new MediaItem.Builder()
                        .setUri(Uri.parse(videoSource))
                        .setDrmConfiguration(this.mediaDRM)
                        .build();
            } else {
                mediaItem = new MediaItem.Builder()
                        .setUri(Uri.parse(videoSource))
                        .build();
            }

            BaseMediaSource videoSourceObject = null;
            // inferContentType looks at the URI extension or path, such as .mpd, .m3u8 or .ism.
            // When that gives TYPE_OTHER the MIME type decides; any other MIME value keeps
            // TYPE_OTHER, so progressive playback is tried.
            int type = Util.inferContentType(videoUri);
            if (type == C.TYPE_OTHER) {
                switch (mediaType) {
                    case "application/dash+xml":
                        type = C.TYPE_DASH;
                        break;
                    case "application/vnd.apple.mpegurl":
                        type = C.TYPE_HLS;
                        break;
                }
            }
            switch (type) {
                case C.TYPE_SS:
                    videoSourceObject = new SsMediaSource.Factory(mediaDataSourceFactory).createMediaSource(mediaItem);
                    break;
                case C.TYPE_DASH:
                    videoSourceObject = new DashMediaSource.Factory(mediaDataSourceFactory).createMediaSource(mediaItem);
                    break;
                case C.TYPE_HLS:
                    videoSourceObject = new HlsMediaSource.Factory(mediaDataSourceFactory).createMediaSource(mediaItem);
                    break;
                case C.TYPE_OTHER:
                    videoSourceObject = new ProgressiveMediaSource.Factory(mediaDataSourceFactory).createMediaSource(mediaItem);
                    break;
                default: {
                    // Any type outside the four handled gets an error answer and leaves the source
                    // null.
                    logAndSentPluginResult(callbackContext, PluginResult.Status.ERROR, "Unsupported type " + type + ".");
                    break;
                }
            }

            if (videoSourceObject != null) {
                this.addEventListener(PREPARING_STARTED);

                // Drops the previous source, resets position and state, and starts loading; with
                // playWhenReady false the player stops at ready.
                this.mediaPlayer.prepare(videoSourceObject, true, true);

                // Clearing the stop flag means release again needs a fresh stop.
                this.mediaPlayer_isStopped = false;
            } else {
                logAndSentPluginResult(callbackContext, PluginResult.Status.ERROR, "Error occurred when setting video URL.");
                return;
            }

            logAndSentPluginResult(callbackContext, PluginResult.Status.OK, "Video URL has been successfully set.");

            // Stored after the OK answer; the listener applies it at the next ready report, which
            // can only run after this method returns because both run on the UI thread.
            this.mediaPlayer_startQuality = startVideoQuality;
        } catch (Exception ex) {
            logAndSentPluginResult(callbackContext, PluginResult.Status.ERROR, "Error occurred when setting video URL. " + ex.getMessage());
        }
    }

    private void play(CallbackContext callbackContext) {
        if (!this.mediaPlayer_isCreated) {
            this.notCreatedResultSender(callbackContext);
            return;
        }

        try {
            // Only sets playWhenReady, and success sends no answer; BUFFERING_ENDED and PLAYING
            // come from the listener when the player is or becomes ready.
            this.mediaPlayer.setPlayWhenReady(true);
        } catch (Exception ex) {
            logAndSentPluginResult(callbackContext, PluginResult.Status.ERROR, ex.getMessage());
        }
    }

    private void pause(CallbackContext callbackContext) {
        if (!this.mediaPlayer_isCreated) {
            this.notCreatedResultSender(callbackContext);
            return;
        }

        try {
            this.mediaPlayer.setPlayWhenReady(false);

            // PAUSED is sent right away from here, not from a listener callback, and success sends
            // no answer.
            addEventListener(PAUSED);
        } catch (Exception ex) {
            logAndSentPluginResult(callbackContext, PluginResult.Status.ERROR, ex.getMessage());
        }
    }

    /**
     * Sets mediaPlayer_isStopped, which release requires, and reports OK before STOPPED is sent.
     */
    private void stop(CallbackContext callbackContext) {
        if (!this.mediaPlayer_isCreated) {
            this.notCreatedResultSender(callbackContext);
            return;
        }

        try {
            this.mediaPlayer.setPlayWhenReady(false);
            // The player moves to idle and drops loaded media, so setData must run again before
            // playing.
            this.mediaPlayer.stop();
            logAndSentPluginResult(callbackContext, PluginResult.Status.OK, "Stop ordered.");

            this.mediaPlayer_isStopped = true;

            addEventListener(STOPPED);
        } catch (IllegalStateException ex) {
            logAndSentPluginResult(callbackContext, PluginResult.Status.ERROR, ex.getMessage());
        }
    }

    private void seek(CallbackContext callbackContext, String timeToSeek) {
        if (!this.mediaPlayer_isCreated) {
            this.notCreatedResultSender(callbackContext);
            return;
        }

        try {
            // Milliseconds; a non-integer string throws NumberFormatException, answered as an
            // error before SEEKING_STARTED is sent.
            int timeToSeekInteger = Integer.parseInt(timeToSeek);

            // SEEKING_STARTED is sent before seekTo, because seekTo itself reports the seek to
            // onPositionDiscontinuity, which sends SEEKING_ENDED before it returns.
            addEventListener(SEEKING_STARTED);

            this.mediaPlayer.seekTo(timeToSeekInteger);
        } catch (Exception ex) {
            logAndSentPluginResult(callbackContext, PluginResult.Status.ERROR, ex.getMessage());
        }
    }

    /**
     * Answers an error unless mediaPlayer_isStopped is set, which only stop sets and setData
     * clears, so stop must come first. The view is detached from the player before the player is
     * released, and the DRM instance goes last. The view is then removed from its parent so the
     * next create can add a fresh one.
     */
    private void release(CallbackContext callbackContext) {
        if (!this.mediaPlayer_isStopped) {
            logAndSentPluginResult(callbackContext, PluginResult.Status.ERROR, "Media player is not stopped. Call stop method first.");
            return;
        }

        try {
            this.mediaPlayerView.setPlayer(null);
            this.mediaPlayer.release();
            this.mediaPlayer = null;
            this.trackSelector = null;

            if (this.mediaPlayerDrm != null) {
                this.mediaPlayerDrm.release();
                this.mediaPlayerDrm = null;
            }

            // mediaPlayer_isStopped stays set, so a second release passes the check and reaches
            // the null player; the catch below then answers with an error.
            this.mediaPlayer_isPlaying = false;
            this.mediaPlayer_isCreated = false;
            this.mediaPlayer_isPrepared = false;

            ((ViewGroup) (this.mediaPlayerView.getParent())).removeView(this.mediaPlayerView);

            logAndSentPluginResult(callbackContext, PluginResult.Status.OK, "Release ordered.");

            addEventListener(RELEASED);
        } catch (Exception ex) {
            logAndSentPluginResult(callbackContext, PluginResult.Status.ERROR, ex.getMessage());
        }
    }

    /**
     * Called from JavaScript with a callback and from the listener with null, so every answer is
     * guarded by a null check.
     */
    private void changeQuality(CallbackContext callbackContext, String videoQuality) {
        if (!this.mediaPlayer_isPrepared) {
            // MediaPlayer object is not ready
            if (callbackContext != null) {
                this.notCreatedResultSender(callbackContext);
            }
            return;
        }

        if (videoQuality.equals("auto")) {
            try {
                // auto removes every selection override, so adaptive selection chooses tracks
                // again.
                this.trackSelector.setParameters(this.trackSelector.buildUponParameters().clearSelectionOverrides());
            } catch (Exception ex) {
                if (callbackContext != null) {
                    logAndSentPluginResult(callbackContext, PluginResult.Status.ERROR, ex.getMessage());
                }
            }
            return;
        }

        try {
            int videoRendererIndex = -1;
            // Picks the first renderer whose type is video; if none exists the index stays -1 and
            // an error is sent.
            for (int rendererIndex = 0; rendererIndex < this.mediaPlayer.getRendererCount(); rendererIndex++) {
                if(this.mediaPlayer.getRendererType(rendererIndex) == C.TRACK_TYPE_VIDEO) {
                    videoRendererIndex = rendererIndex;
                    break;
                }
            }

            if (videoRendererIndex > -1) {
                MappingTrackSelector.MappedTrackInfo mappedTrackInfo = this.trackSelector.getCurrentMappedTrackInfo();
                // Mapped track info is null until tracks have been selected at least once.
                TrackGroupArray rendererTrackGroups = (mappedTrackInfo == null) ? null : mappedTrackInfo.getTrackGroups(videoRendererIndex);

                if (rendererTrackGroups != null) {
                    int quality = -1;

                    try {
                        // Only digits are kept, so 720p and 720 both give 720; a string with no
                        // digits, such as HD, leaves an empty string that fails to parse.
                        quality = Integer.parseInt(videoQuality.replaceAll("[^0-9]", ""));
                    } catch (NumberFormatException e) {
                        if (callbackContext != null) {
                            logAndSentPluginResult(callbackContext, PluginResult.Status.ERROR, "Input video quality has wrong format. " + e.getMessage());
                        }
                        return;
                    }

                    int qualityTrackIndex = -1;
                    // Only the first track group is searched and the first format with an equal
                    // height wins; with heights 1080, 720 and 480, a quality of 720 gives track
                    // index 1.
                    for (int trackIndex = 0; trackIndex < rendererTrackGroups.get(0).length; trackIndex++) {
                        if (rendererTrackGroups.get(0).getFormat(trackIndex).height == quality) {
                            qualityTrackIndex = trackIndex;
                            break;
                        }
                    }

                    if (qualityTrackIndex > -1) {
                        DefaultTrackSelector.SelectionOverride selectionOverride = new DefaultTrackSelector.SelectionOverride(videoRendererIndex, qualityTrackIndex);

                        // The override is stored with the renderer's current track groups and
                        // applies only while those groups stay the same, so a new source drops it.
                        this.trackSelector.setParameters(this.trackSelector.buildUponParameters().setSelectionOverride(videoRendererIndex, rendererTrackGroups, selectionOverride));

                        if (callbackContext != null) {
                            logAndSentPluginResult(callbackContext, PluginResult.Status.OK, "Quality changing to " + videoQuality + ".");
                        }
                    } else {
                        if (callbackContext != null) {
                            logAndSentPluginResult(callbackContext, PluginResult.Status.ERROR, "Could not find proper quality.");
                        }
                    }
                } else {
                    if (callbackContext != null) {
                        logAndSentPluginResult(callbackContext, PluginResult.Status.ERROR, "Wrong rendererTrackGroups.");
                    }
                }
            } else {
                if (callbackContext != null) {
                    logAndSentPluginResult(callbackContext, PluginResult.Status.ERROR, "Could not find index of video renderer.");
                }
            }
        } catch (Exception ex) {
            if (callbackContext != null) {
                logAndSentPluginResult(callbackContext, PluginResult.Status.ERROR, ex.getMessage());
            }
        }
    }

    /**
     * Values are stored before the created check, so a call made before create sets the box that
     * create will use. Inputs must be integers; anything else is answered with an error. A
     * non-positive width or height means full screen behind the web view.
     */
    private void setVideoScreenSize(CallbackContext callbackContext, String videoScreenLeft, String videoScreenTop, String videoScreenWidth, String videoScreenHeight) {
        this.mediaPlayerView_left = Integer.parseInt(videoScreenLeft);
        this.mediaPlayerView_top = Integer.parseInt(videoScreenTop);
        this.mediaPlayerView_width = Integer.parseInt(videoScreenWidth);
        this.mediaPlayerView_height = Integer.parseInt(videoScreenHeight);

        if (!this.mediaPlayer_isCreated) {
            this.notCreatedResultSender(callbackContext);
            return;
        }

        try {
            if (this.mediaPlayerView_width > 0 && this.mediaPlayerView_height > 0) {
                FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(this.mediaPlayerView_width, this.mediaPlayerView_height);
                layoutParams.setMargins(this.mediaPlayerView_left, this.mediaPlayerView_top, 0, 0);

                // New layout params move and resize the view already in the content frame; it does
                // not have to be added again.
                this.mediaPlayerView.setLayoutParams(layoutParams);

                this.mediaPlayerView.bringToFront();
            } else {
                FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);

                this.mediaPlayerView.setLayoutParams(layoutParams);

                this.webView.getView().bringToFront();
                this.webView.getView().requestFocus();
            }
        } catch (Exception e) {
            logAndSentPluginResult(callbackContext, PluginResult.Status.ERROR, e.getMessage());
        }
    }

    /**
     * Raises the current view above the web view without checking the flags; nothing is sent on
     * success.
     */
    private void setToFront(CallbackContext callbackContext) {
        try {
            this.mediaPlayerView.bringToFront();
        } catch (IllegalStateException ex) {
            logAndSentPluginResult(callbackContext, PluginResult.Status.ERROR, ex.getMessage());
        }
    }

    private void setToBack(CallbackContext callbackContext) {
        try {
            // Raises the web view over the video and gives it focus so touches and keys reach the
            // page.
            this.webView.getView().bringToFront();
            this.webView.getView().requestFocus();
        } catch (IllegalStateException ex) {
            logAndSentPluginResult(callbackContext, PluginResult.Status.ERROR, ex.getMessage());
        }
    }

    /**
     * Most direct answers go through here; the result has no keep-callback, so it ends that
     * JavaScript call. A null message is not logged but is still sent.
     */
    private void logAndSentPluginResult(CallbackContext callbackContext, PluginResult.Status status, String message) {
        if (message != null) {
            Log.v(AndroidPlayerPlugin.LOG_TAG, message);
        }

        PluginResult pluginResult = new PluginResult(status, message);
        callbackContext.sendPluginResult(pluginResult);
    }

    private void notInitializedResultSender(CallbackContext callbackContext) {
        logAndSentPluginResult(callbackContext, PluginResult.Status.ERROR, "Player object is not initialized. Call initialize method first.");
    }

    private void notCreatedResultSender(CallbackContext callbackContext) {
        logAndSentPluginResult(callbackContext, PluginResult.Status.ERROR, "Media player is not created. Call create method first.");
    }

    /**
     * Answers only once the player has reached ready; an unknown duration, reported as the
     * negative C.TIME_UNSET, and any other value of 0 or below are sent as 0 milliseconds.
     */
    private void getDuration(CallbackContext callbackContext) {
        if (this.mediaPlayer_isPrepared) {
            long duration = this.mediaPlayer.getDuration(); // in ms

            if (duration <= 0) {
                duration = 0;
            }

            try {
                PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, duration);
                callbackContext.sendPluginResult(pluginResult);
            } catch (Exception ex) {
                PluginResult pluginResult = new PluginResult(PluginResult.Status.ERROR, ex.getMessage());
                callbackContext.sendPluginResult(pluginResult);
            }
        }
    }


    private void getCurrentPosition(CallbackContext callbackContext) {
        // Answers only while mediaPlayer_isPlaying is set, which stays true after pause; the
        // position is in milliseconds.
        if (this.mediaPlayer_isPlaying) {
            try {
                PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, this.mediaPlayer.getCurrentPosition());
                callbackContext.sendPluginResult(pluginResult);
            } catch (Exception ex) {
                PluginResult pluginResult = new PluginResult(PluginResult.Status.ERROR, ex.getMessage());
                callbackContext.sendPluginResult(pluginResult);
            }
        }
    }

    /**
     * Sends one event string as an OK result with keep-callback set, so the same handler fires for
     * each event; addEventListener must have stored a callback first.
     */
    private void addEventListener(String message) {
        Log.d(LOG_TAG, "Fired event: " + message + ".");
        PluginResult result = new PluginResult(PluginResult.Status.OK, message);
        result.setKeepCallback(true);
        this.eventCallbackContext.sendPluginResult(result);
    }

    private void addErrorListener(String message) {
        Log.d(LOG_TAG, "Fired error: " + message + ".");
        PluginResult result = null;
        // LISTENER_ADDED becomes NO_RESULT, which keeps the callback open without calling it; any
        // other message arrives as an OK result carrying the error text.
        if(message.equals(LISTENER_ADDED)) {
            result = new PluginResult(PluginResult.Status.NO_RESULT);
            result.setKeepCallback(true);
            this.errorCallbackContext.sendPluginResult(result);
        } else {
            result = new PluginResult(PluginResult.Status.OK, message);
            result.setKeepCallback(true);
            this.errorCallbackContext.sendPluginResult(result);
        }
    }
}
