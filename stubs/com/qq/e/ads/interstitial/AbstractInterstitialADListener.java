// Stand-in for the ad service's SDK (not rebuilt): members that the app calls only.
package com.qq.e.ads.interstitial;

public abstract class AbstractInterstitialADListener {
    public abstract void onNoAD(int errorCode);

    public abstract void onADReceive();
}
