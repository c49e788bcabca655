/*
 * Part of the stand-ins of stubs/: Robolectric calls every ShadowProvider that META-INF/services names
 * between tests. This one clears the native stand-ins and runs AudioSourceManager's static initialiser
 * again, so each test finds them as a newly started process would.
 */
package headunit.stubs;

import android.media.AudioSourceManager;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;

import org.robolectric.internal.ClassTracker;
import org.robolectric.internal.ShadowProvider;
import org.robolectric.internal.bytecode.RobolectricInternals;

public class StandInReset implements ShadowProvider {
    @Override
    public void reset(ClassTracker classTracker) {
        ShadowAudioSourceManager.reset();
        ShadowHostlessTrack.reset();
        ShadowPersistService.reset();
        if (classTracker.isClassLoaded(AudioSourceManager.class.getName())) {
            try {
                RobolectricInternals.performStaticInitialization(AudioSourceManager.class);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    @Override
    public String[] getProvidedPackageNames() {
        return new String[0];
    }

    @Override
    public Collection<Map.Entry<String, String>> getShadows() {
        return Collections.emptyList();
    }
}
