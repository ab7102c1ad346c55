/*
 * Runs the reporting library end to end under Robolectric and prints what a local ReportServer
 * received. The server is built with the same key the setting passes to setAppKey, so the signs it
 * recomputes match. Postbe3.instance is initialised before any send or push. The test then sends
 * one event at once and pushes click events until a push starts a batch. Finally it runs the main
 * looper until the server has stored every event or ten seconds have passed.
 */
import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import com.google.gson.JsonObject;
import com.selrelia.android.report.Postbe3;
import com.selrelia.android.report.PostbeData;
import com.selrelia.android.report.PostbeSetting;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import reportserver.ReportServer;

/**
 * The app's part, with Robolectric as its host: reports events to the report server's stand-in
 * and prints what the stand-in stored. Run it with: mvn test -Dtest=ReportExample
 */
@RunWith(RobolectricTestRunner.class)
public class ReportExample {
    @Test
    public void run() throws Exception {
        ReportServer server = new ReportServer("example-key");
        PostbeSetting setting = new PostbeSetting.Builder()
                .setAppName("example")
                .setAppVersion("1.0")
                .setAppToken("example-token")
                .setAppKey("example-key")
                .setMaxWaitCount(3)
                .setServerUrl(server.url())
                .create();
        Postbe3.instance.init(RuntimeEnvironment.getApplication(), setting);

        // One event reported at once.
        PostbeData opened = new PostbeData("open");
        opened.addCustoms("screen", "home");
        Postbe3.instance.send(opened);
        // Counts every event built so far, including opened, so the wait loop below knows how many
        // items the server should hold.
        int sent = 1;
        // Events queued until the wait table reaches maxWaitCount, which sends them as a batch.
        boolean batchStarted = false;
        // push returns true on the push that starts a batch post. sent++ still runs after that
        // push, so that last event is counted too.
        while (!batchStarted) {
            PostbeData click = new PostbeData("click");
            click.addCustoms("button", "b" + sent);
            batchStarted = Postbe3.instance.push(click);
            sent++;
        }

        // The toolkit delivers HTTP replies on the main looper.
        long deadline = System.currentTimeMillis() + 10000;
        // Ends at the deadline even if fewer events arrived, so a refused or lost request shows up
        // as a smaller stored count rather than a hang.
        while (server.stored().size() < sent && System.currentTimeMillis() < deadline) {
            // idle runs the queued main-looper tasks, which is where replies are handled; the
            // sleep gives each HTTP round trip time to finish.
            shadowOf(getMainLooper()).idle();
            Thread.sleep(20);
        }
        System.out.println("Sent " + sent + " events; the report server stored " + server.stored().size()
                + " and refused " + server.refused() + " requests (sign and batchId checked):");
        for (JsonObject event : server.stored().values()) {
            System.out.println("  " + event);
        }
        server.stop();
    }
}
