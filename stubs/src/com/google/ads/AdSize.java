// Stand-in for the Google AdMob SDK's AdSize: only the SMART_BANNER constant the app names.
package com.google.ads;

public class AdSize {

    public static final AdSize SMART_BANNER = new AdSize();

    private AdSize() {
    }
}
