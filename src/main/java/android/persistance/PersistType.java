/*
 * Groups int constants into nested interfaces that act as namespaces, whose fields are implicitly
 * public, static and final. ShmKey and Key name storage keys, and ShmValue and Value name the
 * codes stored under them, so callers pass these ints as keys and compare results against them.
 */
package android.persistance;

public class PersistType {
	/**
	 * Key ids run from 1 to 6 with no gaps.
	 */
	public static interface ShmKey {
		public static final int KEY_RVC_STATUS = 1;
		public static final int KEY_BT_PHONE_STATUS = 2;
		public static final int KEY_POWER_STATUS = 3;
		public static final int KEY_POWER_STATUS_PARAM = 4;
		public static final int KEY_CARPLAY_PHONE_STATUS = 5;
		public static final int KEY_AUDIOSOURCE_LAST_ACTIVE_ID = 6;
	};
	
	
	/**
	 * Codes repeat across groups: 0 is RVC_OUT, PHONE_NONE, POWER_USER_ON_NORMAL,
	 * POWER_USER_OFF_ACC and AUDIOSOURCE_TUNER, so a value only means something together with the
	 * key it was read from.
	 */
	public static interface ShmValue {
		public static final int VALUE_RVC_OUT = 0;
		public static final int VALUE_RVC_IN = 1;
		public static final int VALUE_PHONE_NONE = 0;
		public static final int VALUE_PHONE_DIALING = 1;
		public static final int VALUE_PHONE_CALLING = 2;
		public static final int VALUE_PHONE_INCOMING = 3;
		/**
		 * The ON/OFF codes 3 and 4 are distinct from the 0 to 2 sub-codes below, so both sets can
		 * be told apart only if they are stored under separate keys.
		 */
		public static final int VALUE_POWER_USER_ON = 3;
		public static final int VALUE_POWER_USER_OFF = 4;
		public static final int VALUE_POWER_USER_ON_NORMAL = 0;
		public static final int VALUE_POWER_USER_ON_TEMP = 1;
		public static final int VALUE_POWER_USER_OFF_ACC = 0;
		public static final int VALUE_POWER_USER_OFF_VLOW = 1;
		public static final int VALUE_POWER_USER_OFF_AUDIO = 2;
		
		/**
		 * Audio source ids are contiguous from 0 to 21.
		 */
		public static final int VALUE_AUDIOSOURCE_TUNER =  0;
		public static final int VALUE_AUDIOSOURCE_DISC = 1;
		public static final int VALUE_AUDIOSOURCE_USB = 2;
		public static final int VALUE_AUDIOSOURCE_SD = 3;
		public static final int VALUE_AUDIOSOURCE_IPOD = 4;
		public static final int VALUE_AUDIOSOURCE_AUX = 5;
		public static final int VALUE_AUDIOSOURCE_BTA = 6;
		public static final int VALUE_AUDIOSOURCE_MP5 = 7;
		public static final int VALUE_AUDIOSOURCE_MUTE = 8;
		public static final int VALUE_AUDIOSOURCE_CP_PHONE = 9;
		public static final int VALUE_AUDIOSOURCE_TEL = 10;
		public static final int VALUE_AUDIOSOURCE_TA = 11;
		public static final int VALUE_AUDIOSOURCE_NAV = 12;
		public static final int VALUE_AUDIOSOURCE_BEEP = 13;
		public static final int VALUE_AUDIOSOURCE_APS = 14;
		public static final int VALUE_AUDIOSOURCE_RING = 15;
		public static final int VALUE_AUDIOSOURCE_PRIVACY = 16;
		public static final int VALUE_AUDIOSOURCE_SR = 17;
		public static final int VALUE_AUDIOSOURCE_TBOX_PHONE = 18;
		public static final int VALUE_AUDIOSOURCE_CP_MEDIA = 19;
		public static final int VALUE_AUDIOSOURCE_CL_MEDIA = 20;
		public static final int VALUE_AUDIOSOURCE_CP_RING = 21;
		
		/**
		 * Lies outside every range above and fits in an unsigned byte; read back as a signed Java
		 * byte it shows up as -1.
		 */
		public static final int VALUE_ERROR = 255;
	};

		/**
		 * Phone preference codes 5 and 6 come after the phone status codes 0 to 3 in ShmValue, so
		 * they do not overlap with them.
		 */
		public static interface Value
	{
		int VALUE_PHONE_PREFERRED_CARPLAY = 5;
		int VALUE_PHONE_PREFERRED_CARLIFE = 6;
	};

	public static interface Key
	{
		// PhoneLink module flag
		int KEY_PHONELINK_ENABLE_FLAG = 46;
	};
	
	
	
	
}
