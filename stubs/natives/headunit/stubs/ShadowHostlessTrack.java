/*
 * Stand-in for HostlessTrack's audio-path driver (a device): a Robolectric shadow of HostlessTrack's
 * natives. The path of a source serves one track at a time; raise() sends a device event back through
 * postEventFromNative as the driver does.
 */
package headunit.stubs;

import android.media.HostlessTrack;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@Implements(value = HostlessTrack.class, isInAndroidSdk = false)
public class ShadowHostlessTrack {
    private static final int ERROR_NATIVESETUP_NATIVEINITFAILED = -20;

    private static final Map<Integer, ShadowHostlessTrack> busySources = new ConcurrentHashMap<>();
    private static int nextSessionId = 1;

    private Object cookie;
    private int source;
    private float volume;

    public static void reset() {
        busySources.clear();
        nextSessionId = 1;
    }

    @Implementation
    protected int native_setup(Object hostlesstrack_this, int recordSource, int channelMask, int[] sessionId) {
        if (busySources.putIfAbsent(recordSource, this) != null) {
            return ERROR_NATIVESETUP_NATIVEINITFAILED;
        }
        cookie = hostlesstrack_this;
        source = recordSource;
        sessionId[0] = nextSessionId++;
        return HostlessTrack.SUCCESS;
    }

    @Implementation
    protected int native_start() {
        return HostlessTrack.SUCCESS;
    }

    @Implementation
    protected void native_stop() {
    }

    @Implementation
    protected void native_setVolume(float volume) {
        this.volume = volume;
    }

    @Implementation
    protected void native_release() {
        busySources.remove(source, this);
    }

    @Implementation
    protected void native_finalize() {
        busySources.remove(source, this);
    }

    /** The volume the driver was last given. */
    public float volume() {
        return volume;
    }

    /** Raises a device event: 0 error, 1 underrun, 2 overrun. */
    public void raise(int what) {
        ReflectionHelpers.callStaticMethod(HostlessTrack.class, "postEventFromNative",
                ClassParameter.from(Object.class, cookie), ClassParameter.from(int.class, what),
                ClassParameter.from(int.class, 0), ClassParameter.from(int.class, 0),
                ClassParameter.from(Object.class, null));
    }
}
