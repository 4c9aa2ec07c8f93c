package com.elvenor.advlib.__remote__.core.clicache.videocache;

/**
 * A cache that a player reads videos through: getCacheBaseUrl gives the URL to play instead of the video's own.
 */
public interface VideoCache {
    void prepare();

    /**
     * @return 1 when ready, -1 when it failed or was terminated, 0 before prepare
     */
    int getCliCashStatus();

    void terminate();

    String getCacheBaseUrl(String url);
}
