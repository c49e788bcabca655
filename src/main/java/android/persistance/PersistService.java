/*
 * Gives byte-sized access to native storage through a single lazily created instance, and its
 * static initializer loads the persistance_vehicle_jni library before any method can run. The
 * instance getters and setters pass an int key straight to one of two native store pairs.
 */
package android.persistance;

public class PersistService {
    private static PersistService _persistService = null;
    static {
        System.loadLibrary("persistance_vehicle_jni");
    }

    private PersistService() {

    }

    /**
     * Builds the instance on the first call and hands the same object back on every later call.
     */
    public static PersistService getInstance() {
        if (null == _persistService) {
            _persistService = new PersistService();
        }

        return _persistService;
    }

    /**
     * Reads through the shared-RAM native pair, a different store from the one getByte and setByte
     * use.
     */
    public byte getShmByte(int key) {
        return getRamShareByte(key);
    }

    public void setShmByte(int key, byte value) {
        setRamShareByte(key, value);
    }

    public static String getShmStr64(int key) {
        return "";
    }

    public static void setShmStr64(int key, String value) {
    }

    public static String getShmStr512(int key) {
        return "";
    }

    public static void setShmStr512(int key, String value) {

    }

    /**
     * Goes through the getUInt8/setUInt8 native pair; the Java byte is signed, so a stored 200
     * comes back as -56.
     */
    public byte getByte(int key) {
        return getUInt8(key);
    }

    public void setByte(int key, byte value) {
        setUInt8(key, value);
    }

    public static byte getInt8(int key) {
        return 0;
    }

    public static void setInt8(int key, byte value) {
    }

    public static int getInt32(int key) {
        return 0;
    }

    public static void setInt32(int key, int value) {
    }

    public static long getInt64(int key) {
        return 0;
    }

    public static void setInt64(int key, long value) {
    }

    public static String getStr64(int key) {
        return "";
    }

    public static void setStr64(int key, String value) {
    }

    public static String getStr512(int key) {
        return "";
    }

    public static void setStr512(int key, String value) {
    }

    private native byte getRamShareByte(int key);

    private native void setRamShareByte(int key, byte value);

    private native byte getUInt8(int key);

    private native void setUInt8(int key, byte value);
}
