// Stand-in for Google Mobile Ads (com.google.android.gms.ads), written from the app's calls:
// the app overrides only onAdClosed.
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdClosed() {
    }
}
