/*
 * Robolectric tests for the player plug-in, driven through Host.exec with JSON argument strings as
 * the page would send them. start writes a temporary media folder with DASH and HLS manifests,
 * empty segment files and a one-second silent WAV. It opens the event listener before anything
 * else, so every later event lands in events. Most tests call create and then load, which waits
 * for preparation to end. The helpers then reach the ExoPlayer and PlayerView through the
 * activity's content view to check state that the plug-in's own results do not report.
 */
package cz.renlelio.cordova.androidplayerplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static cz.obrirel.seznam.Host.assertOk;

import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.source.dash.manifest.DashManifest;
import com.google.android.exoplayer2.source.hls.HlsManifest;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.ui.PlayerView;

import org.apache.cordova.PluginResult;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import cz.obrirel.seznam.Host;

@RunWith(RobolectricTestRunner.class)
public class AndroidPlayerPluginTest {

    private static final String PLAYER = "AndroidPlayerPlugin";
    /**
     * Four empty strings for DRM scheme, licence server, header name and header value, in the
     * order the licence test below passes them.
     */
    private static final String NO_DRM = "[\"\",\"\",\"\",\"\"]";
    private static final String NOT_CREATED = "Media player is not created. Call create method first.";
    /**
     * Two video representations, 360 and 720 pixels high, so start quality and changeQuality have
     * a real choice; index 1 is the 720 one, which the override checks expect.
     */
    private static final String DASH = "<?xml version=\"1.0\"?>\n"
            + "<MPD xmlns=\"urn:mpeg:dash:schema:mpd:2011\" type=\"static\" mediaPresentationDuration=\"PT4S\""
            + " minBufferTime=\"PT1S\" profiles=\"urn:mpeg:dash:profile:isoff-live:2011\"><Period>"
            + "<AdaptationSet mimeType=\"video/mp4\" contentType=\"video\">"
            + "<SegmentTemplate media=\"$RepresentationID$-$Number$.m4s\" duration=\"2\" timescale=\"1\"/>"
            + "<Representation id=\"v360\" bandwidth=\"500000\" width=\"640\" height=\"360\" codecs=\"avc1.42c01e\"/>"
            + "<Representation id=\"v720\" bandwidth=\"1500000\" width=\"1280\" height=\"720\" codecs=\"avc1.42c01f\"/>"
            + "</AdaptationSet></Period></MPD>\n";
    /**
     * HLS master playlist with the same two heights, each pointing at a one-segment VOD media
     * playlist written from HLS_MEDIA.
     */
    private static final String HLS = "#EXTM3U\n"
            + "#EXT-X-STREAM-INF:BANDWIDTH=500000,RESOLUTION=640x360,CODECS=\"avc1.42c01e\"\nv360.m3u8\n"
            + "#EXT-X-STREAM-INF:BANDWIDTH=1500000,RESOLUTION=1280x720,CODECS=\"avc1.42c01f\"\nv720.m3u8\n";
    private static final String HLS_MEDIA = "#EXTM3U\n#EXT-X-TARGETDURATION:2\n#EXT-X-PLAYLIST-TYPE:VOD\n"
            + "#EXTINF:2.0,\ns1.ts\n#EXT-X-ENDLIST\n";

    private Host host;
    /**
     * The event listener callback, shared by all actions of one test; load and the seek test clear
     * it to look only at fresh events.
     */
    private Host.Results events;
    private Path media;

    @Before
    public void start() throws Exception {
        host = new Host();
        events = exec("addEventListener", "[]");
        media = Files.createTempDirectory("media");
        Files.writeString(media.resolve("video.mpd"), DASH);
        // The same DASH text under a name with no extension, so the test can show that an explicit
        // MIME type picks DASH when the file name can't.
        Files.writeString(media.resolve("manifest"), DASH);
        Files.writeString(media.resolve("video.m3u8"), HLS);
        Files.writeString(media.resolve("v360.m3u8"), HLS_MEDIA);
        Files.writeString(media.resolve("v720.m3u8"), HLS_MEDIA);
        // Segment files exist but are empty; the assertions here read manifests, track info and
        // events, not decoded video.
        for (String segment : List.of("s1.ts", "v360-1.m4s", "v360-2.m4s", "v720-1.m4s", "v720-2.m4s")) {
            Files.writeString(media.resolve(segment), "");
        }
        // Writes silence.wav, one second long, which gives the duration of 1000 checked later.
        Host.wav(media.toFile(), 1);
    }

    @Test
    public void eventAndErrorChannelsStayOpen() throws Exception {
        assertEquals(List.of("LISTENER_ADDED"), events.messages());
        // keepCallback true means the plug-in keeps this callback open for later events instead of
        // finishing it with the first result.
        assertTrue(events.last().getKeepCallback());

        Host.Results errors = exec("addErrorListener", "[]");
        // The error channel answers first with NO_RESULT, which keeps the callback alive without
        // reporting anything.
        assertEquals(PluginResult.Status.NO_RESULT.ordinal(), errors.last().getStatus());
        assertTrue(errors.last().getKeepCallback());

        create();
        exec("setData", "[\"" + media.resolve("missing.wav").toUri() + "\",\"audio/wav\",\"\"]");
        // A missing file makes preparation fail, so a second result arrives on the error channel;
        // it is sent with OK status, not ERROR.
        Host.await(() -> errors.all.size() > 1);
        assertEquals(PluginResult.Status.OK.ordinal(), errors.last().getStatus());
    }

    @Test
    public void createsWithoutDrmAndWithALicenceServer() throws Exception {
        // create before initialize is refused, so initialize must always come first.
        assertError("Player object is not initialized. Call initialize method first.", exec("create", NO_DRM));
        assertEquals(List.of("Player has been successfully initialized."), exec("initialize", "[]").messages());
        assertOk("Player has been successfully created.", exec("create", NO_DRM));

        // A second create replaces the first; its DRM settings only show on the media item once
        // setData has loaded a file.
        assertOk("Player has been successfully created.",
                exec("create", "[\"widevine\",\"http://localhost:8080/licence\",\"X-Token\",\"secret\"]"));
        load("silence.wav", "audio/wav", "");
        MediaItem.DrmConfiguration drm = player().getCurrentMediaItem().localConfiguration.drmConfiguration;
        assertEquals(C.WIDEVINE_UUID, drm.scheme);
        assertEquals("http://localhost:8080/licence", drm.licenseUri.toString());
        assertEquals("secret", drm.licenseRequestHeaders.get("X-Token"));
        exec("create", "[\"widevine\",\"http://localhost:8080/licence\",\"\",\"\"]");
        load("silence.wav", "audio/wav", "");
        // With an empty header name and value, no licence request header is added.
        assertTrue(player().getCurrentMediaItem().localConfiguration.drmConfiguration.licenseRequestHeaders.isEmpty());

        // An unknown scheme name fails create with an error instead of falling back to no DRM.
        assertError("Error during creating a player.", exec("create", "[\"nodrm\",\"http://localhost:8080/licence\",\"\",\"\"]"));
    }

    @Test
    public void setDataPicksTheSourceTypeAndAppliesTheStartQualityOnceReady() throws Exception {
        assertError(NOT_CREATED, exec("setData", "[\"video.mpd\",\"\",\"\"]"));
        create();
        // The start quality 720p is checked after load has waited for PREPARING_ENDED; override
        // track 1 is the 720 representation.
        load("video.mpd", "", "720p");
        assertTrue(player().getCurrentManifest() instanceof DashManifest);
        assertEquals(1, override().tracks[0]);

        load("manifest", "application/dash+xml", "");
        assertTrue(player().getCurrentManifest() instanceof DashManifest);
        // No MIME type and a .m3u8 name give an HLS manifest; the plain WAV has no manifest at
        // all, so getCurrentManifest is null.
        load("video.m3u8", "", "");
        assertTrue(player().getCurrentManifest() instanceof HlsManifest);
        load("silence.wav", "audio/wav", "");
        assertNull(player().getCurrentManifest());
    }

    @Test
    public void playPauseStopAndReleaseSendTheirEvents() throws Exception {
        create();
        load("silence.wav", "audio/wav", "");
        exec("play", "[]");
        Host.await(() -> events.messages().contains("PLAYING"));
        exec("pause", "[]");
        // pause sends PAUSED before exec returns, so the last event can be read without waiting.
        assertEquals("PAUSED", events.last().getStrMessage());
        exec("play", "[]");
        Host.await(() -> events.messages().contains("ENDED"));
        // After ENDED the player is still not stopped, so release is refused until stop has been
        // called.
        assertError("Media player is not stopped. Call stop method first.", exec("release", "[]"));

        assertOk("Stop ordered.", exec("stop", "[]"));
        assertEquals("STOPPED", events.last().getStrMessage());
        assertOk("Release ordered.", exec("release", "[]"));
        assertEquals("RELEASED", events.last().getStrMessage());
        // release removes the PlayerView from the content view, so none is left to find.
        assertNull(playerView());
    }

    @Test
    public void seekSendsStartedThenEnded() throws Exception {
        create();
        load("silence.wav", "audio/wav", "");
        // Drops the preparation events, so the seek's own pair starts at index 0.
        events.all.clear();
        exec("seek", "[\"500\"]");
        assertEquals(List.of("SEEKING_STARTED", "SEEKING_ENDED"), events.messages().subList(0, 2));
        // seek takes milliseconds as a string; 500 leaves the player at position 500.
        assertEquals(500, player().getCurrentPosition());

        // A position that isn't a number comes back as an ERROR result.
        assertEquals(PluginResult.Status.ERROR.ordinal(), exec("seek", "[\"half\"]").last().getStatus());
    }

    @Test
    public void changeQualityOverridesAHeightTheSourceHasOrGoesBackToAuto() throws Exception {
        create();
        assertError(NOT_CREATED, exec("changeQuality", "[\"720p\"]"));
        load("video.mpd", "", "");

        assertOk("Quality changing to 720p.", exec("changeQuality", "[\"720p\"]"));
        assertEquals(1, override().tracks[0]);
        // auto clears the override and sends no result at all, so the callback stays empty.
        assertTrue(exec("changeQuality", "[\"auto\"]").all.isEmpty());
        assertNull(override());
        // 1080p has the right form, but no representation in the manifest is that high.
        assertError("Could not find proper quality.", exec("changeQuality", "[\"1080p\"]"));
        // HD doesn't fit the form that 720p and 1080p pass; only the start of the message is
        // checked.
        assertTrue(exec("changeQuality", "[\"HD\"]").last().getStrMessage().startsWith("Input video quality has wrong format."));
    }

    @Test
    public void videoGoesInABoxInFrontOrFullScreenBehindThePage() throws Exception {
        assertError(NOT_CREATED, exec("setVideoScreenSize", "[\"10\",\"20\",\"320\",\"180\"]"));
        create();
        // The box expects the values of the call refused before create, with the video view in
        // front of the web view.
        assertBox(10, 20, 320, 180);
        assertEquals(playerView(), front());
        // Sizes must be whole numbers; 10.5 gives an ERROR.
        assertEquals(PluginResult.Status.ERROR.ordinal(), exec("setVideoScreenSize", "[\"10.5\",\"20\",\"320\",\"180\"]").last().getStatus());

        // All zeros means full screen: the view fills its parent and the web view moves in front,
        // so the page draws over the video.
        exec("setVideoScreenSize", "[\"0\",\"0\",\"0\",\"0\"]");
        assertBox(0, 0, FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        assertEquals(host.webView.getView(), front());

        exec("setToFront", "[]");
        assertEquals(playerView(), front());
        exec("setToBack", "[]");
        assertEquals(host.webView.getView(), front());

        // A non-zero box brings the video back in front of the page.
        exec("setVideoScreenSize", "[\"5\",\"6\",\"100\",\"50\"]");
        assertBox(5, 6, 100, 50);
        assertEquals(playerView(), front());
    }

    @Test
    public void durationOnceReadyAndPositionOncePlaying() throws Exception {
        create();
        // Before any setData, getDuration sends nothing.
        assertTrue(exec("getDuration", "[]").all.isEmpty());
        load("silence.wav", "audio/wav", "");
        // The one-second WAV reports 1000 as a float string, so the duration is in milliseconds.
        assertEquals(1000f, Float.parseFloat(exec("getDuration", "[]").messages().get(0)), 0f);

        // Position gets no answer until playback has started.
        assertTrue(exec("getCurrentPosition", "[]").all.isEmpty());
        exec("play", "[]");
        Host.await(() -> events.messages().contains("PLAYING"));
        assertTrue(Float.parseFloat(exec("getCurrentPosition", "[]").messages().get(0)) >= 0);
    }

    private Host.Results exec(String action, String jsonArgs) throws Exception {
        return host.exec(PLAYER, action, jsonArgs);
    }

    /**
     * Both steps in the required order; their results are not checked here.
     */
    private void create() throws Exception {
        exec("initialize", "[]");
        exec("create", NO_DRM);
    }

    /** setData as the page calls it, then waits for PREPARING_STARTED and PREPARING_ENDED. */
    private void load(String file, String mimeType, String startQuality) throws Exception {
        // Cleared first, so index 0 is this load's PREPARING_STARTED, which setData sends before
        // returning.
        events.all.clear();
        String uri = media.resolve(file).toUri().toString();
        assertOk("Video URL has been successfully set.",
                exec("setData", "[\"" + uri + "\",\"" + mimeType + "\",\"" + startQuality + "\"]"));
        assertEquals("PREPARING_STARTED", events.messages().get(0));
        Host.await(() -> events.messages().contains("PREPARING_ENDED"));
    }

    private DefaultTrackSelector.SelectionOverride override() {
        DefaultTrackSelector trackSelector = (DefaultTrackSelector) player().getTrackSelector();
        // Reads the override on renderer index 0 for its current track groups; null when none is
        // set, as after auto.
        TrackGroupArray videoGroups = trackSelector.getCurrentMappedTrackInfo().getTrackGroups(0);
        return trackSelector.getParameters().getSelectionOverride(0, videoGroups);
    }

    /** The video view of the latest create. */
    private PlayerView playerView() {
        ViewGroup content = host.activity.findViewById(android.R.id.content);
        PlayerView latest = null;
        // Keeps the last PlayerView in child order, or null when none is left, as after release.
        for (int i = 0; i < content.getChildCount(); i++) {
            if (content.getChildAt(i) instanceof PlayerView) {
                latest = (PlayerView) content.getChildAt(i);
            }
        }
        return latest;
    }

    private ExoPlayer player() {
        return (ExoPlayer) playerView().getPlayer();
    }

    private View front() {
        ViewGroup content = host.activity.findViewById(android.R.id.content);
        // The last child is drawn on top, so it is the view in front.
        return content.getChildAt(content.getChildCount() - 1);
    }

    private void assertBox(int left, int top, int width, int height) {
        FrameLayout.LayoutParams box = (FrameLayout.LayoutParams) playerView().getLayoutParams();
        // Margins hold the box's left and top; MATCH_PARENT in width and height marks full screen.
        assertEquals(List.of(left, top, width, height), List.of(box.leftMargin, box.topMargin, box.width, box.height));
    }

    private static void assertError(String message, Host.Results results) {
        // Checks only the final result, so earlier results on the same callback don't affect it.
        assertEquals(message, results.last().getStrMessage());
        assertEquals(PluginResult.Status.ERROR.ordinal(), results.last().getStatus());
    }
}
