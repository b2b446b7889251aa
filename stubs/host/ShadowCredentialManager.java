package host;

import android.content.Context;
import android.credentials.*;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.Looper;
import android.os.OutcomeReceiver;
import android.util.Base64;

import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption;
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential;

import java.util.Map;
import java.util.concurrent.Executor;

import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the device's credential service with Google sign-in, which is not here: answers
 * later, as a chooser does, with an unsigned ID token for the account signed in (none at first).
 */
@Implements(value = CredentialManager.class, minSdk = 34)
public class ShadowCredentialManager {
    public String account;
    public boolean dismissed;

    @Implementation
    protected void getCredential(Context context, GetCredentialRequest request, CancellationSignal signal,
            Executor executor, OutcomeReceiver<GetCredentialResponse, GetCredentialException> receiver) {
        // The CancellationSignal is ignored here, unlike the real CredentialManager, which lets a
        // caller cancel a pending request.
        new Handler(Looper.getMainLooper()).post(() -> executor.execute(() -> {
            if (dismissed) receiver.onError(new GetCredentialException(GetCredentialException.TYPE_USER_CANCELED));
            else if (account == null) receiver.onError(new GetCredentialException(GetCredentialException.TYPE_NO_CREDENTIAL));
            else {
                GetSignInWithGoogleOption option = GetSignInWithGoogleOption.createFrom(request.getCredentialOptions().get(0).getCredentialRetrievalData());
                String claims = new JSONObject(Map.of("aud", option.getServerClientId(), "nonce", option.getNonce(), "email", account)).toString();
                // The token is unsigned, with alg none, whereas real Google ID tokens are signed.
                String token = part("{\"alg\":\"none\"}") + "." + part(claims) + ".";
                receiver.onResult(new GetCredentialResponse(new Credential(GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL,
                        new GoogleIdTokenCredential.Builder().setId(account).setIdToken(token).build().getData())));
            }
        }));
    }

    private static String part(String json) {
        return Base64.encodeToString(json.getBytes(), Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
    }
}
