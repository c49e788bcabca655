/*
 * Stand-in for the platform's audio system service, as far as AudioSourceManager calls it back: it builds
 * the broadcast-host AudioSourceManager and turns the middleware's device and last-source callbacks into
 * broadcasts. The platform's focus handling is not rebuilt: source changes are only logged.
 */
package android.media;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.ArrayList;

public class AudioService extends IAudioService.Stub {
    private static final String TAG = "AudioService";

    private final Context mContext;
    private final AudioSourceManager mAudioSourceManager;

    public AudioService(Context context) {
        mContext = context;
        mAudioSourceManager = new AudioSourceManager(this);
    }

    public void processSourceChange(String pkg, int action) {
        Log.d(TAG, "processSourceChange pkg:" + pkg + ", action:" + action);
    }

    public void processSourceDeviceChange(int id, int state) {
        Intent intent = new Intent(AudioSourceManager.AUDIO_SOURCE_DEVICE_CHANGED_ACTION);
        intent.putExtra(AudioSourceManager.AUDIO_SOURCE_DEVICE_CHANGED_ID, id);
        intent.putExtra(AudioSourceManager.AUDIO_SOURCE_DEVICE_CHANGED_STATE, state);
        mContext.sendBroadcast(intent);
    }

    @Override
    public void processLastSourceRestore(int result) {
        if (result != AudioSourceManager.AUDIO_SOURCE_RESTORE_START) {
            Log.d(TAG, "processLastSourceRestore result:" + result);
            return;
        }
        ArrayList<AudioSourceManager.LastSource> lastSources = new ArrayList<>();
        if (mAudioSourceManager.getLastSource(lastSources) != AudioSourceManager.AUDIO_SOURCE_SUCCESS
                || lastSources.isEmpty()) {
            Log.d(TAG, "processLastSourceRestore: no last source");
            return;
        }
        AudioSourceManager.LastSource last = lastSources.get(0);
        Intent intent = new Intent(AudioSourceManager.AUDIO_SOURCE_LAST_SORUCE_ACTION);
        intent.putExtra(AudioSourceManager.AUDIO_SOURCE_LAST_SORUCE_ID, last.sourceId);
        intent.putExtra(AudioSourceManager.AUDIO_SOURCE_LAST_SORUCE_PARAM1, last.param1);
        intent.putExtra(AudioSourceManager.AUDIO_SOURCE_LAST_SORUCE_PARAM2, last.param2);
        intent.putExtra(AudioSourceManager.AUDIO_SOURCE_LAST_SORUCE_PARAM3, last.param3);
        intent.putExtra(AudioSourceManager.AUDIO_SOURCE_LAST_SORUCE_PARAM4, last.param4);
        intent.putExtra(AudioSourceManager.AUDIO_SOURCE_LAST_SORUCE_PARAM5, last.param5);
        mContext.sendBroadcast(intent);
    }
}
