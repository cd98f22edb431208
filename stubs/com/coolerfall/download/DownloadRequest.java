// Stand-in for the coolerfall download manager library: what to download, where to, and how to retry.
package com.coolerfall.download;

import java.util.concurrent.TimeUnit;

public class DownloadRequest {
    public static final int NETWORK_MOBILE = 1, NETWORK_WIFI = 2;

    String url, destinationFilePath;
    int retryTime, allowedNetworkTypes = NETWORK_MOBILE | NETWORK_WIFI;
    long retryIntervalMillis = 1000, progressIntervalMillis = 100;
    DownloadCallback callback;

    public static class Builder {
        private final DownloadRequest r = new DownloadRequest();

        public Builder url(String url) { r.url = url; return this; }
        public Builder retryTime(int retryTime) { r.retryTime = retryTime; return this; }
        public Builder retryInterval(long interval, TimeUnit unit) { r.retryIntervalMillis = unit.toMillis(interval); return this; }
        public Builder progressInterval(long interval, TimeUnit unit) { r.progressIntervalMillis = unit.toMillis(interval); return this; }
        public Builder destinationFilePath(String path) { r.destinationFilePath = path; return this; }
        public Builder allowedNetworkTypes(int types) { r.allowedNetworkTypes = types; return this; }
        public Builder downloadCallback(DownloadCallback callback) { r.callback = callback; return this; }

        public DownloadRequest build() {
            if (r.url == null || r.destinationFilePath == null)
                throw new IllegalArgumentException("url and destinationFilePath are required");
            return r;
        }
    }
}
