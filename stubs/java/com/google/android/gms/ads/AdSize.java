// Stand-in for Google Mobile Ads' AdSize (stubs/, see README): only the banner size the app uses.
package com.google.android.gms.ads;

public final class AdSize {
    public static final AdSize BANNER = new AdSize();

    private AdSize() {
    }
}
