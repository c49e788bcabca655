package android.media;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import java.lang.ref.WeakReference;

/**
 * The HostlessTrack class provides access to various controls on the
 * behaviour of the hostless audio channels.
 */
public class HostlessTrack
{

    /**
     * Invalid channel mask error value
     */
    private static final int ERROR_NATIVESETUP_INVALIDCHANNELMASK = -17;

    /**
     * Invalid AudioSource source error value
     */
    private static final int ERROR_NATIVESETUP_INVALIDSOURCE = -19;

    /**
     * General error native initialization
     */
    private static final int ERROR_NATIVESETUP_NATIVEINITFAILED = -20;

    /**
     * Event id telling that an error has occurred
     */
    private static final int NATIVE_EVENT_ERROR = 0;

    /**
     * Event id telling that an underrun has occurred
     */
    private static final int NATIVE_EVENT_UNDERRUN = 1;

    /**
     * Event id telling that an overrun has occurred
     */
    private static final int NATIVE_EVENT_OVERRUN = 2;

    //---------------------------------------------------------
    // Used exclusively by native code
    //--------------------
    @SuppressWarnings("unused")
    private int mNativeTrackInJavaObj;

    /**
     * Only native code reads and writes these fields. JNI finds fields by name, so renaming or
     * removing them breaks the native side.
     */
    @SuppressWarnings("unused")
    private int mJniData;
    //--------------------

    //---------------------------------------------------------
    // Member variables
    //--------------------
    /**
     * Indicates the state of the HostlessTrack instance.
     */
    private int mState = STATE_UNINITIALIZED;

    /**
     * Indicates the render state of the HostlessTrack instance.
     */
    private int mRenderState = RENDERSTATE_STOPPED;

    /**
     * Lock to ensure mRenderState updates and commands are synced with the state of the playback
     * thread
     */
    private final Object mRenderStateLock = new Object();

    /**
     * Handler for events coming from native code
     */
    private NativeEventHandlerDelegate mEventHandlerDelegate;

    /**
     * TAG used for logging
     */
    private static final String TAG = "android.media.HostlessTrack";

    /**
     * Looper associated with the thread that creates it.
     */
    private final Looper mInitializationLooper;

    /**
     * Number of output audio channels (1 is mono, 2 is stereo)
     */
    private int mChannelCount = 1;

    /**
     * Audio channels defined in AudioFormat
     */
    private int mChannels = AudioFormat.CHANNEL_OUT_MONO;

    /**
     * The audio data source from where the recorded data come from
     */
    private int mRecordSource = MediaRecorder.AudioSource.DEFAULT;

    /**
     * The channel configuration given at construction.
     */
    private int mChannelConfiguration = AudioFormat.CHANNEL_OUT_MONO;

    /**
     * Audio session ID
     */
    private int mSessionId = 0;

    //---------------------------------------------------------
    // Constructor, Finalize
    //--------------------
    /**
     * Class constructor.
     * @param audioSource Identifier for the audio source.
     * One of {@link MediaRecorder.AudioSource}.
     * @param channelConfig Describes the configuration of the
     * audio channels.
     *
     * @throws java.lang.IllegalArgumentException
     */
    public HostlessTrack(int audioSource, int channelConfig)
            throws IllegalArgumentException {
        // remember which looper is associated with the HostlessTrack instantiation
        Looper looper;
        // myLooper() is null on a thread with no looper, so the main looper is the fallback.
        // Listener events then always have a looper to be delivered on.
        if ((looper = Looper.myLooper()) == null) {
            looper = Looper.getMainLooper();
        }
        mInitializationLooper = looper;

        // This throws before any native call, so invalid arguments never reach native_setup. It
        // also sets mRecordSource and mChannels, which native_setup reads next.
        audioParamCheck(audioSource, channelConfig);

        // This one-element array is an out parameter: native_setup writes the session ID into
        // session[0], which starts at 0.
        int[] session = new int[1];
        session[0] = 0;
        // The native layer gets only a weak reference to this object as its cookie, so the object
        // can still be collected. postEventFromNative turns the cookie back into the track.
        int initResult = native_setup(new WeakReference<HostlessTrack>(this),
                mRecordSource,
                mChannels,
                session);
        // A native failure does not throw. The instance stays STATE_UNINITIALIZED, so start() and
        // stop() throw and setVolume() returns ERROR_INVALID_OPERATION. Callers must check
        // getState().
        if (initResult != SUCCESS) {
            loge("Error code "+initResult+" when initializing HostlessTrack.");
            return;//with mState == STATE_UNINITIALIZED
        }

        // The session ID is stored only on success; otherwise getAudioSessionId() stays 0.
        mSessionId = session[0];

        mState = STATE_INITIALIZED;
    }

    /**
     * Sets various internal variables and states based on the
     * audio source and channel config of the route
     * @param audioSource Audio source type ( AudioSource src )
     * @param channelConfig Channel configuration of the audio stream
     */
    private void audioParamCheck(int audioSource, int channelConfig) {
        // Check the source; ECHO_REFERENCE and RADIO_TUNER are accepted beyond the regular maximum
        //--------------
        if ((audioSource < MediaRecorder.AudioSource.DEFAULT) ||
            ( (audioSource > MediaRecorder.getAudioSourceMax()) &&
              (audioSource != MediaRecorder.AudioSource.ECHO_REFERENCE) &&
              (audioSource != MediaRecorder.AudioSource.RADIO_TUNER))) {
            // Accepted: DEFAULT up to getAudioSourceMax(), plus exactly ECHO_REFERENCE (1997) and
            // RADIO_TUNER (1998). Anything below DEFAULT is rejected.
            throw new IllegalArgumentException("Invalid audio source.");
        } else {
            mRecordSource = audioSource;
        }

        // Check the channel configurations
        //--------------
        mChannelConfiguration = channelConfig;
        // Configurations 1, 2 and 4 give one channel (mono); 3 and 12 give two (stereo); every
        // other value throws.
        switch (channelConfig) {
            case AudioFormat.CHANNEL_OUT_DEFAULT:
            case AudioFormat.CHANNEL_CONFIGURATION_MONO:
            case AudioFormat.CHANNEL_OUT_MONO:
                mChannelCount = 1;
                mChannels = AudioFormat.CHANNEL_OUT_MONO;//inverse translation
                break;
            case AudioFormat.CHANNEL_CONFIGURATION_STEREO:
            case AudioFormat.CHANNEL_OUT_STEREO:
                mChannelCount = 2;
                mChannels = AudioFormat.CHANNEL_OUT_STEREO;//inverse translation
                break;
            default:
                // The channel fields are zeroed before the throw, but mRecordSource was already
                // set above.
                mChannelCount = 0;
                mChannels = 0;
                mChannelConfiguration = 0;
                throw new IllegalArgumentException("Unsupported channel configuration.");
        }
    }

    /**
     * Releases the resources associated with this HostlessTrack instance.
     */
    public void release() {
        // stop() throws when the instance is not initialized. That exception is swallowed so
        // native_release() still runs, even on an instance whose setup failed.
        try {
            stop();
        } catch(IllegalStateException ise) {
            // don't raise an exception, we're releasing the resources.
        }
        native_release();
        // After release, start() and stop() throw and setVolume() returns ERROR_INVALID_OPERATION.
        mState = STATE_UNINITIALIZED;
    }

    @Override
    protected void finalize() {
        // This runs only once the object is collected, which the weak native cookie allows.
        native_finalize();
    }

    //--------------------------------------------------------------------------
    // Getters
    //--------------------
    /**
     * Returns the minimum gain value, which is the constant 0.0.
     * Gain values less than 0 will be clamped to 0.
     * @return the minimum value, which is the constant 0.0.
     */
    static public float getMinVolume() {
        return VOLUME_MIN;
    }

    /**
     * Returns the maximum gain value, which is the constant 1.0.
     * Gain values greater than the maximum will be clamped to the maximum.
     * @return the maximum value, which is the constant 1.0.
     */
    static public float getMaxVolume() {
        return VOLUME_MAX;
    }

    /**
     * Returns the audio recording source.
     * @see MediaRecorder.AudioSource
     */
    public int getAudioSource() {
        return mRecordSource;
    }

    /**
     * Returns the configured channel configuration.
     */
    public int getChannelConfiguration() {
        return mChannelConfiguration;
    }

    /**
     * Returns the configured number of channels. This is dependent on
     * the audio source and channel configuration specified in the
     * constructor.
     * @return number of channels, may be 0 if the instance is uninitialized.
     */
    public int getChannelCount() {
        return mChannelCount;
    }

    /**
     * Returns the state of the HostlessTrack instance. This is useful after the
     * HostlessTrack instance has been created to check if it was initialized
     * properly. This ensures that the appropriate resources have been acquired.
     */
    public int getState() {
        return mState;
    }

    /**
     * Returns whether this HostlessTrack instance is rendering.
     */
    public boolean isStarted() {
        // Reading under the lock keeps this from seeing a render state that a concurrent start()
        // or stop() is still changing.
        synchronized(mRenderStateLock) {
            return (mRenderState == RENDERSTATE_RUNNING);
        }
    }

    /**
     * Returns the HostlessTrack audio session ID.
     * @return the ID of the session given at construction
     */
    public int getAudioSessionId() {
        return mSessionId;
    }

    //--------------------------------------------------------------------------
    // Error listener
    //--------------------
    /**
     * Interface definition for a callback to be invoked when an HostlessTrack has an
     * error
     */
    public interface OnErrorListener  {
        /**
         * Called when an error occurs
         * @param track the {@link HostlessTrack} object
         */
        void onError(HostlessTrack track);

        /**
         * Called when there is an underrun in the reader
         * @param track the {@link HostlessTrack} object
         */
        void onUnderrun(HostlessTrack track);

        /**
         * Called when there is an overrun in the writer
         * @param track the {@link HostlessTrack} object
         */
        void onOverrun(HostlessTrack track);
    }

    /**
     * Sets the error listener, delivered on the looper the instance was created in.
     * @param listener
     */
    public void setErrorListener(OnErrorListener listener) {
        setErrorListener(listener, null);
    }

    /**
     * Sets the error listener and the {@link Handler} its events are delivered on;
     * a null listener removes the current one.
     * @param listener
     * @param handler
     */
    public void setErrorListener(OnErrorListener listener, Handler handler) {

        // Replacing the delegate does not recall messages already queued on the old handler; those
        // still reach the old listener.
        if (listener != null) {
            mEventHandlerDelegate = new NativeEventHandlerDelegate(this, listener, handler);
        } else {
            mEventHandlerDelegate = null;
        }
    }

    /**
     * Handles the events coming from the native layer.
     */
    private class NativeEventHandlerDelegate {
        private final Handler mHandler;

        NativeEventHandlerDelegate(final HostlessTrack track,
                final OnErrorListener listener,
                Handler handler) {
            // find the looper for our new event handler
            Looper looper;
            // An explicit handler's looper wins; otherwise events go to the looper captured in the
            // constructor.
            if (handler != null) {
                looper = handler.getLooper();
            } else {
                // no given handler, use the looper the HostlessTrack was created in
                looper = mInitializationLooper;
            }

            // construct the event handler with this looper
            if (looper != null) {
                // implement the event handler delegate
                mHandler = new Handler(looper) {
                    @Override
                    public void handleMessage(Message msg) {
                        if (track == null) {
                            return;
                        }
                        // Only msg.what is used; arg1, arg2 and obj from the native layer are
                        // ignored here.
                        switch(msg.what) {
                        case NATIVE_EVENT_ERROR:
                            if (listener != null) {
                                listener.onError(track);
                            }
                            break;
                        case NATIVE_EVENT_UNDERRUN:
                            if (listener != null) {
                                listener.onUnderrun(track);
                            }
                            break;
                        case NATIVE_EVENT_OVERRUN:
                            if (listener != null) {
                                listener.onOverrun(track);
                            }
                            break;
                        default:
                            loge("Unknown native event type: " + msg.what);
                            break;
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
     * Called from native code when an interesting event happens.  This method
     * just uses the EventHandler system to post the event back to the main app thread.
     * We use a weak reference to the original HostlessTrack object so that the native
     * code is safe from the object disappearing from underneath it.  (This is
     * the cookie passed to native_setup().)
     */
    private static void postEventFromNative(Object hostlesstrack_ref,
            int what, int arg1, int arg2, Object obj) {
        // get() returns null once the track is collected, so events that arrive after that are
        // dropped.
        HostlessTrack track = (HostlessTrack)((WeakReference)hostlesstrack_ref).get();
        if (track == null) {
            return;
        }

        // The field is read once into a local, so a concurrent setErrorListener(null) cannot clear
        // it between the null check and the use.
        NativeEventHandlerDelegate delegate = track.mEventHandlerDelegate;
        if (delegate != null) {
            Handler handler = delegate.getHandler();
            if (handler != null) {
                Message m = handler.obtainMessage(what, arg1, arg2, obj);
                handler.sendMessage(m);
            }
        }
    }

    //---------------------------------------------------------
    // Volume
    //--------------------
    public int setVolume(float volume) {
        // Unlike start() and stop(), this reports misuse with a status code instead of an
        // exception.
        if (mState == STATE_UNINITIALIZED) {
            return ERROR_INVALID_OPERATION;
        }
        // Clamps to [0.0, 1.0]; for example 1.5 becomes 1.0 and -0.2 becomes 0.0. NaN fails both
        // comparisons and reaches native_setVolume unchanged.
        if (volume < getMinVolume()) {
            volume = getMinVolume();
        }
        if (volume > getMaxVolume()) {
            volume = getMaxVolume();
        }
        native_setVolume(volume);

        return SUCCESS;
    }

    /**
     * Sets the state of the HostlessTrack instance.
     * @param state the new state to apply
     */
    protected void setState(int state) {
        // This changes only the Java-side state. Setting STATE_INITIALIZED enables start() and
        // stop() whether or not native setup succeeded.
        mState = state;
    }

    /**
     * Starts rendering, and sets the render state to RENDERSTATE_RUNNING.
     * @throws java.lang.IllegalStateException
     */
    public void start() throws IllegalStateException {
        if (mState != STATE_INITIALIZED) {
            throw new IllegalStateException("start() called on uninitialized HostlessTrack.");
        }

        // start rendering
        synchronized(mRenderStateLock) {
            // The native call and the state update share the lock, so mRenderState follows the
            // native state. A failed start is only logged: no exception, state unchanged.
            int startResult = native_start();
            if (startResult != SUCCESS) {
                loge("Error code "+startResult+" when starting HostlessTrack.");
                return;//mRenderState is left unchanged
            }
            mRenderState = RENDERSTATE_RUNNING;
        }
    }

    /**
     * Stops rendering, and sets the render state to RENDERSTATE_STOPPED.
     * @throws java.lang.IllegalStateException
     */
    public void stop() throws IllegalStateException {
        if (mState != STATE_INITIALIZED) {
            throw new IllegalStateException("stop() called on uninitialized HostlessTrack.");
        }

        // stop rendering
        synchronized(mRenderStateLock) {
            // The result of native_stop is not checked; the render state always becomes
            // RENDERSTATE_STOPPED.
            native_stop();
            mRenderState = RENDERSTATE_STOPPED;
        }
    }

    // Render state
    //--------------------
    /**
     * Indicates the HostlessTrack loop/thread has been stopped.
     */
    public static final int RENDERSTATE_STOPPED   = 1;

    /**
     * Indicates the HostlessTrack loop/thread is running.
     */
    public static final int RENDERSTATE_RUNNING   = 3;

    // Initialization return status
    //--------------------
    /**
     * Denotes a successful operation.
     */
    public static final int SUCCESS               = 0;
    /**
     * Denotes a generic operation failure.
     */
    public static final int ERROR                 = -1;
    /**
     * Denotes a failure due to the use of an invalid value.
     */
    public static final int ERROR_BAD_VALUE       = -2;
    /**
     * Denotes a failure due to the improper use of a method.
     */
    public static final int ERROR_INVALID_OPERATION = -3;

    // States
    //--------------------
    /**
     * The HostlessTrack state indicating the native initialization failed.
     */
    public static final int STATE_UNINITIALIZED = 0;
    /**
     * State for a successfully initialized HostlessTrack.
     */
    public static final int STATE_INITIALIZED   = 1;

    // Minimum value for the gain
    //--------------------
    private static final float VOLUME_MIN = 0.0f;
    // Maximum value for the gain
    //--------------------
    private static final float VOLUME_MAX = 1.0f;

    /**
     * Releases the native HostlessTrack resources.
     */
    private native final void native_release();

    /**
     * Finalizes the native HostlessTrack resources.
     */
    private native final void native_finalize();

    /**
     * Initializes the HostlessTrack native layer.
     * @return Indicates success or failure of native initialization
     */
    private native final int native_setup(Object hostlesstrack_this,
            int recordSource,
            int channelMask,
            int[] sessionId);

    /**
     * Starts the native HostlessTrack.
     */
    private native final int native_start();

    /**
     * Stops the native HostlessTrack.
     */
    private native final void native_stop();

    /**
     * Receives the volume already clamped by setVolume().
     */
    private native final void native_setVolume(float volume);

    //--------------------
    // Utilities
    //--------------------
    static private void logd(String msg) {
        Log.d(TAG, msg);
    }

    static private void loge(String msg) {
        Log.e(TAG, msg);
    }

}
