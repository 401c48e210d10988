// Stand-in for the Google AdMob SDK's AdView: an empty view that loads and shows no ad.
package com.google.ads;

import android.app.Activity;
import android.view.View;

public class AdView extends View {

    public AdView(Activity activity, AdSize adSize, String adUnitId) {
        super(activity);
        // Hidden from the start, so it takes no layout space; the SDK's AdView stays visible.
        setVisibility(View.GONE);
    }

    public void loadAd(AdRequest request) {
    }
}
