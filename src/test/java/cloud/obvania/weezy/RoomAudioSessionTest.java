/*
 * Drives the room-audio bridge with page messages and watches the service starts and stops that
 * the application records. Each test sets up a MainActivity showing a page of the site, so the
 * messages come from the allowed origin.
 */
package cloud.obvania.weezy;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import host.ShadowWebViewCompat;

import java.time.Duration;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;

@RunWith(RobolectricTestRunner.class)
public class RoomAudioSessionTest {
    private final ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
    private final ShadowApplication app = shadowOf(controller.get().getApplication());
    private final WebView web = (WebView) shadowOf(controller.get()).getContentView();
    { web.loadUrl("https://rooms.example/voice-rooms.html"); }

    private void post(String state) {
        ShadowWebViewCompat.post(web, "WeezyRoomAudio", state);
        // Idling runs anything queued on the main looper before the assertions look at service
        // starts and stops.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void speakStartsTheServiceAndOffStopsIt() {
        app.grantPermissions(Manifest.permission.RECORD_AUDIO);
        post("speak");
        Intent started = app.getNextStartedService();
        // With RECORD_AUDIO granted, speak must start RoomAudioService with speaker true.
        assertTrue(started.getComponent().getClassName().endsWith("RoomAudioService") && started.getBooleanExtra("speaker", false));
        post("off");
        assertNotNull(app.getNextStoppedService());
    }

    @Test
    public void withoutTheMicrophoneListensRecoveryEndsAndHiddenStartsNothing() {
        // Without RECORD_AUDIO, speak still starts the service, but as a listener.
        post("speak");
        assertFalse(app.getNextStartedService().getBooleanExtra("speaker", true));
        post("recover");
        // recover stops nothing at once; the service is stopped only after up to two minutes of
        // looper time have passed.
        assertNull(app.getNextStoppedService());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2));
        assertNotNull(app.getNextStoppedService());
        // Once the activity is stopped and hidden, listen must start no service.
        controller.stop();
        post("listen");
        assertNull(app.getNextStartedService());
    }
}
