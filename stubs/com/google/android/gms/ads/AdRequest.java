// Stand-in for the ad SDK's AdRequest: ads are a service these machines lack.
package com.google.android.gms.ads;

public final class AdRequest {
    public static final class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
