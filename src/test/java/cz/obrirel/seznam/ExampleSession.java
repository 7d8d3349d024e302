package cz.obrirel.seznam;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

/**
 * The README's start command: starts the app and runs one short session through its plug-ins, as
 * the page's JavaScript would, printing every result and event. -Dmedia=PATH plays that file;
 * without it the session writes a silent WAV file and plays that.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleSession {

    private static final String PLAYER = "AndroidPlayerPlugin";

    @Test
    public void run() throws Exception {
        String path = System.getProperty("media", "");
        File media = path.isEmpty() ? Host.wav(Files.createTempDirectory("example").toFile(), 2) : new File(path);
        Host host = new Host();
        host.print = true;

        Host.Results events = host.exec(PLAYER, "addEventListener", "[]");
        host.exec(PLAYER, "addErrorListener", "[]");
        host.exec(PLAYER, "initialize", "[]");
        host.exec(PLAYER, "create", "[\"\",\"\",\"\",\"\"]");
        host.exec(PLAYER, "setData", "[\"" + media.toURI() + "\",\"\",\"\"]");
        Host.await(() -> events.messages().contains("PREPARING_ENDED"));
        host.exec(PLAYER, "play", "[]");
        Host.await(() -> events.messages().contains("PLAYING"));
        host.exec(PLAYER, "getDuration", "[]");
        host.exec(PLAYER, "seek", "[\"1000\"]");
        host.exec(PLAYER, "pause", "[]");
        host.exec(PLAYER, "stop", "[]");
        host.exec(PLAYER, "release", "[]");
        host.exec("AndroidScreensaverPlugin", "off", "[]");
        host.exec("AndroidScreensaverPlugin", "on", "[]");
    }
}
