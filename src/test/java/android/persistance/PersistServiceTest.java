/*
 * Checks that the PersistService singleton reads back bytes written to its shared-memory and
 * persistent stores. It also covers a shared-memory key outside 1 to 6 and a stored byte above
 * 127.
 */
package android.persistance;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PersistServiceTest {
    private final PersistService service = PersistService.getInstance();

    // Job 12
    @Test
    public void sharedMemoryAndPersistentBytesReadBackWhatWasSet() {
        assertEquals(0, service.getShmByte(PersistType.ShmKey.KEY_BT_PHONE_STATUS));
        service.setShmByte(PersistType.ShmKey.KEY_BT_PHONE_STATUS, (byte) PersistType.ShmValue.VALUE_PHONE_CALLING);
        assertEquals(PersistType.ShmValue.VALUE_PHONE_CALLING, service.getShmByte(PersistType.ShmKey.KEY_BT_PHONE_STATUS));

        service.setByte(PersistType.Key.KEY_PHONELINK_ENABLE_FLAG, (byte) PersistType.Value.VALUE_PHONE_PREFERRED_CARPLAY);
        assertEquals(PersistType.Value.VALUE_PHONE_PREFERRED_CARPLAY, service.getByte(PersistType.Key.KEY_PHONELINK_ENABLE_FLAG));
    }

    @Test
    public void aSharedMemoryKeyOutsideOneToSixReadsErrorAndAByteAbove127ReadsNegative() {
        service.setShmByte(7, (byte) 1);
        // Key 7 is out of range, so the 1 written is not read back; VALUE_ERROR, as a byte, comes
        // instead.
        assertEquals((byte) PersistType.ShmValue.VALUE_ERROR, service.getShmByte(7));

        service.setByte(PersistType.Key.KEY_PHONELINK_ENABLE_FLAG, (byte) 200);
        // (byte) 200 is 200 - 256 = -56, and getByte returns it signed.
        assertEquals(-56, service.getByte(PersistType.Key.KEY_PHONELINK_ENABLE_FLAG));
    }
}
