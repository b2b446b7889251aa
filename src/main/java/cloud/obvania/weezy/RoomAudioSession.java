/*
 * Keeps a background audio service in step with what a voice-room page asks for. The page posts
 * "speak", "listen", "recover" or "off" strings through a web message listener. update records the
 * request and raises the renderer priority. apply starts or switches the service once visibility
 * and microphone permission allow it. clear stops the service and restores the renderer priority
 * saved in the constructor. A counter tags each start so only the newest start's result can change
 * the running state.
 */
package cloud.obvania.weezy;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ResultReceiver;
import android.webkit.WebView;

import androidx.webkit.WebMessageCompat;
import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import java.util.Collections;

final class RoomAudioSession {
 private final MainActivity activity; private final WebView web; private final Handler handler = new Handler(Looper.getMainLooper());
 private final Runnable expire = this::clear; private final int previousPriority; private final boolean previouslyWaived;
 private boolean visible; private boolean recovering; private String requested = "off"; private String running = "off"; private long sequence;

 /**
  * The renderer priority and waived flag are read before any change, so clear can put them back.
  */
 RoomAudioSession(MainActivity activity, WebView web) { this.activity = activity; this.web = web; previousPriority = web.getRendererRequestedPriority(); previouslyWaived = web.getRendererPriorityWaivedWhenNotVisible(); }

 /**
  * On WebViews without message-listener support, nothing is registered and the session stays off.
  * Messages count only from the main frame of the own origin, while the view is on one of the two
  * room pages.
  */
 void install() { if (!WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)) return; WebViewCompat.addWebMessageListener(web, "WeezyRoomAudio", Collections.singleton("https://rooms.example"), (view, message, originUri, mainFrame, reply) -> {
  if (mainFrame && MainActivity.ownOrigin(originUri) && view.getUrl() != null && message.getType() == WebMessageCompat.TYPE_STRING) { Uri url = Uri.parse(view.getUrl()); if (MainActivity.ownOrigin(url) && ("/voice-rooms.html".equals(url.getPath()) || "/voice-room-trial.html".equals(url.getPath()))) update(message.getData()); }
 }); }

 boolean active() { return !"off".equals(requested); }
 /**
  * Becoming visible retries a start that was held back while hidden, unless the session is waiting
  * out a recovery.
  */
 void setVisible(boolean visible) { this.visible = visible; if (visible && !recovering) apply(); }
 // "recover" keeps the session alive for two minutes before it is cleared
 void update(String state) { if ("off".equals(state)) { clear(); return; } if ("recover".equals(state)) { if (active() && !recovering) { recovering = true; handler.postDelayed(expire, 120_000L); } return; } if (!"speak".equals(state) && !"listen".equals(state)) return; handler.removeCallbacks(expire); recovering = false; requested = state; web.setRendererPriorityPolicy(WebView.RENDERER_PRIORITY_IMPORTANT, false); apply(); }

 private void apply() {
  // Without RECORD_AUDIO permission, a "speak" request falls back to listening.
  if (!active()) return; boolean speak = "speak".equals(requested) && activity.checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED;
  // While hidden, the only change allowed is a downgrade. For example, with running "speak" and
  // target "listen" it goes ahead, but starting from "off" or switching into speak waits for
  // setVisible(true).
  String target = speak ? "speak" : "listen"; if (target.equals(running) || (!visible && (speak || "off".equals(running)))) return;
  Intent intent = new Intent(activity, RoomAudioService.class).putExtra("speaker", speak); final long generation = ++sequence;
  // results from superseded starts are ignored
  intent.putExtra("result", new ResultReceiver(handler) { @Override protected void onReceiveResult(int code, Bundle bundle) { if (generation == sequence) running = code == 2 ? "speak" : code == 1 ? "listen" : "off"; } });
  // The service is started in the foreground only from off, and restarted normally when already
  // running. running is set ahead of the result, and a refused start resets it to off.
  try { if ("off".equals(running)) activity.startForegroundService(intent); else activity.startService(intent); running = target; } catch (IllegalStateException | SecurityException error) { running = "off"; }
 }

 /**
  * Raising sequence makes any pending result receiver ignore its answer. Pausing the view is left
  * for when it is hidden.
  */
 void clear() { handler.removeCallbacks(expire); recovering = false; if (!active()) return; sequence++; running = "off"; requested = "off"; activity.stopService(new Intent(activity, RoomAudioService.class)); web.setRendererPriorityPolicy(previousPriority, previouslyWaived); if (!visible) web.onPause(); }
}
