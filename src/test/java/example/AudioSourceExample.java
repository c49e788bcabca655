/*
 * Runs the audio-source, track, multi-window and persistence APIs in one pass, printing each
 * result in hex or decimal to compare with the constants. Source and track events are posted, so
 * each step that triggers one idles the main looper before the next step. Device and restore
 * broadcasts are read back as the last intent the shadow application recorded.
 */
package example;

import static android.media.AudioSourceManager.*;

import android.app.Application;
import android.content.Intent;
import android.media.AudioService;
import android.media.AudioSourceManager;
import android.media.HostlessTrack;
import android.media.MediaRecorder;
import android.os.MwiConfig;
import android.persistance.PersistService;
import android.persistance.PersistType;

import headunit.stubs.ShadowHostlessTrack;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;

/**
 * One walk through the library under Robolectric, with the stand-ins of stubs/. It asserts nothing and
 * prints what each step gives back. Run it with the command in README.md.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioSourceExample {
    @Test
    public void run() {
        Application app = RuntimeEnvironment.getApplication();
        new AudioService(app); // the platform's part: its audio service builds the broadcast-host manager

        AudioSourceManager manager = new AudioSourceManager(app);
        System.out.println("request tuner -> 0x" + Integer.toHexString(manager.requestAudioSource(
                (id, action) -> System.out.println("  tuner's listener: source " + id + ", action 0x"
                        + Integer.toHexString(action)), AUDIO_SOURCE_TUNNER)));
        System.out.println("request USB -> 0x" + Integer.toHexString(manager.requestAudioSource(
                (id, action) -> System.out.println("  USB's listener: action 0x" + Integer.toHexString(action)),
                AUDIO_SOURCE_USB_0)));
        // Delivers the tuner's pause caused by the USB request.
        ShadowLooper.idleMainLooper();
        // The one-argument abandon restores, so the next idle brings the tuner back through its
        // listener with a foreground action.
        System.out.println("abandon USB -> " + manager.abandonAudioSource(AUDIO_SOURCE_USB_0));
        ShadowLooper.idleMainLooper();

        System.out.println("USB device detached -> " + manager.updateAudioSourceDeviceState(AUDIO_SOURCE_USB_0,
                AUDIO_SOURCE_STATUS_DETACHED));
        List<Intent> sent = Shadows.shadowOf(app).getBroadcastIntents();
        Intent device = sent.get(sent.size() - 1);
        System.out.println("  broadcast " + device.getAction() + ": id " + device.getIntExtra(AUDIO_SOURCE_DEVICE_CHANGED_ID, 0)
                + ", state " + device.getIntExtra(AUDIO_SOURCE_DEVICE_CHANGED_STATE, 0));
        // The USB device was just marked detached, so this request is expected to be refused with
        // FOCUS_FAILED, which the line prints beside it.
        System.out.println("request USB again -> 0x" + Integer.toHexString(manager.requestAudioSource(null, AUDIO_SOURCE_USB_0))
                + " (AUDIO_SOURCE_FOCUS_FAILED is 0x" + Integer.toHexString(AUDIO_SOURCE_FOCUS_FAILED) + ")");

        LastSource last = new LastSource();
        last.sourceId = AUDIO_SOURCE_TUNNER;
        last.param1 = "FM 98.1";
        System.out.println("save last source -> " + manager.updateLastSource(last));
        // A START confirm with a saved record triggers the restore broadcast read next.
        System.out.println("confirm its restore -> " + manager.confirmLastSources(AUDIO_SOURCE_CFM_LASTSOURCE_START));
        Intent restore = sent.get(sent.size() - 1);
        System.out.println("  broadcast " + restore.getAction() + ": id " + restore.getIntExtra(AUDIO_SOURCE_LAST_SORUCE_ID, 0)
                + ", param1 " + restore.getStringExtra(AUDIO_SOURCE_LAST_SORUCE_PARAM1));

        HostlessTrack track = new HostlessTrack(MediaRecorder.AudioSource.MIC, 12);
        // As in the tests, channel configuration 12 opens two channels, and the first track opened
        // gets session 1.
        System.out.println("stereo track: state " + track.getState() + ", session " + track.getAudioSessionId()
                + ", channels " + track.getChannelCount());
        track.setErrorListener(new HostlessTrack.OnErrorListener() {
            public void onError(HostlessTrack t) {
                System.out.println("  track listener: error");
            }

            public void onUnderrun(HostlessTrack t) {
                System.out.println("  track listener: underrun");
            }

            public void onOverrun(HostlessTrack t) {
                System.out.println("  track listener: overrun");
            }
        });
        track.start();
        System.out.println("started: " + track.isStarted() + "; setVolume(0.8) -> " + track.setVolume(0.8f));
        ((ShadowHostlessTrack) Shadow.extract(track)).raise(1); // the driver reports an underrun
        // Runs the posted underrun so the listener prints it.
        ShadowLooper.idleMainLooper();
        track.stop();
        System.out.println("stopped: started " + track.isStarted());
        track.release();
        System.out.println("released: state " + track.getState());

        MwiConfig.setMwiModeDock();
        // Only the mode was set, so the window count and scale print their defaults, 2 and 0.6.
        System.out.println("dock mode: " + MwiConfig.isMwiModeDock() + ", windows " + MwiConfig.getMwiDockWinCount()
                + ", main scale " + MwiConfig.getMwiDockMainScale());

        PersistService persist = PersistService.getInstance();
        persist.setShmByte(PersistType.ShmKey.KEY_RVC_STATUS, (byte) PersistType.ShmValue.VALUE_RVC_IN);
        System.out.println("shared-memory RVC status: " + persist.getShmByte(PersistType.ShmKey.KEY_RVC_STATUS));
    }
}
