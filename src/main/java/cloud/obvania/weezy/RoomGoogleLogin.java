/*
 * Bridges a sign-in request from the account or watch-activation pages to Credential Manager's
 * Sign in with Google. It posts back either {"credential": token} or {"error": code}. install
 * makes one instance per WebView, whose pending field holds the cancellation signal of the single
 * request in flight. A new message cancels the earlier request, and detaching the view cancels it
 * too. Callbacks check pending against their own signal, so answers from replaced or cancelled
 * requests are dropped. Callbacks run through runOnUiThread, so pending is read and written on the
 * UI thread.
 */
package cloud.obvania.weezy;

import android.app.Activity;
import android.net.Uri;
import android.os.CancellationSignal;
import android.view.View;
import android.webkit.WebView;

import androidx.credentials.CredentialManager;
import androidx.credentials.CredentialManagerCallback;
import androidx.credentials.GetCredentialRequest;
import androidx.credentials.GetCredentialResponse;
import androidx.credentials.exceptions.GetCredentialCancellationException;
import androidx.credentials.exceptions.GetCredentialException;
import androidx.credentials.exceptions.NoCredentialException;
import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption;
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential;

import java.util.Collections;

import org.json.JSONObject;

final class RoomGoogleLogin {
    private CancellationSignal pending;

    /**
     * The check reads the view's current URL, so calling it again at result time finds pages the
     * user has navigated away from.
     */
    private static boolean loginPage(WebView view) {
        if (view.getUrl() == null) return false;
        Uri url = Uri.parse(view.getUrl());
        return MainActivity.ownOrigin(url) && (
                "/room-account.html".equals(url.getPath()) ||
                "/watch-activation.html".equals(url.getPath()));
    }

    static void install(Activity activity, WebView web) {
        if (!WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)) return;
        final RoomGoogleLogin self = new RoomGoogleLogin();
        web.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            public void onViewAttachedToWindow(View view) {}
            public void onViewDetachedFromWindow(View view) {
                // Clearing pending also makes any late callback fail its identity check and
                // return.
                if (self.pending != null) { self.pending.cancel(); self.pending = null; }
            }
        });
        WebViewCompat.addWebMessageListener(web, "WeezyGoogleLogin",
                Collections.singleton("https://rooms.example"),
                (view, message, origin, isMainFrame, reply) -> {
                    // Messages from subframes, other origins or other pages get no reply at all.
                    if (!isMainFrame || !MainActivity.ownOrigin(origin) || !loginPage(view)) return;
                    // The replaced request's callback will find pending changed and stay silent.
                    if (self.pending != null) self.pending.cancel();
                    final CancellationSignal signal = new CancellationSignal();
                    self.pending = signal;
                    try {
                        // The message must be a JSON object with string fields clientId and nonce.
                        // Bad or missing data throws, and the catch below replies "unavailable".
                        JSONObject request = new JSONObject(message.getData());
                        GetSignInWithGoogleOption option = new GetSignInWithGoogleOption.Builder(
                                request.getString("clientId")).setNonce(request.getString("nonce")).build();
                        GetCredentialRequest credentialRequest = new GetCredentialRequest.Builder()
                                .addCredentialOption(option).build();
                        CredentialManager manager = CredentialManager.create(activity);
                        manager.getCredentialAsync(activity, credentialRequest, signal,
                                activity::runOnUiThread,
                                new CredentialManagerCallback<GetCredentialResponse, GetCredentialException>() {
                                    public void onResult(GetCredentialResponse result) {
                                        // a newer request has replaced this one
                                        if (self.pending != signal) return; self.pending = null;
                                        // If the page has changed or the activity is closing,
                                        // nothing is posted, even on success.
                                        if (!loginPage(view) || activity.isDestroyed() || activity.isFinishing()) return;
                                        try {
                                            // If the credential cannot be read as a Google ID
                                            // token, the reply is "unavailable" rather than an
                                            // empty credential.
                                            String credential = GoogleIdTokenCredential.createFrom(
                                                    result.getCredential().getData()).getIdToken();
                                            reply.postMessage(new JSONObject()
                                                    .put("credential", credential).toString());
                                        } catch (Exception error) {
                                            reply.postMessage("{\"error\":\"unavailable\"}");
                                        }
                                    }
                                    public void onError(GetCredentialException error) {
                                        if (self.pending != signal) return; self.pending = null;
                                        if (!loginPage(view) || activity.isDestroyed() || activity.isFinishing()) return;
                                        // Only cancellation and having no account get their own
                                        // codes; every other failure is reported as "unavailable".
                                        String code = error instanceof GetCredentialCancellationException
                                                ? "cancelled"
                                                : error instanceof NoCredentialException ? "no_account"
                                                : "unavailable";
                                        reply.postMessage("{\"error\":\"" + code + "\"}");
                                    }
                                });
                    } catch (Exception error) {
                        // No request was started, so pending is cleared and the page hears back
                        // right away.
                        self.pending = null;
                        reply.postMessage("{\"error\":\"unavailable\"}");
                    }
                });
    }
}
