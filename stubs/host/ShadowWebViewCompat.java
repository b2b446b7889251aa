package host;

import android.net.Uri;
import android.webkit.WebView;

import androidx.webkit.JavaScriptReplyProxy;
import androidx.webkit.WebMessageCompat;
import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import java.util.*;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Stand-in for the Android System WebView's message channel, which is not here. */
@Implements(value = WebViewCompat.class, isInAndroidSdk = false)
public class ShadowWebViewCompat {
    private static final Map<WebView, Map<String, Object[]>> listeners = new WeakHashMap<>();

    @Implementation
    protected static void addWebMessageListener(WebView web, String name, Set<String> origins, WebViewCompat.WebMessageListener listener) {
        listeners.computeIfAbsent(web, view -> new HashMap<>()).put(name, new Object[] {origins, listener});
    }

    /** Posts data from web's page (main frame) to object name: null if its origin may not, else the replies. */
    public static List<String> post(WebView web, String name, String data) {
        Uri url = Uri.parse(web.getUrl());
        String origin = url.getScheme() + "://" + url.getAuthority();
        Object[] entry = listeners.getOrDefault(web, Map.of()).get(name);
        // Allowed origins are matched exactly here, while the library also accepts wildcard rules
        // such as subdomain patterns.
        if (entry == null || !((Set<?>) entry[0]).contains(origin)) return null;
        List<String> replies = new ArrayList<>();
        ((WebViewCompat.WebMessageListener) entry[1]).onPostMessage(web, new WebMessageCompat(data), Uri.parse(origin), true, new JavaScriptReplyProxy() {
            @Override public void postMessage(String message) { replies.add(message); }
            @Override public void postMessage(byte[] message) { replies.add(new String(message)); }
        });
        return replies;
    }

    @Implements(value = WebViewFeature.class, isInAndroidSdk = false)
    public static class Feature {
        @Implementation
        protected static boolean isFeatureSupported(String feature) { return WebViewFeature.WEB_MESSAGE_LISTENER.equals(feature); }
    }
}
