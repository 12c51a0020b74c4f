// Stand-in for Google Mobile Ads, which the registries here do not serve: no ad network is reached.
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {
    public static void initialize(Context context) {
    }
}
