/*
 * Stand-in for PersistService's vehicle library (persistance_vehicle_jni): a Robolectric shadow of its
 * natives. Shared memory holds one byte for each of ShmKey's keys 1 to 6; persistent bytes are kept by key.
 */
package headunit.stubs;

import android.persistance.PersistService;
import android.persistance.PersistType;

import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = PersistService.class, isInAndroidSdk = false)
public class ShadowPersistService {
    private static final int SHM_KEY_FIRST = PersistType.ShmKey.KEY_RVC_STATUS;
    private static final int SHM_KEY_LAST = PersistType.ShmKey.KEY_AUDIOSOURCE_LAST_ACTIVE_ID;

    private static final byte[] sharedMemory = new byte[SHM_KEY_LAST + 1];
    private static final Map<Integer, Byte> persistent = new ConcurrentHashMap<>();

    public static void reset() {
        Arrays.fill(sharedMemory, (byte) 0);
        persistent.clear();
    }

    private static boolean isShmKey(int key) {
        return key >= SHM_KEY_FIRST && key <= SHM_KEY_LAST;
    }

    @Implementation
    protected byte getRamShareByte(int key) {
        return isShmKey(key) ? sharedMemory[key] : (byte) PersistType.ShmValue.VALUE_ERROR;
    }

    @Implementation
    protected void setRamShareByte(int key, byte value) {
        if (isShmKey(key)) {
            sharedMemory[key] = value;
        }
    }

    @Implementation
    protected byte getUInt8(int key) {
        return persistent.getOrDefault(key, (byte) 0);
    }

    @Implementation
    protected void setUInt8(int key, byte value) {
        persistent.put(key, value);
    }
}
