/*
 * Exercises the Google login bridge against the credential shadow. A request with a clientId and a
 * nonce should come back as one reply holding an ID token whose claims echo both values, and each
 * failure maps to a fixed error reply. Replies come only on the account page, even though other
 * pages of the same origin reach the bridge.
 */
package cloud.obvania.weezy;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.credentials.CredentialManager;
import android.os.Looper;
import android.util.Base64;
import android.webkit.WebView;

import host.ShadowCredentialManager;
import host.ShadowWebViewCompat;

import java.util.List;

import org.json.JSONObject;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadow.api.Shadow;

@RunWith(RobolectricTestRunner.class)
public class RoomGoogleLoginTest {
    /**
     * The shadow copies clientId and nonce into the token's aud and nonce claims, which the first
     * test reads back.
     */
    private static final String REQUEST = "{\"clientId\":\"client-7\",\"nonce\":\"n-42\"}";
    private final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    private final WebView web = (WebView) shadowOf(activity).getContentView();
    private final ShadowCredentialManager device = Shadow.extract(activity.getSystemService(CredentialManager.class));
    { web.loadUrl("https://rooms.example/room-account.html"); }

    private List<String> post(String data) {
        List<String> replies = ShadowWebViewCompat.post(web, "WeezyGoogleLogin", data);
        shadowOf(Looper.getMainLooper()).idle();
        return replies;
    }

    @Test
    public void repliesWithTheAccountsToken() throws Exception {
        // The shadow signs in as this account.
        device.account = "ada@example.com";
        List<String> replies = post(REQUEST);
        assertEquals(1, replies.size());
        String token = new JSONObject(replies.get(0)).getString("credential");
        // The token has the form header.payload.signature, and the middle part is
        // base64url-encoded JSON of the claims.
        JSONObject claims = new JSONObject(new String(Base64.decode(token.split("\\.")[1], Base64.URL_SAFE)));
        assertEquals("client-7 n-42", claims.get("aud") + " " + claims.get("nonce"));
    }

    @Test
    public void repliesWithErrorsAndOnlyOnLoginPages() {
        // With no account set, the shadow reports no credential; once dismissed is set, it wins
        // and the reply is cancelled.
        assertEquals(List.of("{\"error\":\"no_account\"}"), post(REQUEST));
        device.dismissed = true;
        assertEquals(List.of("{\"error\":\"cancelled\"}"), post(REQUEST));
        // A request that lacks a nonce gets unavailable rather than a token.
        assertEquals(List.of("{\"error\":\"unavailable\"}"), post("{\"clientId\":\"client-7\"}"));
        web.loadUrl("https://rooms.example/voice-rooms.html");
        // On another page of the same origin the bridge is still reachable, so the result is an
        // empty list, not null, but no reply is sent.
        assertEquals(List.of(), post(REQUEST));
    }
}
