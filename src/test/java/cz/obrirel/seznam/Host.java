package cz.obrirel.seznam;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.robolectric.Robolectric;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Starts MainActivity and calls its plug-ins the way Cordova's bridge does: the web view's
 * PluginManager finds the plug-in by its service name and execute gets the JSON arguments.
 */
public class Host {

    public final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    public final CordovaWebView webView;
    /** When set, every result is printed as it arrives. */
    public boolean print;

    public Host() throws ReflectiveOperationException {
        java.lang.reflect.Field appView = CordovaActivity.class.getDeclaredField("appView");
        appView.setAccessible(true);
        webView = (CordovaWebView) appView.get(activity);
    }

    /** A callback that keeps every result the plug-in sends on it. */
    public class Results extends CallbackContext {
        public final List<PluginResult> all = new ArrayList<>();
        private final String action;

        Results(String action) {
            super(action, webView);
            this.action = action;
        }

        @Override
        public void sendPluginResult(PluginResult result) {
            all.add(result);
            if (print) {
                System.out.println(action + ": " + PluginResult.StatusMessages[result.getStatus()] + " " + message(result));
            }
        }

        public List<String> messages() {
            List<String> messages = new ArrayList<>();
            all.forEach(result -> messages.add(message(result)));
            return messages;
        }

        public PluginResult last() {
            return all.get(all.size() - 1);
        }
    }

    private static String message(PluginResult result) {
        boolean text = result.getMessageType() == PluginResult.MESSAGE_TYPE_STRING;
        return text ? result.getStrMessage() : result.getMessage();
    }

    /** Runs the action as the bridge does; returns its callback, or null when it is refused. */
    public Results exec(String service, String action, String jsonArgs) throws Exception {
        Results results = new Results(action);
        boolean handled = webView.getPluginManager().getPlugin(service).execute(action, jsonArgs, results);
        return handled ? results : null;
    }

    /** The call was answered once, with OK and this message. */
    public static void assertOk(String message, Results results) {
        assertEquals(List.of(message), results.messages());
        assertEquals(PluginResult.Status.OK.ordinal(), results.last().getStatus());
    }

    /** Idles the main looper in small steps, so that ExoPlayer's thread runs, until done. */
    public static void await(BooleanSupplier done) throws InterruptedException {
        for (int step = 0; step < 3000 && !done.getAsBoolean(); step++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(2);
        }
        if (!done.getAsBoolean()) {
            throw new AssertionError("timed out");
        }
    }

    /** Writes a silent mono 16-bit WAV file of the given length. */
    public static File wav(File dir, int seconds) throws IOException {
        int rate = 8000;
        int bytes = rate * 2 * seconds;
        ByteBuffer wav = ByteBuffer.allocate(44 + bytes).order(ByteOrder.LITTLE_ENDIAN);
        wav.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + bytes)
                .put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII)).putInt(16)
                .putShort((short) 1).putShort((short) 1).putInt(rate).putInt(rate * 2)
                .putShort((short) 2).putShort((short) 16)
                .put("data".getBytes(StandardCharsets.US_ASCII)).putInt(bytes);
        File file = new File(dir, "silence.wav");
        Files.write(file.toPath(), wav.array());
        return file;
    }
}
