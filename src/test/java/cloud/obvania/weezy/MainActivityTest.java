/*
 * Robolectric checks on MainActivity: which page it loads, that both bridges take messages from
 * the site's origin, that near-miss origins fail ownOrigin, and that a page microphone request
 * waits for the runtime permission answer and then follows it.
 */
package cloud.obvania.weezy;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.net.Uri;
import android.webkit.PermissionRequest;
import android.webkit.WebView;

import host.ShadowWebViewCompat;

import java.util.List;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    private final WebView web = (WebView) shadowOf(activity).getContentView();

    @Test
    public void startsTheSiteWithBothBridges() {
        assertEquals("https://rooms.example/", web.getUrl());
        // An empty list rather than null shows that the bridge is registered and allows this
        // origin; the helper returns null otherwise.
        assertEquals(List.of(), ShadowWebViewCompat.post(web, "WeezyGoogleLogin", "{}"));
        assertEquals(List.of(), ShadowWebViewCompat.post(web, "WeezyRoomAudio", "off"));
        // Each case differs from the site in one part only: the scheme, the host suffix or the
        // port.
        for (String other : new String[] {"http://rooms.example", "https://rooms.example.net", "https://rooms.example:8443"})
            assertFalse(MainActivity.ownOrigin(Uri.parse(other)));
    }

    @Test
    public void microphoneWaitsForThePerson() {
        String[] answer = new String[1];
        // The fake request records what the page got, either the granted resource or "denied".
        shadowOf(web).getWebChromeClient().onPermissionRequest(new PermissionRequest() {
            @Override public Uri getOrigin() { return Uri.parse("https://rooms.example"); }
            @Override public String[] getResources() { return new String[] {RESOURCE_AUDIO_CAPTURE}; }
            @Override public void grant(String[] resources) { answer[0] = resources[0]; }
            @Override public void deny() { answer[0] = "denied"; }
        });
        // No permission was granted beforehand, so the request is parked and the runtime dialog is
        // asked for RECORD_AUDIO.
        assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        // 0 equals PERMISSION_GRANTED, so the parked request must be granted audio capture.
        activity.onRequestPermissionsResult(1, new String[1], new int[] {0});
        assertEquals(PermissionRequest.RESOURCE_AUDIO_CAPTURE, answer[0]);
    }
}
