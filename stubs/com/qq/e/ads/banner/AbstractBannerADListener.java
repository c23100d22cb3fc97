// Stand-in for the ad service's SDK (not rebuilt): members that the app calls only.
package com.qq.e.ads.banner;

public abstract class AbstractBannerADListener {
    public abstract void onNoAD(int errorCode);

    public abstract void onADReceiv();
}
