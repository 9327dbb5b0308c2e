/*
 * Stand-in for the radiostreams stream player (com.mosteknoloji.radiostreams): it opens the stream
 * URL (HTTP through HttpURLConnection, content: and file: through the ContentResolver), reports
 * CONNECTING, BUFFERING and PLAYING as the bytes arrive, ERROR when the stream fails and STOPPED
 * after stop() or at the end of the stream. No audio device is used: the bytes are read at the
 * pace of a 128 kbit/s stream and dropped.
 */
package com.mosteknoloji.radiostreams.core.radio;

import android.content.Context;
import android.media.AudioManager;
import android.net.Uri;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public final class Radio {

    public enum RadioState {
        RADIO_STATE_STOPPED, RADIO_STATE_CONNECTING, RADIO_STATE_BUFFERING, RADIO_STATE_PLAYING, RADIO_STATE_ERROR
    }

    /**
     * Gets every state change, on the player's own thread.
     */
    public interface StateListener {
        void onRadioStateChanged(Radio radio, RadioState state);
    }

    private static final int BYTES_PER_SECOND = 16_000;

    private final Context context;
    private final Uri uri;
    private final StateListener listener;
    private final int audioSessionId;
    private RadioState state = RadioState.RADIO_STATE_STOPPED;
    private volatile boolean stopped;
    private volatile Closeable input;

    public Radio(Context context, Uri uri, StateListener listener) {
        this.context = context.getApplicationContext();
        this.uri = uri;
        this.listener = listener;
        audioSessionId = ((AudioManager) context.getSystemService(Context.AUDIO_SERVICE)).generateAudioSessionId();
    }

    public int getAudioSessionId() {
        return audioSessionId;
    }

    /**
     * Starts reading the stream on a new thread.
     */
    public void play() {
        new Thread(this::run, "Radio").start();
    }

    /**
     * Closes the stream and reports STOPPED; no state follows.
     */
    public void stop() {
        setState(RadioState.RADIO_STATE_STOPPED);
        stopped = true;
        closeQuietly(input);
    }

    private void setState(RadioState newState) {
        synchronized (this) {
            if (stopped || state == newState) return;
            state = newState;
        }
        listener.onRadioStateChanged(this, newState);
    }

    private void run() {
        HttpURLConnection connection = null;
        try {
            setState(RadioState.RADIO_STATE_CONNECTING);
            InputStream in;
            String scheme = uri.getScheme();
            if ("http".equals(scheme) || "https".equals(scheme)) {
                connection = (HttpURLConnection) new URL(uri.toString()).openConnection();
                connection.setConnectTimeout(30_000);
                connection.setReadTimeout(30_000);
                if (connection.getResponseCode() / 100 != 2)
                    throw new IOException("HTTP " + connection.getResponseCode());
                in = connection.getInputStream();
            } else
                in = context.getContentResolver().openInputStream(uri);
            input = in;
            if (stopped) return;
            setState(RadioState.RADIO_STATE_BUFFERING);

            byte[] buffer = new byte[4096];
            long total = 0, start = 0;
            for (int n; (n = in.read(buffer)) >= 0 && !stopped; ) {
                if (total == 0) {
                    start = System.currentTimeMillis();
                    setState(RadioState.RADIO_STATE_PLAYING);
                }
                total += n;
                long wait = total * 1000 / BYTES_PER_SECOND - (System.currentTimeMillis() - start);
                if (wait > 0) Thread.sleep(wait);
            }
            // A stream that ends before any byte arrived has failed.
            setState(total > 0 ? RadioState.RADIO_STATE_STOPPED : RadioState.RADIO_STATE_ERROR);
        } catch (Throwable t) {
            setState(RadioState.RADIO_STATE_ERROR);
        } finally {
            closeQuietly(input);
            if (connection != null) connection.disconnect();
        }
    }

    private static void closeQuietly(Closeable c) {
        try {
            if (c != null) c.close();
        } catch (IOException ignored) {
        }
    }
}
