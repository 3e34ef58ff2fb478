// Stand-in for Google Mobile Ads (com.google.android.gms.ads), written from the app's calls:
// a request carries nothing; nothing is fetched.
package com.google.android.gms.ads;

public class AdRequest {

    public static class Builder {

        public Builder addTestDevice(String deviceId) {
            return this;
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
