// Stand-in for the WeChat app (not rebuilt): it keeps the last image request it was handed.
package com.welbelix.lib;

public class WeixinManager {
    private static final WeixinManager manager = new WeixinManager();
    public String lastImagePath;
    public byte[] lastThumbData;
    public boolean lastToSquare;

    public static WeixinManager sharedManager() {
        return manager;
    }

    /**
     * Only records the request here. Title and description are ignored, and nothing reaches
     * WeChat.
     */
    public void sendImageReqToWeixin(String imagePath, byte[] thumbData, String title, String description) {
        keep(imagePath, thumbData, false);
    }

    public void sendImageReqToSquare(String imagePath, byte[] thumbData, String title, String description) {
        keep(imagePath, thumbData, true);
    }

    private void keep(String imagePath, byte[] thumbData, boolean toSquare) {
        lastImagePath = imagePath;
        lastThumbData = thumbData;
        lastToSquare = toSquare;
    }
}
