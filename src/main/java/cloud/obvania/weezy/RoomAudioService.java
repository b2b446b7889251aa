/*
 * Started with a speaker flag and a ResultReceiver, it posts an ongoing notification and makes
 * itself a foreground service. From Q on, the foreground type is microphone when speaking and
 * media playback when listening. The outcome always goes back through the receiver: 2, 1, or 0
 * when the system refuses foreground status, in which case the service also stops itself.
 */
package cloud.obvania.weezy;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;
import android.os.ResultReceiver;

/** Keeps a voice room's audio alive; reports 2 (speaking), 1 (listening) or 0 (refused). */
public final class RoomAudioService extends Service {
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A missing extra counts as listening.
        boolean speaker = intent.getBooleanExtra("speaker", false);
        // Creating a channel whose id already exists does no harm, so every start does it.
        getSystemService(NotificationManager.class).createNotificationChannel(
                new NotificationChannel("room", "Voice room", NotificationManager.IMPORTANCE_LOW));
        Notification notification = new Notification.Builder(this, "room").setOngoing(true)
                .setSmallIcon(android.R.drawable.ic_btn_speak_now).setContentTitle(speaker ? "Speaking" : "Listening").build();
        int code = speaker ? 2 : 1;
        // Each start goes foreground again, so moving between speaking and listening changes the type.
        try {
            // Before Q, startForeground takes no type.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) startForeground(1, notification);
            else startForeground(1, notification, speaker
                    ? ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE : ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
        } catch (IllegalStateException | SecurityException refused) {
            code = 0;
            stopSelf();
        }
        ((ResultReceiver) intent.getParcelableExtra("result")).send(code, null);
        // The service is not recreated after being killed, because a restart would have no intent
        // and no receiver to report to.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) { return null; }
}
