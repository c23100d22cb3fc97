// Stand-in for the ad service's SDK (not rebuilt): an empty banner that never has an ad.
package com.qq.e.ads.banner;

import android.app.Activity;
import android.widget.FrameLayout;

public class BannerView extends FrameLayout {
    private AbstractBannerADListener listener;

    public BannerView(Activity activity, ADSize size, String appId, String posId) {
        super(activity);
    }

    public void setRefresh(int seconds) {
    }

    public void setADListener(AbstractBannerADListener listener) {
        this.listener = listener;
    }

    /** Answers that there is no ad. */
    public void loadAD() {
        if (listener != null) {
            listener.onNoAD(0);
        }
    }
}
