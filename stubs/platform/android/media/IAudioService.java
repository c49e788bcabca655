/*
 * Stand-in for the platform's audio service binder interface (IAudioService, as this platform extends it):
 * only what AudioSourceManager calls. Under Robolectric the framework jar's own IAudioService is loaded in
 * its place, and that one lacks processLastSourceRestore.
 */
package android.media;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IAudioService extends IInterface {
    String DESCRIPTOR = "android.media.IAudioService";

    void processLastSourceRestore(int result) throws RemoteException;

    abstract class Stub extends Binder implements IAudioService {
        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /** Answers the local interface behind the binder, or null. */
        public static IAudioService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface local = obj.queryLocalInterface(DESCRIPTOR);
            // A binder with no local interface gives null in this stub, unlike an AIDL-generated
            // Stub, which wraps it in a Proxy.
            return local instanceof IAudioService ? (IAudioService) local : null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
