// Stand-in for Google Mobile Ads (com.google.android.gms.ads.LoadAdError): the app only learns
// that loading failed, so the error carries nothing.
package com.google.android.gms.ads;

public final class LoadAdError {
}
