/*
 * Hosts the rooms site in a full-screen WebView, installs the room-audio session and the Google
 * login bridge on it, and answers the page's microphone requests. A page request for audio capture
 * from the site's own origin is granted at once if the app already holds RECORD_AUDIO; otherwise
 * it is parked in waiting until onRequestPermissionsResult answers it. The lifecycle callbacks
 * pass visibility to the audio session and pause the renderer only while no room is active.
 */
package cloud.obvania.weezy;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.Arrays;

/** The start: the rooms site with both page bridges, and the microphone when the person allows it. */
public class MainActivity extends Activity {
    private static final String[] AUDIO = {PermissionRequest.RESOURCE_AUDIO_CAPTURE};
    private WebView web;
    private RoomAudioSession audio;
    private PermissionRequest waiting;

    /** Keeps every other site off both bridges. */
    static boolean ownOrigin(Uri uri) {
        // Only https with exactly this host and the default port passes, and the port may be
        // absent (-1) or written as 443; for example, port 8443, plain http or a longer host all
        // fail.
        return "https".equals(uri.getScheme()) && "rooms.example".equals(uri.getHost())
                && (uri.getPort() == -1 || uri.getPort() == 443);
    }

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        web = new WebView(this);
        web.getSettings().setJavaScriptEnabled(true);
        web.setWebViewClient(new WebViewClient());
        web.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onPermissionRequest(PermissionRequest request) {
                // Anything from another origin, or anything without audio capture, is denied
                // outright; a request that asks for audio plus other resources is granted only
                // audio, never the rest.
                if (!ownOrigin(request.getOrigin()) || !Arrays.asList(request.getResources()).contains(AUDIO[0])) request.deny();
                else if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) request.grant(AUDIO);
                else {
                    // The page's request waits for the person's answer.
                    if (waiting != null) waiting.deny();
                    // An earlier request that is still unanswered is denied before this one
                    // replaces it, so at most one page request waits at a time.
                    waiting = request;
                    // The request code 1 is never checked when the answer arrives.
                    requestPermissions(new String[] {Manifest.permission.RECORD_AUDIO}, 1);
                }
            }
        });
        setContentView(web);
        // Both bridges are installed before loadUrl, so they are in place for the first page.
        audio = new RoomAudioSession(this, web);
        audio.install();
        RoomGoogleLogin.install(this, web);
        web.loadUrl("https://rooms.example/");
    }

    @Override
    public void onRequestPermissionsResult(int code, String[] permissions, int[] results) {
        // A result that arrives with no parked request does nothing, whatever its code.
        if (waiting == null) return;
        // An empty results array, as from a dismissed dialog, counts as a denial.
        if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) waiting.grant(AUDIO); else waiting.deny();
        waiting = null;
    }

    /**
     * Resuming the renderer on every start undoes any pause that onStop made.
     */
    @Override
    protected void onStart() { super.onStart(); web.onResume(); audio.setVisible(true); }

    // An active room keeps the renderer; clear() pauses it when the room ends.
    @Override
    protected void onStop() { audio.setVisible(false); if (!audio.active()) web.onPause(); super.onStop(); }

    /**
     * clear() runs before destroy, so the session ends while the WebView it was given still
     * exists.
     */
    @Override
    protected void onDestroy() { audio.clear(); web.destroy(); super.onDestroy(); }
}
