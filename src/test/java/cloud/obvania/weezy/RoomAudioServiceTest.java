/*
 * Starts RoomAudioService under Robolectric with each speaker value and checks both the foreground
 * type it takes and the code it reports through its receiver.
 */
package cloud.obvania.weezy;

import static org.junit.Assert.*;

import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Bundle;
import android.os.ResultReceiver;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;

@RunWith(RobolectricTestRunner.class)
public class RoomAudioServiceTest {
    private int reported = -1;

    private int start(boolean speaker) {
        // With a null Handler, ResultReceiver calls onReceiveResult directly inside send, so
        // reported is already set when startCommand returns.
        Intent intent = new Intent().putExtra("speaker", speaker).putExtra("result", new ResultReceiver(null) {
            @Override protected void onReceiveResult(int code, Bundle bundle) { reported = code; }
        });
        // Each call builds a new service instance, so the second start does not see the first
        // one's foreground state.
        return Robolectric.buildService(RoomAudioService.class, intent).create().startCommand(0, 1).get().getForegroundServiceType();
    }

    @Test
    public void speakingTakesTheMicrophoneAndListeningPlaysMedia() {
        assertEquals(ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE, start(true));
        assertEquals(2, reported);
        assertEquals(ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK, start(false));
        assertEquals(1, reported);
    }
}
