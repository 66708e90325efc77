/*
 * Drives the Back key through onKeyDown, the soft-exit timer through doSoftExit and the lifecycle,
 * and push-opened pages through launch intents carrying action loadurl and a data URL. back idles
 * the looper after the key so posted work has run. ready waits for the config, and exitTimer reads
 * the private timer field so a test can check that it was cancelled.
 */
package net.tellalix.sdklite;

import static net.tellalix.sdklite.AppHost.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.AsyncTask;
import android.view.KeyEvent;
import android.webkit.WebView;

import com.cyvafen.smartapps.SmartAppsActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;

/** The Back key, the soft exit timer, and opening a page from a push. */
@RunWith(RobolectricTestRunner.class)
public class NavigationTest {

    static final String PUSH_URL = "https://m.smartapps.example/push";

    @Rule
    public final AppHost host = new AppHost();

    private static boolean back(BaseHybridActivity activity) {
        // Returns whether the activity consumed Back; every case here expects true, even when it
        // then finishes or starts a soft exit.
        boolean handled = activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        idle();
        return handled;
    }

    private static Intent pushIntent(String data) {
        // The launch intent with the action and data extras that a push notification's start
        // intent carries.
        return launcher().putExtra("action", "loadurl").putExtra("data", data);
    }

    private static <T extends BaseHybridActivity> T ready(final T activity) {
        waitFor(() -> activity.getController().getConfig() != null);
        return activity;
    }

    private static AsyncTask<?, ?, ?> exitTimer(MhafController controller) throws Exception {
        Field field = MhafController.class.getDeclaredField("exitTimerTask");
        field.setAccessible(true);
        return (AsyncTask<?, ?, ?>) field.get(controller);
    }

    @Test
    public void backWithHistoryCallsNativeBackThenGoesBack() {
        SmartAppsActivity activity = startApp();
        WebView web = activity.getController().getWebView();
        shadowOf(web).setCanGoBack(true);
        assertTrue(back(activity));
        // With history, Back first loads a javascript: URL that calls the page's mhafNativeBack if
        // it is defined, then goes back once.
        assertTrue(lastUrl(activity).startsWith("javascript:if (typeof mhafNativeBack == 'function')"));
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void backOnErrorPageOrLastPageExitsSoftly() {
        final ShortTimersActivity activity = ready(build(ShortTimersActivity.class, launcher()).get());
        WebView web = activity.getController().getWebView();
        shadowOf(web).setCanGoBack(true);
        // Reporting an error-page URL for code -2 as finished marks the current page as the error
        // page; Back then skips goBack and starts the soft exit even though history exists.
        String errorUrl = activity.getController().buildErrorUrl(-2, "");
        shadowOf(web).getWebViewClient().onPageFinished(web, errorUrl);
        assertTrue(back(activity));
        assertEquals(0, shadowOf(web).getGoBackInvocations());
        assertFalse(activity.isFinishing());
        waitFor(activity::isFinishing);

        MhafController.instance = null;
        // A fresh activity with no history: Back starts the soft exit too, instead of finishing at
        // once.
        final ShortTimersActivity last = ready(build(ShortTimersActivity.class, launcher()).get());
        assertTrue(back(last));
        assertFalse(last.isFinishing());
        waitFor(last::isFinishing);
    }

    @Test
    public void comingBackBeforeTheSoftExitTimeoutKeepsTheApp() throws Exception {
        ActivityController<SmartAppsActivity> app = build(SmartAppsActivity.class, launcher());
        SmartAppsActivity activity = ready(app.get());
        // Starts the exit timer; coming back through restart, start and resume cancels it, so the
        // default timeout never finishes the activity.
        activity.getController().doSoftExit();
        AsyncTask<?, ?, ?> timer = exitTimer(activity.getController());
        app.pause().stop().restart().start().resume();
        assertTrue(timer.isCancelled());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void openedFromPushLoadsTheUrlAndLastBackFinishes() {
        // A page opened from a push loads at once with no splash, and Back from it finishes the
        // activity straight away.
        SmartAppsActivity activity = startApp(pushIntent(PUSH_URL));
        assertEquals(PUSH_URL, lastUrl(activity));
        assertFalse(splashAttached(activity));
        assertTrue(back(activity));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void pushUrlWithOtherSchemeIsIgnored() {
        // A file: URL in the push data is ignored, so the start URL loads and Back takes the
        // soft-exit path without finishing.
        SmartAppsActivity activity = startApp(pushIntent("file:///data/data/com.cyvafen.smartapps/x.html"));
        assertEquals("https://m.smartapps.example/home", lastUrl(activity));
        assertTrue(back(activity));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void newIntentFromPushLoadsOnlyOnceInitialized() {
        ActivityController<SmartAppsActivity> app = build(SmartAppsActivity.class, launcher());
        SmartAppsActivity activity = app.get();
        // Before the config is ready, checkGcmAction returns false and loads nothing; once it is
        // ready, a new intent with the same extras loads the push URL.
        assertFalse(activity.getController().checkGcmAction(pushIntent(PUSH_URL)));
        assertNotEquals(PUSH_URL, lastUrl(activity));
        ready(activity);
        app.newIntent(pushIntent(PUSH_URL));
        assertEquals(PUSH_URL, lastUrl(activity));
        assertTrue(back(activity));
        assertTrue(activity.isFinishing());
    }
}
