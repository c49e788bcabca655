/*
 * Bridges Java callers to a native audio-source arbitration library, which is loaded once per
 * process and set up by each constructor with a flag telling it whether this instance is the
 * broadcast host (the AudioService-side instance) or an ordinary client. Client calls such as
 * requestAudioSource and abandonAudioSource pass the caller's package name and an origin flag into
 * JNI, while a static listener map keyed by source id records who is notified. Native code calls
 * back into the static onSourceChange, onDeviceChange and onLastSourceRestore methods. These
 * forward focus-related events to the stored AudioService and post source-state events to a
 * Handler that looks up the listener by id. Result codes are mostly single bits, so one native
 * return can carry several outcomes at once.
 */
package android.media;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;
import android.os.ServiceManager;
import android.os.SystemProperties;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;

public class AudioSourceManager {
    /**
     * Predefined source ids are consecutive integers from 0x01 to 0x22; the same ints serve as
     * keys in the listener map and travel unchanged as Message.arg1 in onSourceChange.
     */
    public static final int AUDIO_SOURCE_TUNNER = 0x01;
    public static final int AUDIO_SOURCE_DISC = 0x02;
    public static final int AUDIO_SOURCE_AUX_0 = 0x03;
    public static final int AUDIO_SOURCE_AUX_1 = 0x04;
    public static final int AUDIO_SOURCE_VR = 0x05;
    public static final int AUDIO_SOURCE_RVC = 0x06;
    public static final int AUDIO_SOURCE_TEL = 0x07;
    public static final int AUDIO_SOURCE_TERM = 0x08;
    public static final int AUDIO_SOURCE_BTA = 0x09;
    public static final int AUDIO_SOURCE_IPOD_0 = 0x0A;
    public static final int AUDIO_SOURCE_IPOD_1 = 0x0B;
    public static final int AUDIO_SOURCE_ALARM = 0x0C;
    public static final int AUDIO_SOURCE_PROMPT = 0x0D;
    public static final int AUDIO_SOURCE_SD_0 = 0x0E;
    public static final int AUDIO_SOURCE_SD_1 = 0x0F;
    public static final int AUDIO_SOURCE_USB_0 = 0x10;
    public static final int AUDIO_SOURCE_USB_1 = 0x11;
    public static final int AUDIO_SOURCE_SMS = 0x12;
    public static final int AUDIO_SOURCE_TXT = 0x13;
    public static final int AUDIO_SOURCE_NAVI = 0x14;
    public static final int AUDIO_SOURCE_RING = 0x15;
    public static final int AUDIO_SOURCE_STREAM = 0x16;
    public static final int AUDIO_SOURCE_TEL_P = 0x17;
    public static final int AUDIO_SOURCE_QQMUSIC = 0x18;
    public static final int AUDIO_SOURCE_CP_MEDIA = 0x19;
    public static final int AUDIO_SOURCE_CP_SIRI = 0x1A;
    public static final int AUDIO_SOURCE_CP_NAVI = 0x1B;
    public static final int AUDIO_SOURCE_CP_PHONE = 0x1C;
    public static final int AUDIO_SOURCE_CP_RING = 0x1D;
    public static final int AUDIO_SOURCE_CARLIFE_MEDIA = 0x1E;
    public static final int AUDIO_SOURCE_CARLIFE_NAVI = 0x1F;
    public static final int AUDIO_SOURCE_CARLIFE_PROMPT = 0x20;
    public static final int AUDIO_SOURCE_CARLIFE_ASR = 0x21;
    public static final int AUDIO_SOURCE_BOX_PHONE = 0x22;
    /**
     * Shares the value 0x22 with AUDIO_SOURCE_BOX_PHONE, the highest predefined id.
     */
    public static final int AUDIO_SOURCE_RPEDIFED_MAX = 0x22;

    /*user defined source*/
    public static final int AUDIO_SOURCE_POWER = 0x200;//request power control, just like pwer on/off.
    public static final int AUDIO_SOURCE_NONE = -1;
    /**
     * interceptAudioFocus and abandonAudioFocus compare the native package lookup against this
     * value to choose between the registered-app and unregistered-app request flags.
     */
    public static final int AUDIO_SOURCE_UNKNOWN = 0x400; //unknow or invalid source.

    public static final int AUDIO_SOURCE_FOREGROUND = 0x01;
    public static final int AUDIO_SOURCE_BACKGROUND = 0x00;

    public static final int AUDIO_SOURCE_CONFIG_ACTION_PAUSE = -1;
    public static final int AUDIO_SOURCE_CONFIG_ACTION_STOP = -2;
    public final static int AUDIO_SOURCE_STATE_CONFILICT = 0x01;
    public final static int AUDIO_SOURCE_STATE_COEXIST = 0x00;
    public final static int AUDIO_SOURCE_STATE_INVALID = 0x7F;
    /**
     * Priorities span 0 to 5, and the MAX name sits on the numerically smallest value, 0.
     */
    public final static int AUDIO_SOURCE_PRIORITY_MAX = 0x00;
    public final static int AUDIO_SOURCE_PRIORITY_MIN = 0x05;

    /**
     * Device types
     */
    public final static int DEVICE_USB = 0x01;
    public final static int DEVICE_BLUETOOTH = 0x02;


    // this enum is just defined for updateLastSource API

    /**
     * NONE, REQUEST, UPDATE, DEPRIVED, AVAILABLE, UNAVAILABLE, ABANDON, RESTORE
     */
    public static final int LAST_SOURCE_STATE_NONE = -1;
    public static final int LAST_SOURCE_STATE_REQUEST = 1;
    public static final int LAST_SOURCE_STATE_UPDATE = 2;
    public static final int LAST_SOURCE_STATE_DEPRIVED = 3;
    public static final int LAST_SOURCE_STATE_AVAILABLE = 4;
    public static final int LAST_SOURCE_STATE_UNAVAILABLE = 5;
    public static final int LAST_SOURCE_STATE_ABANDON = 6;
    public static final int LAST_SOURCE_STATE_RESTORE = 7;

    /**
     * audio source status: NUll, ATTACHED, ACTIVED, DEACTIVED, DETACHED, RESTORED
     */
    public static final int AUDIO_SOURCE_STATUS_NULL = 0;
    public static final int AUDIO_SOURCE_STATUS_ATTACHED = 1;
    public static final int AUDIO_SOURCE_STATUS_VALID = 2;
    public static final int AUDIO_SOURCE_STATUS_INVALID = 3;
    public static final int AUDIO_SOURCE_STATUS_ACTIVED = 4;
    public static final int AUDIO_SOURCE_STATUS_DEACTIVED = 5;
    public static final int AUDIO_SOURCE_STATUS_DETACHED = 6;
    public static final int AUDIO_SOURCE_STATUS_RESTORED = 7;
    public static final int AUDIO_SOURCE_STATUS_PLAY = 8;

    //error processes
    public static final int AUDIO_SOURCE_SUCCESS = 0; // the sucessful status calling the interface.
    /**
     * Apart from SUCCESS (0), every code here is a distinct power of two, so a native return can
     * combine several and callers test each with a mask, e.g. (ret & AUDIO_SOURCE_REQUEST_GRANTED)
     * in interceptAudioFocus.
     */
    public static final int AUDIO_SOURCE_ERROR = 2;
    public static final int AUDIO_SOURCE_BAD_VALUE = 4;
    public static final int AUDIO_SOURCE_INVALID_OPERATION = 8;
    public static final int AUDIO_SOURCE_FOCUS_LOSS_KILL = 0x10;
    public static final int AUDIO_SOURCE_NO_INIT = 0x20;
    public static final int AUDIO_SOURCE_DEAD_OBJECT = 0x40;
    public static final int AUDIO_SOURCE_SAME_SOURCE_ID = 0x80;
    public static final int AUDIO_SOURCE_FOCUS_FAILED = 0x100;
    public static final int AUDIO_SOURCE_LOW_PRORITY_DENY = 0x200;
    public static final int AUDIO_SOURCE_FOCUS_LOSS = 0x400; // the focus loss noted message.
    public static final int AUDIO_SOURCE_REQUEST_GRANTED = 0x800;
    public static final int AUDIO_SOURCE_RESULT_CONFIG_ACTION_PAUSE = 0x1000;

    public static final int AUDIO_SOURCE_RESULT_CONFIG_ACTION_STOP = 0x2000;
    public static final int AUDIO_SOURCE_RESULT_CONFIG_ACTION_NONE = 0x4000;
    public static final int AUDIO_SOURCE_RESULT_APP_BACKGROUND = 0x8000;
    public static final int AUDIO_SOURCE_RESULT_APP_FOREGROUND = 0x10000;
    public static final int AUDIO_SOURCE_RESULT_APP_RESOTRE = 0x20000;
    public static final int AUDIO_SOURCE_RESULT_MC_RESTORE = 0x40000;
    public static final int AUDIO_SOURCE_RESULT_NATIVE_RESOTRE = 0x80000;
    public static final int AUDIO_SOURCE_RESULT_DEVICE_RECOVER = 0x100000;
    public static final int AUDIO_SOURCE_RESULT_DEVICE_LOSS = 0x200000;
    public static final int AUDIO_SOURCE_FOCUS_BACKGROUND = 0x400000; // the focus moved to background message.
    public static final int AUDIO_SOURCE_FOCUS_FOREGROUND = 0x800000; // the focus granted message.
    public static final int AUDIO_SOURCE_FOCUS_RING = 0x1000000;
    public static final int AUDIO_SOURCE_IPOD_VALID_RESTORE = 0x2000000; //ipod restored when valid.

    /**
     * requestAudioSource and abandonAudioSource pass FLAG_JAVA; interceptAudioFocus and
     * abandonAudioFocus pass REGISTERD_APP or UNREGISTERD_APP depending on the package lookup.
     */
    public static final int AUDIO_SOURCE_FLAG_JAVA = 0x01; // audio source request from audiomanager java interface.
    public static final int AUDIO_SOURCE_FLAG_NATIVE = 0x02; // audio source request inner middleware.
    public static final int AUDIO_SOURCE_FLAG_REGISTERD_APP = 0x04; // audio source request from app package.
    public static final int AUDIO_SOURCE_FLAG_UNREGISTERD_APP = 0x08; //audio source request from app package.
    /**
     * Passed to initAudioSourceJni: the Context constructor uses HOST_NONE (-1) and the
     * AudioService constructor uses HOST (1).
     */
    private final static int AUDIO_SOURCE_BROADCAST_HOST_NONE = -1;
    private final static int AUDIO_SOURCE_BROADCAST_HOST = 1;
    // confirm last source
    public static final int AUDIO_SOURCE_CFM_START_APP = 0x01;
    public static final int AUDIO_SOURCE_CFM_PLAY_SOURCE = 0x02;
    public static final int AUDIO_SOURCE_CFM_LASTSOURCE_START = 0x03;
    // restore last source result
    public static final int AUDIO_SOURCE_RESTORE_FAIL = 0x00;
    public static final int AUDIO_SOURCE_RESTORE_SUCCESS = 0x01;
    public static final int AUDIO_SOURCE_RESTORE_START = 0x02;
    // tuner audio id
    public static final int AUDIO_SOURCE_TUNNER_AM = 0x01;
    public static final int AUDIO_SOURCE_TUNNER_FM = 0x02;
    // audio source mask
    public final static int AUDIO_SOURCE_BITS = 12;
    public final static int AUDIO_SOURCE_SUB_MASK = (0x01 << AUDIO_SOURCE_BITS) - 1;
    //action
    public static final String AUDIO_SOURCE_DEVICE_CHANGED_ACTION = "android.media.AUDIO_SOURCE_DEVICE_CHANGED";
    public static final String AUDIO_SOURCE_DEVICE_CHANGED_ID = "android.media.AUDIO_SOURCE_DEVICE_CHANGED_ID";
    public static final String AUDIO_SOURCE_DEVICE_CHANGED_STATE = "android.media.AUDIO_SOURCE_DEVICE_CHANGED_STATE";
    public static final String AUDIO_SOURCE_HARDKEY_MEDIA = "android.media.AUDIO_SOURCE_HARDKEY_MEDIA";
    public static final String AUDIO_SOURCE_HARDKEY_MEDIA_SOURCE_ID = "android.media.AUDIO_SOURCE_HARDKEY_MEDIA_SOURCE_ID";
    public static final String AUDIO_SOURCE_HARDKEY_MEDIA_SUB_SOURCE_ID = "android.media.AUDIO_SOURCE_HARDKEY_MEDIA_SOURCE_SUB_ID";


    // LAST SORUCE ACTION
    public static final String AUDIO_SOURCE_LAST_SORUCE_ACTION = "android.media.AUDIO_SOURCE_LAST_SOURCE";
    public static final String AUDIO_SOURCE_LAST_SORUCE_ID = "android.media.AUDIO_SOURCE_LAST_SOURCE_ID";
    public static final String AUDIO_SOURCE_LAST_SORUCE_PARAM1 = "android.media.AUDIO_SOURCE_LAST_SOURCE_PARAM1";
    public static final String AUDIO_SOURCE_LAST_SORUCE_PARAM2 = "android.media.AUDIO_SOURCE_LAST_SOURCE_PARAM2";
    public static final String AUDIO_SOURCE_LAST_SORUCE_PARAM3 = "android.media.AUDIO_SOURCE_LAST_SOURCE_PARAM3";
    public static final String AUDIO_SOURCE_LAST_SORUCE_PARAM4 = "android.media.AUDIO_SOURCE_LAST_SOURCE_PARAM4";
    public static final String AUDIO_SOURCE_LAST_SORUCE_PARAM5 = "android.media.AUDIO_SOURCE_LAST_SOURCE_PARAM5";
    public static final String AUDIO_SOURCE_LAST_SORUCE_FOREGROUND = "android.media.AUDIO_SOURCE_LAST_SOURCE_FOREGROUND";


    /**
     * Values for the restore argument of abandonAudioSource; the one-argument overload uses
     * RESTORE_FLAG, and the VR broadcast maps them to change_source 0 and 1.
     */
    public static final int AUDIO_SOURCE_NO_RESTORE_FLAG = 0;
    public static final int AUDIO_SOURCE_RESTORE_FLAG = 1;
    /**
     * Set only by the Context constructor, which also derives mPkgName from it.
     */
    private Context mContext = null;

    /**
     * Plain mutable holder with public fields and no logic of its own.
     */
    public static class AudioSource {
        public int sourceId;
        public int audioId;
        public String sourceName;
        public int priority; //access ad AudioSourceManager.AUDIO_SOURCE_PRIORITY_XXX
        public int foreground;
        public int configAction; //access ad AudioSourceManager.AUDIO_SOURCE_CONFIG_ACTION_XXX
        public String states; //store these states in the string. e.g."1100, means 1(coexist) 1(conflict) 0(conflict) 0(conflict)"
        public String pkgName; //store pkg name from java.
    }


    /**
     * Holder passed to updateLastSourceInfo; updateLastSource overwrites pkgName with this
     * instance's package before the native call, so any value the caller put there is discarded.
     */
    public static class LastSource {
        public int sourceId;
        public String sourceName;
        public String pkgName;
        public String param1;
        public String param2;
        public String param3;
        public String param4;
        public String param5;
        public int state;
        public int flag; //whether should restore. 0 do not restore, 1 restore.
    }


    private static String TAG = "AudioSourceManager";
    /**
     * DEBUG gates most entry and exit logs, and DEBUG_LS separately gates dumpLastSource; some
     * Log.d calls, such as those in isFocusGranted and handleMessage, run regardless.
     */
    private static boolean DEBUG = true;
    private static boolean DEBUG_LS = false;

    /**
     * Read once at class initialization from a system property; a package equal to it bypasses
     * native arbitration in isFocusGranted, interceptAudioFocus and abandonAudioFocus.
     */
    private static String MC_PKG_NAME = SystemProperties.get("ro.tsmedia.packagename","");
    /**
     * Filled from Context.getPackageName() in the Context constructor and sent as the package name
     * in every instance-level request, abandon and last-source update.
     */
    private String mPkgName = "";

    private AudioManager mAudioManager;
    /**
     * Static, so the last AudioService passed to a constructor is shared by all instances; the
     * static native callbacks forward to it and do nothing while it is null.
     */
    private static AudioService mAudioService = null;
    
    private static IAudioService mAudioServiceProxy;
    /**
     * Looks up the audio service binder lazily and caches the proxy; if no binder is found,
     * asInterface yields null, the cache stays empty and the next call tries again.
     */
    private static IAudioService getAudioServiceProxy() {
        if(mAudioServiceProxy != null) {
            return mAudioServiceProxy;
        }

        IBinder b = ServiceManager.getService(Context.AUDIO_SERVICE);
        mAudioServiceProxy = IAudioService.Stub.asInterface(b);
        return mAudioServiceProxy;
    }


    /**
     * Interface definition for a callback to be invoked when an audio source changes.
     */
    public interface OnAudioSourceChangeListener {
        public void onAudioSourceChange(int audioSourceId, int action);
    }

    /**
     * Used as Message.what; handleMessage ignores what and dispatches on arg1 alone.
     */
    private static int MSG_AUDIO_SOURCE_CHANGE = 0;

    /**
     * Maps each source id to a single listener and is shared by every instance in the process; it
     * is touched from callers' threads and from the handler thread, hence the lock below.
     */
    private static final HashMap<Integer, OnAudioSourceChangeListener> mAudioSourceIdListeners = new HashMap<Integer, OnAudioSourceChangeListener>();
    private static final Object mAudioSourceIdListenersLock = new Object();


    /**
     * Keeps the first listener for an id: a later registration for the same id is silently
     * ignored, even with a different listener, until abandonAudioSource removes the entry.
     */
    private static void registerAudioSourceListener(OnAudioSourceChangeListener l,
                                                    int audioSourceId) {
        synchronized (mAudioSourceIdListenersLock) {
            if (mAudioSourceIdListeners.containsKey(audioSourceId)) {
                return;
            }
            mAudioSourceIdListeners.put(audioSourceId, l);
        }


    }

    /**
     * Because handleMessage looks the listener up at dispatch time, removing it here also
     * suppresses messages already queued for this id.
     */
    private static void unregisterAudioSourceListener(int audioSourceId) {
        synchronized (mAudioSourceIdListenersLock) {
            mAudioSourceIdListeners.remove(audioSourceId);
        }

    }

    private static OnAudioSourceChangeListener findAudioSourceListener(Integer audioSourceId) {
        synchronized (mAudioSourceIdListenersLock) {
            return mAudioSourceIdListeners.get(audioSourceId);
        }
    }

    /**
     * Binds a Handler to the looper of the thread that initializes the class, falling back to the
     * main looper, so listener callbacks run on that looper thread rather than on the thread that
     * called onSourceChange.
     */
    private static class AudioSourceEventHandlerDelegate {
        private final Handler mHandler;

        AudioSourceEventHandlerDelegate() {
            Looper looper;
            if ((looper = Looper.myLooper()) == null) {
                looper = Looper.getMainLooper();
            }

            if (looper != null) {
                mHandler = new Handler(looper) {
                    @Override
                    public void handleMessage(Message msg) {
                        // arg1 carries the source id, arg2 the action bitmask and obj the package
                        // name, as packed by onSourceChange.
                        Log.d(TAG, "handle messge obj:" + msg.obj + " arg1:" + msg.arg1 + ", arg2:" + msg.arg2);
                        OnAudioSourceChangeListener listener = findAudioSourceListener(msg.arg1);
                        //dispatching onAudioSourceChange
                        if (listener != null) {
                            Log.d(TAG, "dispatching onAudioSourceChange(" + msg.what + "), obj:"
                                    + msg.obj + " arg1:" + msg.arg1 + ", arg2:"
                                    + msg.arg2);
                            listener.onAudioSourceChange(msg.arg1, msg.arg2);
                        }
                    }
                };
            } else {
                mHandler = null;
            }
        }

        Handler getHandler() {
            return mHandler;
        }
    }

    /**
     * Created during class initialization, so the looper is chosen once for the whole process.
     */
    private static final AudioSourceEventHandlerDelegate mAudioSourceEventHandlerDelegate = new AudioSourceEventHandlerDelegate();



    /**
     * Native entry points in the audiosourcemanager_jni library; the wrappers below either pass
     * their status codes through or collapse them to SUCCESS or ERROR.
     */
    static native int getCurSourceInfo(ArrayList curSources);
    static native int getLastSourceInfo(ArrayList lastSources);
    static native int updateLastSourceInfo(LastSource lastSource);
    static native int getAudioSourcesConfig(ArrayList audioSources);
    static native int initAudioSourceJni(int flag);
    static native int requestAudioSourceJni(int audioSourceId, String pkgName, int flag); //request audio source
    static native int abandonAudioSourceJni(int audioSourceId, String pkgName, int flag, int restore); //reback the audio source,
    static native int getAudioSourceByPkg(String pkgName);
    static native int updateAudioSourceStateJni(int audioSourceId, String pkgName, int state, int flag); //change audio source status
    static native int checkAudioSourceStateJni(int audioSourceId, String pkgName); //check audio source status
    static native int checkAudioSourceDeviceStateJni(int audioSourceId); //check audio source device status
    static native int updateAudioSourceDeviceStateJni(int audioSourceId, int state); //inform every audio source every status of their attached device
    static native int resetLastSourceJni();
    static native int confirmLastSourcesJni(int type);
    static native int getNextHardKeySourceJni();
    static native int checkLastSourceIdJni();
    static native int getCurBGSourceJni();
    /**
     * STOP and BACK_SOURCE share the value 1 but go into different extras, vr_status and
     * change_source.
     */
    private final static int VR_STATUS_TO_CARPLAY_STOP = 1;
    private final static int VR_STATUS_TO_CARPLAY_CHANGE_SOURCE = 0;
    private final static int VR_STATUS_TO_CARPLAY_BACK_SOURCE = 1;
    private final static int VR_STATUS_TO_CARPLAY_ERROR_CODE = -1;


    static {
        // Runs when the class is first initialized, before any constructor or static wrapper can
        // call a native method.
        System.loadLibrary("audiosourcemanager_jni");
    }

    /**
     * Client-side construction records the package name used in later requests and initializes the
     * native layer as a non-host.
     */
    public AudioSourceManager(Context context) {
        mContext = context;
        mPkgName = mContext.getPackageName();
        initAudioSourceJni(AUDIO_SOURCE_BROADCAST_HOST_NONE);

        mAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        if (DEBUG) {
            Log.d(TAG, "AudioSourceManager construct from Mc");
        }

    }

    /** flag is 1 for middleware. */
    public AudioSourceManager(AudioService audioService) {
        if (DEBUG) {
            Log.d(TAG, "AudioSourceManager construct:" + audioService);
        }
        // Stored statically so the static native callbacks can reach it whichever instance the
        // native side is serving.
        mAudioService = audioService;
        initAudioSourceJni(AUDIO_SOURCE_BROADCAST_HOST);
    }

    /**
     * interfaces to access native method
     */

    public int updateLastSource(LastSource lastSource) {
        if (DEBUG) {
            Log.d(TAG, "updateLastSource enter");
        }
        // A null lastSource is still handed to native code; only a non-null one has its pkgName
        // replaced.
        if (lastSource != null) {
            lastSource.pkgName = mPkgName;
        }

        int ret = updateLastSourceInfo(lastSource);

        if (DEBUG) {
            Log.d(TAG, "updateLastSource leave, ret:" + ret);
        }

        // Any nonzero native code collapses to AUDIO_SOURCE_ERROR, e.g. a native 0x20 returns 2,
        // so the specific bits are lost; getLastSource and getCurSource behave the same way.
        return ret == AUDIO_SOURCE_SUCCESS ? AUDIO_SOURCE_SUCCESS: AUDIO_SOURCE_ERROR;
    }

    public int getLastSource(ArrayList lastSources) {
        if (DEBUG) {
            Log.d(TAG, "getLastSourceInfo enter");
        }

        int ret = getLastSourceInfo(lastSources);
        if (DEBUG) {
            Log.d(TAG, "getLastSourceInfo leave, ret:" + ret);
        }

        return ret == AUDIO_SOURCE_SUCCESS ? AUDIO_SOURCE_SUCCESS: AUDIO_SOURCE_ERROR;
    }

    public int getCurSource(ArrayList curSources) {
        if (DEBUG) {
            Log.d(TAG, "getCurSource enter");
        }

        int ret = getCurSourceInfo(curSources);
        if (DEBUG) {
            Log.d(TAG, "getCurSource leave, ret:" + ret);
        }

        return ret == AUDIO_SOURCE_SUCCESS ? AUDIO_SOURCE_SUCCESS : AUDIO_SOURCE_ERROR;
    }

    public int confirmLastSources(int type) {
        if (DEBUG) {
            Log.d(TAG, "confirmLastSources enter");
        }
        // Unlike the list getters, returns the native code unchanged.
        return confirmLastSourcesJni(type);
    }

    public void notifyRestoreLastSource(int result) {
        if (DEBUG) {
            Log.d(TAG, "notifyRestoreResult enter, result:" + result);
        }

        // Routes through the binder proxy instead of the static mAudioService field; a
        // RemoteException is ignored, so the caller gets no indication of failure.
        try {
            IAudioService as = getAudioServiceProxy();
            if(as != null) {
                Log.d(TAG, "audiosource send last source broad cast.");
                as.processLastSourceRestore(result);
            }
        } catch (RemoteException ex) {}
    }

    //interfaces to access audio source configuration.
    public int requestAudioSource(OnAudioSourceChangeListener l, int audioSourceId) {

        if (DEBUG) {
            Log.d(TAG, "requestAudioSource enter, audioSourceId:" + audioSourceId);
        }

        //step1: register to listener here
        registerAudioSourceListener(l, audioSourceId);

        //step2: request audio source id
        return requestAudioSourceJni(audioSourceId, mPkgName, AUDIO_SOURCE_FLAG_JAVA);
    }

    public int abandonAudioSource(int audioSourceId) {
        if (DEBUG) {
            Log.d(TAG, "abandonAudioSource enter, audioSourceId:" + audioSourceId);
        }

        // Defaults to AUDIO_SOURCE_RESTORE_FLAG (1).
        return abandonAudioSource(audioSourceId,AUDIO_SOURCE_RESTORE_FLAG);
    }

    public int abandonAudioSource(int audioSourceId,int restore) {
        if (DEBUG) {
            Log.d(TAG, "abandonAudioSource enter, audioSourceId:" + audioSourceId + ", restore:" + restore);
        }


        // Removal precedes the native call, so no listener callback for this id is delivered
        // afterwards, including ones already queued.
        unregisterAudioSourceListener(audioSourceId);

        int ret = abandonAudioSourceJni(audioSourceId, mPkgName, AUDIO_SOURCE_FLAG_JAVA, restore);
        // Inside this branch vr_status is always VR_STATUS_TO_CARPLAY_STOP.
        if (audioSourceId == AUDIO_SOURCE_VR) {
            Log.d(TAG, "sendVrStatusToCarplay ");
            Intent intent = new Intent();
            intent.setAction("com.svauto.voice_server.vr_status");
            intent.putExtra("vr_status", AUDIO_SOURCE_VR == audioSourceId?
                    VR_STATUS_TO_CARPLAY_STOP : VR_STATUS_TO_CARPLAY_ERROR_CODE);
            if (restore == AUDIO_SOURCE_NO_RESTORE_FLAG) {
                intent.putExtra("change_source", VR_STATUS_TO_CARPLAY_CHANGE_SOURCE);
            } else if(restore == AUDIO_SOURCE_RESTORE_FLAG) {
                intent.putExtra("change_source", VR_STATUS_TO_CARPLAY_BACK_SOURCE);
            } else {
                 intent.putExtra("change_source", VR_STATUS_TO_CARPLAY_ERROR_CODE);
            }
            mContext.sendBroadcast(intent);
        }
        // The broadcast does not affect the result; the native abandon code is returned as is.
        return ret;
    }

    public int checkAudioSourceState(int audioSourceId, String pkgName) {
        if (DEBUG) {
            Log.d(TAG, "checkAudioSourceState enter, audioSourceId:" + audioSourceId + " pkg:" + pkgName);
        }

        return checkAudioSourceStateJni(audioSourceId, pkgName);
    }

    public int updateAudioSourceDeviceState(int audioSourceId, int state) {
        if (DEBUG) {
            Log.d(TAG, "checkAudioSourceState enter, audioSourceId:" + audioSourceId + " state:" + state);
        }

        return updateAudioSourceDeviceStateJni(audioSourceId, state);
    }

    /**
     * Static, so callable without an instance; loading the class still runs the library load
     * first.
     */
    public static int getNextHardKeySource() {
        if (DEBUG) {
            Log.d(TAG, "getNextHardKeySource enter");
        }

        return getNextHardKeySourceJni();
    }

    public static int checkLastSourceId() {
        if (DEBUG) {
            Log.d(TAG, "checkLastSourceId enter");
        }

        return checkLastSourceIdJni();
    }

    public static int getCurBGSource() {
        if (DEBUG) {
            Log.d(TAG, "getCurBGSource enter");
        }

        return getCurBGSourceJni();
    }

    public int resetLastSource() {
        if (DEBUG) {
            Log.d(TAG, "resetLastSource enter");
        }

        return resetLastSourceJni();
    }

    public boolean isFocusGranted(String pkg) {
        if (DEBUG) {
            Log.d(TAG, "isFocusGranted enter, pkg:" + pkg);
        }

        // The package named by the system property is granted immediately, without consulting
        // native state.
        if (MC_PKG_NAME.compareTo(pkg) == 0) {
             // mc has high authority than any others.
            return true;
        }

        int source = getAudioSourceByPkg(pkg);
        // Native packs the status into the low 4 bits and an ownership value above them; e.g. 0x11
        // gives status 1 (ATTACHED) and own 1, so the focus is already held and true is returned
        // without a new request.
        int state = checkAudioSourceStateJni(source, pkg);
        Log.d(TAG,"get audio source" + source + ", state:" + (state & 0xf) + ", own:" + (state >> 4));
        if (((state & 0xf) == AUDIO_SOURCE_STATUS_ATTACHED) && (state >> 4) == 1) {//means the focus is owned
            Log.d(TAG, "this is same request source.");
            return true;
        }

        // Any other combination, e.g. 0x14 (status ACTIVED, own 1), falls through to a fresh
        // native request in interceptAudioFocus, which repeats the package-name check.
        return interceptAudioFocus(pkg);
    }


    public int updateAudioSourceState(int id, String pkg, int state, int restore) {
        if (DEBUG) {
            Log.d(TAG, "checkAudioSourceState enter, audioSourceId:" + id + ",pkg:" + pkg + ", state:" + state + ", flag:" + restore);
        }
        return updateAudioSourceStateJni(id, pkg, state, restore);
    }

    public int checkAudioSourceDeviceState(int audioSourceId) {
        if (DEBUG) {
            Log.d(TAG, "checkAudioSourceDeviceState enter, audioSourceId:" + audioSourceId);
        }

        return checkAudioSourceDeviceStateJni(audioSourceId);
    }


    /** functions called by native function callback.
     */
    public static void onSourceChange(int id, String pkg, int action) {
        if (DEBUG) {
            Log.d(TAG, "onSourceChange enter, source:" + id + ", pkg:" + pkg + ", action:" + action);
        }

        if (((action & AUDIO_SOURCE_FOCUS_LOSS) == AUDIO_SOURCE_FOCUS_LOSS)
                || ((action & AUDIO_SOURCE_FOCUS_LOSS_KILL) == AUDIO_SOURCE_FOCUS_LOSS_KILL)
                || ((action & AUDIO_SOURCE_FOCUS_BACKGROUND) == AUDIO_SOURCE_FOCUS_BACKGROUND)
                || ((action & AUDIO_SOURCE_FOCUS_FOREGROUND) == AUDIO_SOURCE_FOCUS_FOREGROUND)
                || ((action & AUDIO_SOURCE_RESULT_APP_RESOTRE) == AUDIO_SOURCE_RESULT_APP_RESOTRE)) { // focus changes go to AudioService.
            if (DEBUG) {
                Log.d(TAG, "request focus changed source:" + id + ", pkg:" + pkg + ", mAudioService:" + mAudioService);
            }
            if (mAudioService != null) {
                mAudioService.processSourceChange(pkg, action);
            }
        } else if (((action & AUDIO_SOURCE_RESULT_CONFIG_ACTION_PAUSE) == AUDIO_SOURCE_RESULT_CONFIG_ACTION_PAUSE)
                || ((action & AUDIO_SOURCE_RESULT_CONFIG_ACTION_STOP) == AUDIO_SOURCE_RESULT_CONFIG_ACTION_STOP)
                || ((action & AUDIO_SOURCE_RESULT_APP_BACKGROUND) == AUDIO_SOURCE_RESULT_APP_BACKGROUND)
                || ((action & AUDIO_SOURCE_RESULT_APP_FOREGROUND) == AUDIO_SOURCE_RESULT_APP_FOREGROUND)
                || ((action & AUDIO_SOURCE_RESULT_MC_RESTORE) == AUDIO_SOURCE_RESULT_MC_RESTORE)) {// source state changes go to the registered listener.
            if (DEBUG) {
                Log.d(TAG, "request source changed source:" + id + ", pkg:" + pkg);
            }
            // Posting through the shared handler moves the listener call onto its looper thread;
            // id, action and package are packed into arg1, arg2 and obj.
            Message m = mAudioSourceEventHandlerDelegate.getHandler().obtainMessage(MSG_AUDIO_SOURCE_CHANGE);
            m.arg1 = id;
            m.arg2 = action;
            m.obj = pkg;
            mAudioSourceEventHandlerDelegate.getHandler().sendMessage(m);
        } else {
            if (DEBUG) {
                Log.d(TAG, "there is nothing to do in onSourceChange()");
            }
        }

    }

    /**
     * Forwards device state to AudioService without touching the listener map; it does nothing in
     * a process where no AudioService-side instance was built.
     */
    public static void onDeviceChange(int id, int state) {
        if (DEBUG) {
            Log.d(TAG, "onDeviceChange enter, source:" + id + ", state:" + state);
        }
        if (mAudioService != null) {
            mAudioService.processSourceDeviceChange(id, state);
        }
    }

    /**
     * Tells AudioService that a restore has started, using AUDIO_SOURCE_RESTORE_START (2).
     */
    public static void onLastSourceRestore() {
        if (DEBUG) {
            Log.d(TAG, "onLastSourceRestore enter");
        }
        if (mAudioService != null) {
            mAudioService.processLastSourceRestore(AUDIO_SOURCE_RESTORE_START);
        }
    }

    /**
     * Chooses the registered or unregistered flag by whether the package maps to a known source,
     * then returns true only if the GRANTED bit (0x800) is set; 0x800 | 0x800000 yields true,
     * while 0x200 (LOW_PRORITY_DENY) yields false.
     */
    public boolean interceptAudioFocus(String pkgName) {
        int ret;

        if (MC_PKG_NAME.compareTo(pkgName) == 0) { // mc has high authority than any others.
            return true;
        }

        int source = getAudioSourceByPkg(pkgName);
        if (DEBUG) {
            Log.d(TAG, "interceptAudioFocus enter, pkg name:" + pkgName + ", source:" + source);
        }
        if (source != AUDIO_SOURCE_UNKNOWN) {
            ret = requestAudioSourceJni(source, pkgName, AUDIO_SOURCE_FLAG_REGISTERD_APP);
        } else {
            ret = requestAudioSourceJni(source, pkgName, AUDIO_SOURCE_FLAG_UNREGISTERD_APP);
        }
        if (DEBUG) {
            Log.d(TAG, "interceptAudioFocus leave, ret:" + ret);
        }
        return (ret & AUDIO_SOURCE_REQUEST_GRANTED) == AUDIO_SOURCE_REQUEST_GRANTED;
    }

    /**
     * Null or empty names and the property-named package return early; otherwise the native
     * abandon always asks for restore, and its result is only logged.
     */
    public void abandonAudioFocus(String pkgName) {
        // when abandon audio focus, it should always free application to control the audio source.

        if ((pkgName == null) || pkgName.isEmpty()) {
            Log.w(TAG, "empty package name is not update, just return.");
            return;
        }

        if (MC_PKG_NAME.compareTo(pkgName) == 0) { // mc has high authority than any others.
            return;
        }

        int source = getAudioSourceByPkg(pkgName);
        if (DEBUG) {
            Log.d(TAG, "abandonAudioFocus id:" + source + ", pkg:" + pkgName);
        }
        int ret;
        if (source != AUDIO_SOURCE_UNKNOWN) {
            ret = abandonAudioSourceJni(source, pkgName, AUDIO_SOURCE_FLAG_REGISTERD_APP, AUDIO_SOURCE_RESTORE_FLAG);
        } else {
            ret = abandonAudioSourceJni(source, pkgName, AUDIO_SOURCE_FLAG_UNREGISTERD_APP, AUDIO_SOURCE_RESTORE_FLAG);
        }

        if (DEBUG) {
            Log.d(TAG, "abandonAudioFocus leave, ret:" + ret);
        }
    }

    /**
     * Same lazy lookup as getAudioServiceProxy, cached in a separate field.
     */
    private static IAudioService getService() {
        if (sService != null) {
            return sService;
        }
        IBinder b = ServiceManager.getService(Context.AUDIO_SERVICE);
        sService = IAudioService.Stub.asInterface(b);
        return sService;
    }
    private static IAudioService sService;

    /**
     * Logs each LastSource field only when DEBUG_LS is set; the flag field is not printed.
     */
    private void dumpLastSource(LastSource ls) {
        if (!DEBUG_LS) {
            return;
        }

        Log.d(TAG, "id:" + ls.sourceId);
        Log.d(TAG, "source name:" + ls.sourceName);
        Log.d(TAG, "pkg:" + ls.pkgName);
        Log.d(TAG, "state:" + ls.state);
        Log.d(TAG, "param1:" + ls.param1);
        Log.d(TAG, "param2:" + ls.param2);
        Log.d(TAG, "param3:" + ls.param3);
        Log.d(TAG, "param4:" + ls.param4);
        Log.d(TAG, "param5:" + ls.param5);
    }

}
