/*
 * Stand-in for the platform's native audio-source middleware (libaudiosourcemanager_jni): a Robolectric
 * shadow of AudioSourceManager's natives. It arbitrates the sources it is asked for, keeps their device
 * states and the last sources, and calls back onSourceChange, onDeviceChange and onLastSourceRestore as
 * the native library does.
 */
package headunit.stubs;

import static android.media.AudioSourceManager.*;

import android.media.AudioSourceManager;
import android.media.AudioSourceManager.AudioSource;
import android.media.AudioSourceManager.LastSource;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeSet;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@SuppressWarnings("unchecked")
@Implements(value = AudioSourceManager.class, isInAndroidSdk = false)
public class ShadowAudioSourceManager {
    private static final class Holder {
        final int id;
        final String pkg;
        final int flag;

        Holder(int id, String pkg, int flag) {
            this.id = id;
            this.pkg = pkg;
            this.flag = flag;
        }

        boolean is(int id, String pkg) {
            return this.id == id && Objects.equals(this.pkg, pkg);
        }
    }

    /** Oldest first: the last one is in the foreground. */
    private static final List<Holder> holders = new ArrayList<>();
    private static final Map<Integer, Integer> statuses = new HashMap<>();
    private static final Map<Integer, Integer> deviceStates = new HashMap<>();
    private static final Map<String, Integer> sourceByPkg = new HashMap<>();
    /** Newest first. */
    private static final LinkedList<LastSource> lastSources = new LinkedList<>();

    public static void reset() {
        holders.clear();
        statuses.clear();
        deviceStates.clear();
        sourceByPkg.clear();
        lastSources.clear();
    }

    @Implementation
    protected static int initAudioSourceJni(int flag) {
        return AUDIO_SOURCE_SUCCESS;
    }

    @Implementation
    protected static int requestAudioSourceJni(int audioSourceId, String pkgName, int flag) {
        sourceByPkg.put(pkgName, audioSourceId);
        Integer device = deviceStates.get(audioSourceId);
        if (device != null && device == AUDIO_SOURCE_STATUS_DETACHED) {
            return AUDIO_SOURCE_FOCUS_FAILED;
        }
        Holder previous = foreground();
        if (previous != null && previous.is(audioSourceId, pkgName)) {
            return AUDIO_SOURCE_SAME_SOURCE_ID | AUDIO_SOURCE_REQUEST_GRANTED;
        }
        holders.removeIf(h -> h.is(audioSourceId, pkgName));
        holders.add(new Holder(audioSourceId, pkgName, flag));
        statuses.put(audioSourceId, AUDIO_SOURCE_STATUS_ATTACHED);
        if (previous != null) {
            statuses.put(previous.id, AUDIO_SOURCE_STATUS_DEACTIVED);
            AudioSourceManager.onSourceChange(previous.id, previous.pkg, previous.flag == AUDIO_SOURCE_FLAG_JAVA
                    ? AUDIO_SOURCE_RESULT_CONFIG_ACTION_PAUSE : AUDIO_SOURCE_FOCUS_LOSS);
        }
        return AUDIO_SOURCE_REQUEST_GRANTED;
    }

    @Implementation
    protected static int abandonAudioSourceJni(int audioSourceId, String pkgName, int flag, int restore) {
        Holder held = find(audioSourceId, pkgName);
        if (held == null) {
            return AUDIO_SOURCE_INVALID_OPERATION;
        }
        boolean wasForeground = held == foreground();
        holders.remove(held);
        statuses.put(audioSourceId, AUDIO_SOURCE_STATUS_DETACHED);
        Holder next = foreground();
        if (wasForeground && restore == AUDIO_SOURCE_RESTORE_FLAG && next != null) {
            statuses.put(next.id, AUDIO_SOURCE_STATUS_ATTACHED);
            AudioSourceManager.onSourceChange(next.id, next.pkg, next.flag == AUDIO_SOURCE_FLAG_JAVA
                    ? AUDIO_SOURCE_RESULT_APP_FOREGROUND : AUDIO_SOURCE_FOCUS_FOREGROUND);
        }
        return AUDIO_SOURCE_SUCCESS;
    }

    @Implementation
    protected static int getAudioSourceByPkg(String pkgName) {
        return sourceByPkg.getOrDefault(pkgName, AUDIO_SOURCE_UNKNOWN);
    }

    @Implementation
    protected static int checkAudioSourceStateJni(int audioSourceId, String pkgName) {
        int owner = find(audioSourceId, pkgName) != null ? 1 << 4 : 0;
        return statuses.getOrDefault(audioSourceId, AUDIO_SOURCE_STATUS_NULL) | owner;
    }

    @Implementation
    protected static int updateAudioSourceStateJni(int audioSourceId, String pkgName, int state, int flag) {
        if (find(audioSourceId, pkgName) == null) {
            return AUDIO_SOURCE_INVALID_OPERATION;
        }
        statuses.put(audioSourceId, state);
        return AUDIO_SOURCE_SUCCESS;
    }

    @Implementation
    protected static int checkAudioSourceDeviceStateJni(int audioSourceId) {
        return deviceStates.getOrDefault(audioSourceId, AUDIO_SOURCE_STATUS_NULL);
    }

    @Implementation
    protected static int updateAudioSourceDeviceStateJni(int audioSourceId, int state) {
        deviceStates.put(audioSourceId, state);
        AudioSourceManager.onDeviceChange(audioSourceId, state);
        return AUDIO_SOURCE_SUCCESS;
    }

    @Implementation
    protected static int getCurSourceInfo(ArrayList curSources) {
        Holder top = foreground();
        for (Holder h : holders) {
            AudioSource source = new AudioSource();
            source.sourceId = h.id;
            source.pkgName = h.pkg;
            source.foreground = h == top ? AUDIO_SOURCE_FOREGROUND : AUDIO_SOURCE_BACKGROUND;
            curSources.add(source);
        }
        return AUDIO_SOURCE_SUCCESS;
    }

    @Implementation
    protected static int getCurBGSourceJni() {
        return holders.size() < 2 ? AUDIO_SOURCE_NONE : holders.get(holders.size() - 2).id;
    }

    @Implementation
    protected static int getNextHardKeySourceJni() {
        TreeSet<Integer> attached = new TreeSet<>();
        deviceStates.forEach((id, state) -> {
            if (state == AUDIO_SOURCE_STATUS_ATTACHED) {
                attached.add(id);
            }
        });
        Holder top = foreground();
        if (top != null) {
            attached.remove(top.id);
        }
        if (attached.isEmpty()) {
            return AUDIO_SOURCE_NONE;
        }
        Integer next = top == null ? null : attached.higher(top.id);
        return next != null ? next : attached.first();
    }

    @Implementation
    protected static int updateLastSourceInfo(LastSource lastSource) {
        if (lastSource == null) {
            return AUDIO_SOURCE_BAD_VALUE;
        }
        lastSources.removeIf(ls -> ls.sourceId == lastSource.sourceId);
        lastSources.addFirst(copy(lastSource));
        return AUDIO_SOURCE_SUCCESS;
    }

    @Implementation
    protected static int getLastSourceInfo(ArrayList lastSourceList) {
        for (LastSource ls : lastSources) {
            lastSourceList.add(copy(ls));
        }
        return AUDIO_SOURCE_SUCCESS;
    }

    @Implementation
    protected static int checkLastSourceIdJni() {
        return lastSources.isEmpty() ? AUDIO_SOURCE_NONE : lastSources.getFirst().sourceId;
    }

    @Implementation
    protected static int resetLastSourceJni() {
        lastSources.clear();
        return AUDIO_SOURCE_SUCCESS;
    }

    @Implementation
    protected static int confirmLastSourcesJni(int type) {
        switch (type) {
            case AUDIO_SOURCE_CFM_LASTSOURCE_START:
                if (lastSources.isEmpty()) {
                    return AUDIO_SOURCE_INVALID_OPERATION;
                }
                AudioSourceManager.onLastSourceRestore();
                return AUDIO_SOURCE_SUCCESS;
            case AUDIO_SOURCE_CFM_START_APP:
            case AUDIO_SOURCE_CFM_PLAY_SOURCE:
                return AUDIO_SOURCE_SUCCESS;
            default:
                return AUDIO_SOURCE_BAD_VALUE;
        }
    }

    private static Holder foreground() {
        return holders.isEmpty() ? null : holders.get(holders.size() - 1);
    }

    private static Holder find(int audioSourceId, String pkgName) {
        for (Holder h : holders) {
            if (h.is(audioSourceId, pkgName)) {
                return h;
            }
        }
        return null;
    }

    private static LastSource copy(LastSource from) {
        LastSource to = new LastSource();
        to.sourceId = from.sourceId;
        to.sourceName = from.sourceName;
        to.pkgName = from.pkgName;
        to.param1 = from.param1;
        to.param2 = from.param2;
        to.param3 = from.param3;
        to.param4 = from.param4;
        to.param5 = from.param5;
        to.state = from.state;
        to.flag = from.flag;
        return to;
    }
}
