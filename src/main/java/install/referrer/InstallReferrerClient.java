package install.referrer;

import android.content.Context;
import android.os.RemoteException;

/**
 * getReferrerDetails can throw RemoteException when the remote call fails.
 */
public abstract class InstallReferrerClient {
    public static Builder newBuilder(Context context) {
        return new Builder(context);
    }

    public abstract void startConnection(InstallReferrerStateListener listener);

    public abstract void endConnection();

    public abstract ReferrerDetails getReferrerDetails() throws RemoteException;

    public abstract boolean isReady();

    public static final class Builder {
        private final Context context;

        private Builder(Context context) {
            this.context = context;
        }

        public InstallReferrerClient build() {
            return new InstallReferrerClientImpl(this.context);
        }
    }
}
