// Stand-in for the Google AdMob SDK's AdRequest: an empty request that AdView ignores.
package com.google.ads;

public class AdRequest {

    public AdRequest() {
    }
}
