// Stand-in for Google Mobile Ads (com.google.android.gms.ads.initialization.InitializationStatus):
// the stand-in has no adapters to report, so the status carries nothing.
package com.google.android.gms.ads.initialization;

/**
 * This is an empty class here, while the SDK's InitializationStatus is an interface with
 * getAdapterStatusMap.
 */
public class InitializationStatus {
}
