/*
 * Checks that a config naming splash and error resources makes the controller download them into
 * the app's files directory and then use them. setUp starts the app and a local HttpServer serving
 * the resource bodies. Each test then calls readyConfig to hand the controller a config whose
 * resource URLs point at that server, so readyConfig must run after setUp. The second test stops
 * update tasks from running by themselves and runs them one at a time.
 */
package net.tellalix.sdklite;

import static net.tellalix.sdklite.AppHost.*;
import static org.junit.Assert.*;

import com.cyvafen.smartapps.SmartAppsActivity;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

/** Splash, error and push files updated from the config's resources. */
@RunWith(RobolectricTestRunner.class)
public class ResourceUpdateTest {

    @Rule
    public final AppHost host = new AppHost();

    SmartAppsActivity activity;
    MhafController controller;
    HttpServer server;
    String base;

    @Before
    public void setUp() throws Exception {
        activity = startApp();
        controller = activity.getController();
        // The "/x" body gives a name that escapes the splash directory, "../x", something to
        // fetch, so the second test can show the file never reaches the files directory.
        Map<String, String> files = new HashMap<>();
        files.put("/splash.html", "<html>new splash</html>");
        files.put("/error.html", "<html>new error</html>");
        files.put("/x", "outside");
        server = serve(files);
        base = baseUrl(server);
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    /**
     * An empty version string leaves that section without a version. For example, readyConfig("3",
     * "../x", "") asks for splash version 3 under the name "../x", fetched from base +
     * "/splash.html".
     */
    private void readyConfig(String splashVersion, String splashName, String errorVersion) {
        ConfigFactory factory = new ConfigFactory(Environment.PROD);
        factory.setHost(controller);
        factory.setXml("<contents><starturl>https://m.smartapps.example/home</starturl>"
                + "<splash><version>" + splashVersion + "</version><resource><name>" + splashName + "</name><url>"
                + base + "/splash.html</url></resource></splash>"
                + "<error><version>" + errorVersion + "</version><resource><name>error.html</name><url>"
                + base + "/error.html</url></resource></error></contents>");
        // In the first test the update tasks this starts run by themselves; in the second they are
        // held back.
        factory.prepareConfig();
    }

    @Test
    public void newVersionsAreDownloadedAndThenUsed() throws Exception {
        readyConfig("2", "splash.html", "2");
        // Each resource is stored in a subdirectory named after its section, under the name the
        // config gives.
        final File splash = new File(activity.getFilesDir(), "splash/splash.html");
        final File error = new File(activity.getFilesDir(), "error/error.html");
        // The lengths are checked too, because a file can exist before its bytes are written.
        waitFor(() -> splash.exists() && error.exists() && error.length() > 0 && splash.length() > 0);
        assertEquals("<html>new splash</html>", new String(Files.readAllBytes(splash.toPath()), "UTF-8"));
        assertEquals(splash.toURI().toURL().toString(), controller.getSplashScreenLocation());
        // The error URL is the downloaded local file with a query appended, not the bundled asset.
        assertTrue(controller.buildErrorUrl(-2, "").startsWith(error.toURI().toURL() + "?"));
        // The session keeps the version only once that version's file has been fetched.
        assertEquals("2", controller.getSessionInfo().getSplashVersion());
    }

    @Test
    public void sameVersionSkipsEscapingNamesAreRefusedAndFailuresRetry() {
        // the update tasks that onReadyConfig starts are run by hand here instead
        ShadowPausedAsyncTask.overrideExecutor(task -> { });
        // The session already holds version 2, the same as the config, so no download happens and
        // no file appears.
        controller.getSessionInfo().setSplashVersion("2");
        readyConfig("2", "splash.html", "");
        new ResourceUpdateTask(controller, "splash").updateResources();
        assertFalse(new File(activity.getFilesDir(), "splash/splash.html").exists());

        // "../x" would resolve to filesDir/x, outside splash/. It is refused, and the splash
        // location stays on the bundled asset.
        readyConfig("3", "../x", "");
        new ResourceUpdateTask(controller, "splash").updateResources();
        assertFalse(new File(activity.getFilesDir(), "x").exists());
        assertEquals("file:///android_asset/splash.html", controller.getSplashScreenLocation());

        // a failed download leaves the version unseen, so the next run fetches the file again
        server.stop(0);
        readyConfig("4", "splash.html", "");
        new ResourceUpdateTask(controller, "splash").updateResources();
        assertNotEquals("4", controller.getSessionInfo().getSplashVersion());
    }
}
