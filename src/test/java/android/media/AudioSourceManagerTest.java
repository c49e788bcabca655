/*
 * Drives AudioSourceManager against ShadowAudioSourceManager and records every listener callback
 * in heard as a "name id action" string, so one List.equals checks a whole sequence in order.
 * Granting is synchronous, but callbacks are expected only once the main looper is idled, so each
 * test makes its calls, idles, then compares. Broadcasts and log lines are read back through
 * Robolectric's shadow application and ShadowLog. Tests that build an AudioService expect focus
 * actions to be logged by it, and device and last-source changes to be broadcast.
 */
package android.media;

import static android.media.AudioSourceManager.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.SystemProperties;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.internal.bytecode.RobolectricInternals;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class AudioSourceManagerTest {
    /**
     * The stub's checkAudioSourceStateJni ORs in this same 1 << 4 bit when the package holds the
     * source, so a held, attached source reads 0x10 | ATTACHED.
     */
    private static final int OWNED = 1 << 4;
    private static final String PLAYER = "com.example.player";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * JUnit makes a new test instance per method, so manager and heard start fresh each time. The
     * native-side state lives in the shadow's static collections instead.
     */
    private final AudioSourceManager manager = new AudioSourceManager(app);
    private final List<String> heard = new ArrayList<>();

    private OnAudioSourceChangeListener listener(String name) {
        // Tags each callback with the name of the listener that got it, so a test can tell which
        // of several listeners for one id was called.
        return (id, action) -> heard.add(event(name, id, action));
    }

    private static String event(String name, int id, int action) {
        return name + " " + id + " " + action;
    }

    /**
     * Every broadcast the app has sent so far, in send order, keeping only those with the given
     * action.
     */
    private List<Intent> broadcasts(String action) {
        return shadowOf(app).getBroadcastIntents().stream()
                .filter(i -> action.equals(i.getAction())).collect(Collectors.toList());
    }

    /**
     * Messages logged under the tag at exactly the given priority, in log order.
     */
    private static List<String> logs(String tag, int type) {
        return ShadowLog.getLogsForTag(tag).stream()
                .filter(l -> l.type == type).map(l -> l.msg).collect(Collectors.toList());
    }

    // Job 1
    @Test
    public void requestedSourceHearsThePauseWhenAnotherTakesOver() {
        assertEquals(AUDIO_SOURCE_REQUEST_GRANTED, manager.requestAudioSource(listener("tuner"), AUDIO_SOURCE_TUNNER));
        assertEquals(AUDIO_SOURCE_REQUEST_GRANTED, manager.requestAudioSource(listener("usb"), AUDIO_SOURCE_USB_0));
        // Both grants return at once, but the tuner's pause is only posted, so nothing has been
        // heard before the looper runs.
        assertTrue(heard.isEmpty());

        ShadowLooper.idleMainLooper();
        // Only the previous foreground holder is told. The action is CONFIG_ACTION_PAUSE because
        // the stub picks it for holders registered with AUDIO_SOURCE_FLAG_JAVA, and FOCUS_LOSS for
        // all others.
        assertEquals(List.of(event("tuner", AUDIO_SOURCE_TUNNER, AUDIO_SOURCE_RESULT_CONFIG_ACTION_PAUSE)), heard);
    }

    // Job 2
    @Test
    public void abandoningVoiceRestoresThePreviousSourceAndBroadcastsVrStatus() {
        manager.requestAudioSource(listener("tuner"), AUDIO_SOURCE_TUNNER);
        manager.requestAudioSource(listener("vr"), AUDIO_SOURCE_VR);
        // The one-argument abandon restores. The stub sends APP_FOREGROUND to the next holder only
        // when restore is AUDIO_SOURCE_RESTORE_FLAG and the abandoned holder was on top, which
        // yields the second event below.
        assertEquals(AUDIO_SOURCE_SUCCESS, manager.abandonAudioSource(AUDIO_SOURCE_VR));

        ShadowLooper.idleMainLooper();
        assertEquals(List.of(event("tuner", AUDIO_SOURCE_TUNNER, AUDIO_SOURCE_RESULT_CONFIG_ACTION_PAUSE),
                event("tuner", AUDIO_SOURCE_TUNNER, AUDIO_SOURCE_RESULT_APP_FOREGROUND)), heard);
        Intent vr = broadcasts("com.svauto.voice_server.vr_status").get(0);
        assertEquals(1, vr.getIntExtra("vr_status", 0));
        assertEquals(1, vr.getIntExtra("change_source", 0));
    }

    @Test
    public void changeSourceFollowsRestoreAndASourceNotHeldCannotBeAbandoned() {
        manager.requestAudioSource(listener("tuner"), AUDIO_SOURCE_TUNNER);
        manager.requestAudioSource(listener("vr"), AUDIO_SOURCE_VR);
        // Only this first abandon finds VR held. It removes it without restoring, so the tuner
        // gets no foreground event.
        assertEquals(AUDIO_SOURCE_SUCCESS, manager.abandonAudioSource(AUDIO_SOURCE_VR, AUDIO_SOURCE_NO_RESTORE_FLAG));
        // VR is gone, so the stub's lookup fails and INVALID_OPERATION comes back. The call below
        // with flag 7 likewise finds nothing to remove.
        assertEquals(AUDIO_SOURCE_INVALID_OPERATION, manager.abandonAudioSource(AUDIO_SOURCE_VR, AUDIO_SOURCE_RESTORE_FLAG));
        manager.abandonAudioSource(AUDIO_SOURCE_VR, 7);

        ShadowLooper.idleMainLooper();
        assertEquals(List.of(event("tuner", AUDIO_SOURCE_TUNNER, AUDIO_SOURCE_RESULT_CONFIG_ACTION_PAUSE)), heard);
        // One vr_status broadcast is expected per abandon, even a failed one. change_source is 0
        // for NO_RESTORE, 1 for RESTORE and -1 for any other flag such as 7. The default 9 would
        // show the extra was missing.
        assertEquals(List.of(0, 1, -1), broadcasts("com.svauto.voice_server.vr_status").stream()
                .map(i -> i.getIntExtra("change_source", 9)).collect(Collectors.toList()));
    }

    @Test
    public void onlyTheFirstListenerOfAnIdIsKeptUntilItIsAbandoned() {
        manager.requestAudioSource(listener("first"), AUDIO_SOURCE_TUNNER);
        // The stub answers SAME_SOURCE_ID | GRANTED when the same id and package are already on
        // top, and changes nothing. The manager keeps the first listener, so "second" never hears
        // anything.
        assertEquals(AUDIO_SOURCE_SAME_SOURCE_ID | AUDIO_SOURCE_REQUEST_GRANTED,
                manager.requestAudioSource(listener("second"), AUDIO_SOURCE_TUNNER));
        manager.requestAudioSource(listener("usb"), AUDIO_SOURCE_USB_0);
        ShadowLooper.idleMainLooper();
        // The tuner is already in the background here, so abandoning it sends nothing. It frees
        // the id for the listener given next.
        manager.abandonAudioSource(AUDIO_SOURCE_TUNNER, AUDIO_SOURCE_NO_RESTORE_FLAG);
        manager.requestAudioSource(listener("third"), AUDIO_SOURCE_TUNNER);
        // USB moves back on top, so the tuner pauses. The pause reaches "third", showing the
        // tuner's listener was replaced after the abandon. "usb" got its own pause from the
        // request just before.
        manager.requestAudioSource(listener("usb again"), AUDIO_SOURCE_USB_0);

        ShadowLooper.idleMainLooper();
        assertEquals(List.of(event("first", AUDIO_SOURCE_TUNNER, AUDIO_SOURCE_RESULT_CONFIG_ACTION_PAUSE),
                event("usb", AUDIO_SOURCE_USB_0, AUDIO_SOURCE_RESULT_CONFIG_ACTION_PAUSE),
                event("third", AUDIO_SOURCE_TUNNER, AUDIO_SOURCE_RESULT_CONFIG_ACTION_PAUSE)), heard);
    }

    // Job 3
    @Test
    public void sourceAndDeviceStatesFollowTheirUpdates() {
        String pkg = app.getPackageName();
        // With no status stored and no holder, the stub returns plain STATUS_NULL with no owner
        // bit.
        assertEquals(AUDIO_SOURCE_STATUS_NULL, manager.checkAudioSourceState(AUDIO_SOURCE_TUNNER, pkg));
        manager.requestAudioSource(listener("tuner"), AUDIO_SOURCE_TUNNER);
        assertEquals(OWNED | AUDIO_SOURCE_STATUS_ATTACHED, manager.checkAudioSourceState(AUDIO_SOURCE_TUNNER, pkg));
        // Accepted only because this package holds the tuner. The stub refuses updates from
        // non-holders with INVALID_OPERATION.
        assertEquals(AUDIO_SOURCE_SUCCESS, manager.updateAudioSourceState(AUDIO_SOURCE_TUNNER, pkg, AUDIO_SOURCE_STATUS_PLAY, 0));
        assertEquals(OWNED | AUDIO_SOURCE_STATUS_PLAY, manager.checkAudioSourceState(AUDIO_SOURCE_TUNNER, pkg));

        assertEquals(AUDIO_SOURCE_SUCCESS, manager.updateAudioSourceDeviceState(AUDIO_SOURCE_USB_0, AUDIO_SOURCE_STATUS_DETACHED));
        // Device states are kept apart from source states and carry no owner bit.
        assertEquals(AUDIO_SOURCE_STATUS_DETACHED, manager.checkAudioSourceDeviceState(AUDIO_SOURCE_USB_0));
    }

    @Test
    public void aDetachedDeviceRefusesItsSourceAndLeavesTheCurrentOne() {
        manager.requestAudioSource(listener("tuner"), AUDIO_SOURCE_TUNNER);
        manager.updateAudioSourceDeviceState(AUDIO_SOURCE_USB_0, AUDIO_SOURCE_STATUS_DETACHED);
        // The stub refuses a detached device before touching its holder list. The tuner stays
        // alone in the foreground and is not notified, and with one holder there is no background
        // source.
        assertEquals(AUDIO_SOURCE_FOCUS_FAILED, manager.requestAudioSource(listener("usb"), AUDIO_SOURCE_USB_0));

        ShadowLooper.idleMainLooper();
        assertTrue(heard.isEmpty());
        assertEquals(AUDIO_SOURCE_NONE, AudioSourceManager.getCurBGSource());
    }

    // Job 4
    @Test
    public void lastAndCurrentSourcesAreKeptAndListed() {
        LastSource saved = new LastSource();
        saved.sourceId = AUDIO_SOURCE_USB_0;
        saved.pkgName = "someone.else";
        saved.param1 = "track 3";
        assertEquals(AUDIO_SOURCE_SUCCESS, manager.updateLastSource(saved));
        ArrayList<LastSource> last = new ArrayList<>();
        assertEquals(AUDIO_SOURCE_SUCCESS, manager.getLastSource(last));
        // The record was saved with pkgName someone.else, yet it is expected back with this app's
        // package name. The stub itself only copies fields.
        assertEquals(app.getPackageName(), last.get(0).pkgName);
        assertEquals("track 3", last.get(0).param1);
        // Last sources are kept newest first, and the first one's id is reported.
        assertEquals(AUDIO_SOURCE_USB_0, AudioSourceManager.checkLastSourceId());
        // The stub acknowledges START_APP without any restore callback.
        assertEquals(AUDIO_SOURCE_SUCCESS, manager.confirmLastSources(AUDIO_SOURCE_CFM_START_APP));

        manager.requestAudioSource(listener("tuner"), AUDIO_SOURCE_TUNNER);
        manager.requestAudioSource(listener("usb"), AUDIO_SOURCE_USB_0);
        ArrayList<AudioSource> current = new ArrayList<>();
        assertEquals(AUDIO_SOURCE_SUCCESS, manager.getCurSource(current));
        // Holders are listed oldest first, and only the last one is marked foreground.
        assertEquals(List.of(AUDIO_SOURCE_TUNNER + "/" + AUDIO_SOURCE_BACKGROUND, AUDIO_SOURCE_USB_0 + "/" + AUDIO_SOURCE_FOREGROUND),
                current.stream().map(s -> s.sourceId + "/" + s.foreground).collect(Collectors.toList()));
        // The background source is the holder just below the top: with [tuner, usb] that is the
        // tuner.
        assertEquals(AUDIO_SOURCE_TUNNER, AudioSourceManager.getCurBGSource());
        manager.updateAudioSourceDeviceState(AUDIO_SOURCE_TUNNER, AUDIO_SOURCE_STATUS_ATTACHED);
        // The tuner is the only attached device, and it is not the foreground source. It is
        // therefore the only id the stub can pick, whatever order the ids sort in.
        assertEquals(AUDIO_SOURCE_TUNNER, AudioSourceManager.getNextHardKeySource());

        assertEquals(AUDIO_SOURCE_SUCCESS, manager.resetLastSource());
        assertEquals(AUDIO_SOURCE_NONE, AudioSourceManager.checkLastSourceId());
    }

    @Test
    public void updateMapsNativeFailureToErrorWhileConfirmReturnsItUnmapped() {
        // The stub gives BAD_VALUE for a null record, but updateLastSource is expected to report
        // AUDIO_SOURCE_ERROR.
        assertEquals(AUDIO_SOURCE_ERROR, manager.updateLastSource(null));
        // 0x7f matches no confirm type, so the stub's BAD_VALUE comes back unchanged.
        assertEquals(AUDIO_SOURCE_BAD_VALUE, manager.confirmLastSources(0x7f));
        // With a service present a restore would be broadcast. The empty list then shows that
        // confirming START with no saved record gives INVALID_OPERATION and no broadcast.
        new AudioService(app);
        assertEquals(AUDIO_SOURCE_INVALID_OPERATION, manager.confirmLastSources(AUDIO_SOURCE_CFM_LASTSOURCE_START));
        assertTrue(broadcasts(AUDIO_SOURCE_LAST_SORUCE_ACTION).isEmpty());
    }

    // Job 5
    @Test
    public void focusIsGrantedToTheOwnerOfItsSourceOrByAFreshRequest() {
        String pkg = app.getPackageName();
        manager.requestAudioSource(listener("tuner"), AUDIO_SOURCE_TUNNER);
        // Detaching the device leaves the existing holder in place, so ownership alone still
        // grants focus. It also makes any new tuner request fail.
        manager.updateAudioSourceDeviceState(AUDIO_SOURCE_TUNNER, AUDIO_SOURCE_STATUS_DETACHED);
        assertTrue(manager.isFocusGranted(pkg));
        manager.abandonAudioSource(AUDIO_SOURCE_TUNNER, AUDIO_SOURCE_NO_RESTORE_FLAG);
        // After the abandon the package holds nothing, and its tuner device is detached, so focus
        // is expected to be refused.
        assertFalse(manager.isFocusGranted(pkg));

        assertTrue(manager.isFocusGranted(PLAYER));
        // PLAYER never requested anything, yet it now holds AUDIO_SOURCE_UNKNOWN, so
        // isFocusGranted made the request in its name.
        assertEquals(OWNED | AUDIO_SOURCE_STATUS_ATTACHED, manager.checkAudioSourceState(AUDIO_SOURCE_UNKNOWN, PLAYER));
        manager.abandonAudioFocus(PLAYER);
        // The holder is given up, so the stub marks the id DETACHED and the owner bit disappears.
        assertEquals(AUDIO_SOURCE_STATUS_DETACHED, manager.checkAudioSourceState(AUDIO_SOURCE_UNKNOWN, PLAYER));
    }

    @Test
    public void thePrivilegedPackageIsAlwaysGrantedAndAnEmptyNameIsIgnored() throws Exception {
        SystemProperties.set("ro.tsmedia.packagename", "com.example.media");
        // as in a process started with that property set
        RobolectricInternals.performStaticInitialization(AudioSourceManager.class);
        // With the UNKNOWN device detached, requests for UNKNOWN fail. Only the package named by
        // the property is still granted, and PLAYER is refused.
        manager.updateAudioSourceDeviceState(AUDIO_SOURCE_UNKNOWN, AUDIO_SOURCE_STATUS_DETACHED);
        assertTrue(manager.isFocusGranted("com.example.media"));
        assertTrue(manager.interceptAudioFocus("com.example.media"));
        assertFalse(manager.isFocusGranted(PLAYER));

        manager.updateAudioSourceDeviceState(AUDIO_SOURCE_UNKNOWN, AUDIO_SOURCE_STATUS_ATTACHED);
        // An empty name is still passed on when intercepting. The check below shows "" holding
        // UNKNOWN.
        assertTrue(manager.interceptAudioFocus(""));
        // abandonAudioFocus skips an empty name with one warning. That is why the holder survives
        // and exactly one WARN line is logged.
        manager.abandonAudioFocus("");
        assertEquals(OWNED | AUDIO_SOURCE_STATUS_ATTACHED, manager.checkAudioSourceState(AUDIO_SOURCE_UNKNOWN, ""));
        assertEquals(List.of("empty package name is not update, just return."), logs("AudioSourceManager", Log.WARN));
    }

    // Job 7
    @Test
    public void theServiceGetsFocusChangesDeviceChangesAndTheLastSourceToRestore() {
        new AudioService(app);
        manager.requestAudioSource(listener("tuner"), AUDIO_SOURCE_TUNNER);
        // This request for UNKNOWN under PLAYER is what pauses the tuner. The USB request below
        // then takes over from PLAYER, not from the tuner.
        assertTrue(manager.isFocusGranted(PLAYER));
        manager.requestAudioSource(listener("usb"), AUDIO_SOURCE_USB_0);
        ShadowLooper.idleMainLooper();
        assertEquals(List.of(event("tuner", AUDIO_SOURCE_TUNNER, AUDIO_SOURCE_RESULT_CONFIG_ACTION_PAUSE)), heard);
        // PLAYER's holder was not registered with FLAG_JAVA, so the stub sends it FOCUS_LOSS. That
        // action goes to AudioService, which logs it, and no listener hears it.
        assertEquals(List.of("processSourceChange pkg:" + PLAYER + ", action:" + AUDIO_SOURCE_FOCUS_LOSS),
                logs("AudioService", Log.DEBUG));

        manager.updateAudioSourceDeviceState(AUDIO_SOURCE_USB_0, AUDIO_SOURCE_STATUS_ATTACHED);
        // The stub calls onDeviceChange on every device update. With the service present, that
        // becomes a broadcast carrying the id and state.
        Intent device = broadcasts(AUDIO_SOURCE_DEVICE_CHANGED_ACTION).get(0);
        assertEquals(AUDIO_SOURCE_USB_0, device.getIntExtra(AUDIO_SOURCE_DEVICE_CHANGED_ID, 0));
        assertEquals(AUDIO_SOURCE_STATUS_ATTACHED, device.getIntExtra(AUDIO_SOURCE_DEVICE_CHANGED_STATE, 0));

        LastSource saved = new LastSource();
        saved.sourceId = AUDIO_SOURCE_USB_0;
        saved.param1 = "folder";
        saved.param5 = "42";
        manager.updateLastSource(saved);
        // With a saved record, a START confirm makes the stub call onLastSourceRestore. The
        // broadcast carries the newest record's id and params.
        assertEquals(AUDIO_SOURCE_SUCCESS, manager.confirmLastSources(AUDIO_SOURCE_CFM_LASTSOURCE_START));
        Intent last = broadcasts(AUDIO_SOURCE_LAST_SORUCE_ACTION).get(0);
        assertEquals(AUDIO_SOURCE_USB_0, last.getIntExtra(AUDIO_SOURCE_LAST_SORUCE_ID, 0));
        assertEquals("folder", last.getStringExtra(AUDIO_SOURCE_LAST_SORUCE_PARAM1));
        assertEquals("42", last.getStringExtra(AUDIO_SOURCE_LAST_SORUCE_PARAM5));
    }

    @Test
    public void aFocusBitWinsOverAConfigBitAndAnActionWithNeitherGoesNowhere() {
        new AudioService(app);
        manager.requestAudioSource(listener("tuner"), AUDIO_SOURCE_TUNNER);
        // Both a focus bit and a config bit are set. The focus bit decides, so this goes to the
        // service's log and not to the tuner's listener.
        AudioSourceManager.onSourceChange(AUDIO_SOURCE_TUNNER, "p", AUDIO_SOURCE_FOCUS_LOSS | AUDIO_SOURCE_RESULT_CONFIG_ACTION_PAUSE);
        // REQUEST_GRANTED has neither kind of bit and reaches nobody. heard stays empty and the
        // log holds only the line from the call above.
        AudioSourceManager.onSourceChange(AUDIO_SOURCE_TUNNER, "p", AUDIO_SOURCE_REQUEST_GRANTED);

        ShadowLooper.idleMainLooper();
        assertTrue(heard.isEmpty());
        assertEquals(List.of("processSourceChange pkg:p, action:"
                + (AUDIO_SOURCE_FOCUS_LOSS | AUDIO_SOURCE_RESULT_CONFIG_ACTION_PAUSE)), logs("AudioService", Log.DEBUG));
    }
}
