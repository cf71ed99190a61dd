/*
 * Test listener that stores every callback in package-visible fields. Tests poll answered(), which
 * turns true once a file, an error or a cancel has arrived, and then inspect the fields.
 */
package com.pc.android.core.cache;

import com.pc.android.core.listener.DownloadListener;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/** A DownloadListener that keeps what it is told, for the tests. */
class Recorder implements DownloadListener {

    /**
     * Each onProgress percent is appended in arrival order, so tests can check that every value is
     * in range and that the last one is 100.
     */
    final List<Integer> progress = new ArrayList<>();
    File file;
    Boolean fromCache;
    IOException error;
    boolean started;
    boolean cancelled;

    boolean answered() {
        return file != null || error != null || cancelled;
    }

    @Override
    public void onStart() {
        started = true;
    }

    @Override
    public void onProgress(int percent) {
        progress.add(percent);
    }

    @Override
    public void onComplete(String url, File file, boolean fromCache) {
        this.file = file;
        this.fromCache = fromCache;
    }

    @Override
    public void onError(IOException e) {
        error = e;
    }

    @Override
    public void onCancel() {
        cancelled = true;
    }
}
