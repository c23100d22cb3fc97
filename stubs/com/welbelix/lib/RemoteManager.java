// Stand-in for the maker's remote settings server (not rebuilt): never in review unless a test sets it.
package com.welbelix.lib;

public class RemoteManager {
    private static final RemoteManager manager = new RemoteManager();
    private boolean inReview;

    public static RemoteManager sharedManager() {
        return manager;
    }

    public boolean inReview() {
        return inReview;
    }

    public void setInReview(boolean inReview) {
        this.inReview = inReview;
    }
}
