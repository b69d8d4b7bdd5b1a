package install.referrer;

import android.os.RemoteException;

/**
 * getReferrerDetails can throw RemoteException when the remote call fails.
 */
public abstract class InstallReferrerClient {
    public abstract void endConnection();

    public abstract ReferrerDetails getReferrerDetails() throws RemoteException;

    public abstract boolean isReady();
}
