// Stand-in for the ad service's SDK (not rebuilt): members that the app calls only.
package com.qq.e.ads.banner;

public enum ADSize {
    BANNER
}
