// Stand-in for the coolerfall download manager library: real HTTP GETs on a fixed thread pool, with
// retries, a network-type check and cancel; callbacks are posted to the main thread.
package com.coolerfall.download;

import android.content.Context;
import android.net.*;
import android.os.*;

import java.io.*;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.*;
import java.util.concurrent.atomic.AtomicInteger;

public class DownloadManager {
    private final Context context;
    private final ExecutorService pool;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final AtomicInteger nextId = new AtomicInteger(1);
    private final Map<Integer, Job> jobs = new ConcurrentHashMap<>();

    private DownloadManager(Context context, int threads) {
        this.context = context;
        pool = Executors.newFixedThreadPool(threads, r -> {
            Thread t = new Thread(r, "download");
            t.setDaemon(true);
            return t;
        });
    }

    public int add(DownloadRequest request) {
        Job job = new Job(nextId.getAndIncrement(), request);
        jobs.put(job.id, job);
        job.future = pool.submit(job);
        return job.id;
    }

    /** Stops a queued or running download; it gets no further callbacks. */
    public void cancel(int downloadId) {
        Job job = jobs.remove(downloadId);
        if (job == null) return;
        job.cancelled = true;
        if (job.future != null) job.future.cancel(true);
    }

    @SuppressWarnings("deprecation")
    private boolean networkAllowed(int allowedTypes) {
        NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        if (info == null || !info.isConnected()) return false;
        int type = info.getType() == ConnectivityManager.TYPE_WIFI ? DownloadRequest.NETWORK_WIFI : DownloadRequest.NETWORK_MOBILE;
        return (allowedTypes & type) != 0;
    }

    private class Job implements Runnable {
        final int id;
        final DownloadRequest request;
        volatile boolean cancelled;
        volatile Future<?> future;

        Job(int id, DownloadRequest request) { this.id = id; this.request = request; }

        /** Runs the callback on the main thread unless cancelled by then; a last one ends the job. */
        void post(boolean last, Runnable callback) {
            main.post(() -> {
                if (last) jobs.remove(id, this);
                if (!cancelled && request.callback != null) callback.run();
            });
        }

        @Override public void run() {
            DownloadCallback cb = request.callback;
            if (!networkAllowed(request.allowedNetworkTypes)) {
                post(true, () -> cb.onFailure(id, -1, "network type not allowed"));
                return;
            }
            File file = new File(request.destinationFilePath);
            boolean wrote = false;
            int status = -1;
            String message = "download failed";
            for (int attempt = 0; attempt <= request.retryTime && !cancelled; attempt++) {
                if (attempt > 0) {
                    try { Thread.sleep(request.retryIntervalMillis); } catch (InterruptedException e) { break; }
                }
                status = -1;
                HttpURLConnection connection = null;
                try {
                    connection = (HttpURLConnection) new URL(request.url).openConnection();
                    connection.setConnectTimeout(20000);
                    connection.setReadTimeout(20000);
                    status = connection.getResponseCode();
                    if (status / 100 != 2) {
                        message = "HTTP " + status;
                        continue;
                    }
                    long total = connection.getContentLengthLong();
                    post(false, () -> cb.onStart(id, total));
                    if (file.getParentFile() != null) file.getParentFile().mkdirs();
                    wrote = true;
                    long written = 0, lastProgress = System.currentTimeMillis();
                    try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                        byte[] buffer = new byte[8192];
                        for (int n; !cancelled && (n = in.read(buffer)) != -1; ) {
                            out.write(buffer, 0, n);
                            written += n;
                            if (System.currentTimeMillis() - lastProgress >= request.progressIntervalMillis) {
                                lastProgress = System.currentTimeMillis();
                                long soFar = written;
                                post(false, () -> cb.onProgress(id, soFar, total));
                            }
                        }
                    }
                    if (cancelled) break;
                    post(true, () -> cb.onSuccess(id, file.getAbsolutePath()));
                    return;
                } catch (IOException e) {
                    if (status / 100 == 2) status = -1;
                    message = e.toString();
                } finally {
                    if (connection != null) connection.disconnect();
                }
            }
            if (wrote) file.delete();
            int finalStatus = status;
            String finalMessage = message;
            if (!cancelled) post(true, () -> cb.onFailure(id, finalStatus, finalMessage));
        }
    }

    public static class Builder {
        private Context context;
        private int threadPoolSize = 3;

        public Builder context(Context context) { this.context = context; return this; }
        public Builder threadPoolSize(int size) { threadPoolSize = size; return this; }

        public DownloadManager build() {
            if (context == null) throw new IllegalStateException("context is required");
            return new DownloadManager(context.getApplicationContext(), threadPoolSize);
        }
    }
}
