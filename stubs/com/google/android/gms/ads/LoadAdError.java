// Stand-in for Google Mobile Ads, which the registries here do not serve: the error every load reports.
package com.google.android.gms.ads;

public class LoadAdError {
}
