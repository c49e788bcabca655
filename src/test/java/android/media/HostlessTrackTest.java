/*
 * Checks HostlessTrack through the ShadowHostlessTrack driver, which lets a test read the volume
 * the driver last received and raise device events by number. Listener callbacks are recorded with
 * the name of the thread that ran them, so tests can tell which looper delivered them. Events are
 * posted, not run during raise. The tests cover opening (state, session id, channel count),
 * argument checks, the start, volume, stop and release cycle, one open track per source, and event
 * delivery.
 */
package android.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.HandlerThread;

import headunit.stubs.ShadowHostlessTrack;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@RunWith(RobolectricTestRunner.class)
public class HostlessTrackTest {
    private static final int MIC = MediaRecorder.AudioSource.MIC;

    private final List<String> heard = new ArrayList<>();

    private static ShadowHostlessTrack driver(HostlessTrack track) {
        return Shadow.extract(track);
    }

    private HostlessTrack.OnErrorListener listener() {
        return new HostlessTrack.OnErrorListener() {
            public void onError(HostlessTrack track) {
                heard.add("error on " + Thread.currentThread().getName());
            }

            public void onUnderrun(HostlessTrack track) {
                heard.add("underrun on " + Thread.currentThread().getName());
            }

            public void onOverrun(HostlessTrack track) {
                heard.add("overrun on " + Thread.currentThread().getName());
            }
        };
    }

    // Job 8
    @Test
    public void openingATrackGivesItASessionAndItsChannels() {
        HostlessTrack stereo = new HostlessTrack(MIC, 12);
        assertEquals(HostlessTrack.STATE_INITIALIZED, stereo.getState());
        // Session ids count up per opened track: this first one gets 1 and the mono track below
        // gets 2.
        assertEquals(1, stereo.getAudioSessionId());
        // Channel configuration 12 opens two channels, while 2 below opens one.
        assertEquals(2, stereo.getChannelCount());

        HostlessTrack mono = new HostlessTrack(1997, 2);
        assertEquals(2, mono.getAudioSessionId());
        assertEquals(1, mono.getChannelCount());
    }

    @Test
    public void badSourcesAndChannelConfigurationsAreRejected() {
        // A source below DEFAULT, one above the maximum, and 1999 are all refused, whereas 1997 is
        // accepted above.
        for (int source : new int[] {MediaRecorder.AudioSource.DEFAULT - 1, MediaRecorder.getAudioSourceMax() + 1, 1999}) {
            assertThrows(IllegalArgumentException.class, () -> new HostlessTrack(source, 4));
        }
        assertThrows(IllegalArgumentException.class, () -> new HostlessTrack(MIC, 5));

        HostlessTrack track = new HostlessTrack(MediaRecorder.AudioSource.DEFAULT, 3);
        // audioParamCheck is private, so it is called by reflection. Config 7 makes it throw, but
        // the source it was given stays stored while channel count and configuration read 0.
        assertThrows(IllegalArgumentException.class, () -> ReflectionHelpers.callInstanceMethod(track, "audioParamCheck",
                ClassParameter.from(int.class, MIC), ClassParameter.from(int.class, 7)));
        assertEquals(MIC, track.getAudioSource());
        assertEquals(0, track.getChannelCount());
        assertEquals(0, track.getChannelConfiguration());
    }

    // Job 9
    @Test
    public void aTrackStartsSetsItsVolumeStopsAndIsReleased() {
        HostlessTrack track = new HostlessTrack(MIC, 4);
        track.start();
        assertTrue(track.isStarted());
        assertEquals(HostlessTrack.SUCCESS, track.setVolume(0.5f));
        // This reads the value that reached the driver, compared exactly with delta 0.
        assertEquals(0.5f, driver(track).volume(), 0f);
        track.stop();
        assertFalse(track.isStarted());
        track.release();
        assertEquals(HostlessTrack.STATE_UNINITIALIZED, track.getState());
        // A released track is uninitialized, so start throws instead of reopening it.
        assertThrows(IllegalStateException.class, track::start);
    }

    @Test
    public void setVolumeClampsWhatTheDriverReceives() {
        HostlessTrack track = new HostlessTrack(MIC, 4);
        // The track clamps before the driver sees the value: 1.5 becomes 1 and -0.2 becomes 0.
        track.setVolume(1.5f);
        assertEquals(1f, driver(track).volume(), 0f);
        track.setVolume(-0.2f);
        assertEquals(0f, driver(track).volume(), 0f);
    }

    @Test
    public void aSecondTrackOnABusySourceStaysUninitializedUntilTheFirstIsReleased() {
        HostlessTrack first = new HostlessTrack(MIC, 4);
        HostlessTrack second = new HostlessTrack(MIC, 4);
        // MIC is already open in first, so second fails to open: it stays uninitialized with
        // session 0.
        assertEquals(HostlessTrack.STATE_UNINITIALIZED, second.getState());
        assertEquals(0, second.getAudioSessionId());
        assertThrows(IllegalStateException.class, second::start);
        assertThrows(IllegalStateException.class, second::stop);
        // setVolume reports the same condition by return value, whereas start and stop throw.
        assertEquals(HostlessTrack.ERROR_INVALID_OPERATION, second.setVolume(0.5f));

        first.release();
        // Releasing first frees MIC for a new track.
        assertEquals(HostlessTrack.STATE_INITIALIZED, new HostlessTrack(MIC, 4).getState());
    }

    // Job 10
    @Test
    public void deviceEventsReachTheListenerOnTheTracksLooper() {
        HostlessTrack track = new HostlessTrack(MIC, 3);
        track.setErrorListener(listener());
        // 0, 1 and 2 raise error, underrun and overrun, and they are heard in that order.
        driver(track).raise(0);
        driver(track).raise(1);
        driver(track).raise(2);
        assertTrue(heard.isEmpty());

        ShadowLooper.idleMainLooper();
        String main = Thread.currentThread().getName();
        // With no Handler given, the callbacks run on the main looper, which is the test's own
        // thread.
        assertEquals(List.of("error on " + main, "underrun on " + main, "overrun on " + main), heard);
    }

    @Test
    public void eventsGoToTheGivenHandlersLooperAndNoneAfterTheListenerIsRemoved() {
        HandlerThread thread = new HandlerThread("events");
        thread.start();
        HostlessTrack track = new HostlessTrack(MIC, 3);
        // With a Handler, the callbacks go to its looper, here the thread named events.
        track.setErrorListener(listener(), new Handler(thread.getLooper()));
        driver(track).raise(1);
        shadowOf(thread.getLooper()).idle();
        assertEquals(List.of("underrun on events"), heard);

        track.setErrorListener(null);
        driver(track).raise(2);
        shadowOf(thread.getLooper()).idle();
        ShadowLooper.idleMainLooper();
        // After the listener is removed neither looper delivers anything, so only the earlier
        // underrun is left.
        assertEquals(1, heard.size());
        thread.quit();
    }
}
