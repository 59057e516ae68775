/*
 * Imitates ijkplayer's player without decoding anything: prepareAsync requests the source over
 * HTTP on a new thread, then reports the outcome on the main looper, and the play position is
 * reckoned from elapsed realtime.
 */
package tv.danmaku.ijk.media.player;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.SurfaceHolder;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Stand-in for ijkplayer's IjkMediaPlayer with only the members CustomMediaPlayer calls. It decodes
 * nothing: prepareAsync opens the data source and reports prepared (or an error when the source
 * cannot be opened) on the main looper; play, pause and seek keep the position on the clock. The
 * duration comes from a WAV source's header, otherwise it is 0.
 */
public class IjkMediaPlayer implements IMediaPlayer {

    public static final int OPT_CATEGORY_FORMAT = 1;
    public static final int MEDIA_ERROR_IO = -1004;

    private final Handler events = new Handler(Looper.getMainLooper());
    private OnPreparedListener onPrepared;
    private OnCompletionListener onCompletion;
    private OnErrorListener onError;
    private OnVideoSizeChangedListener onVideoSizeChanged;
    private String dataSource;
    private volatile boolean prepared;
    private volatile boolean playing;
    private volatile long duration;
    private long position;
    private long playingSince;

    /**
     * Every option is ignored here, whereas the library's player hands each option to its native
     * core.
     */
    public void setOption(int category, String name, String value) {
    }

    public void setWakeMode(Context context, int mode) {
    }

    /**
     * Renders nothing, whereas the library's player draws video onto the holder's surface.
     */
    public void setDisplay(SurfaceHolder holder) {
    }

    public void setOnPreparedListener(OnPreparedListener listener) {
        onPrepared = listener;
    }

    public void setOnCompletionListener(OnCompletionListener listener) {
        onCompletion = listener;
    }

    public void setOnErrorListener(OnErrorListener listener) {
        onError = listener;
    }

    public void setOnVideoSizeChangedListener(OnVideoSizeChangedListener listener) {
        // The listener is stored but never called, unlike the library's player, which reports
        // video dimensions through it.
        onVideoSizeChanged = listener;
    }

    public void setDataSource(String path) {
        dataSource = path;
    }

    public String getDataSource() {
        return dataSource;
    }

    public void prepareAsync() {
        final String source = dataSource;
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL(source).openConnection();
                    if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
                        throw new IOException("HTTP " + connection.getResponseCode());
                    duration = wavDuration(connection.getInputStream(), connection.getContentLengthLong());
                    connection.disconnect();
                    post(true);
                } catch (Exception e) {
                    post(false);
                }
            }
        }).start();
    }

    private void post(final boolean ok) {
        events.post(new Runnable() {
            @Override
            public void run() {
                prepared = ok;
                if (ok && onPrepared != null) onPrepared.onPrepared(IjkMediaPlayer.this);
                if (!ok && onError != null) onError.onError(IjkMediaPlayer.this, MEDIA_ERROR_IO, 0);
            }
        });
    }

    /**
     * Milliseconds of PCM data from a RIFF/WAVE header: data bytes over the byte rate.
     */
    private static long wavDuration(InputStream in, long length) throws IOException {
        byte[] header = new byte[44];
        new DataInputStream(in).readFully(header);
        in.close();
        if (header[0] != 'R' || header[8] != 'W') return 0;
        long byteRate = (header[28] & 0xff) | (header[29] & 0xff) << 8 | (header[30] & 0xff) << 16
                | (long) (header[31] & 0xff) << 24;
        return byteRate > 0 ? (length - 44) * 1000 / byteRate : 0;
    }

    public synchronized void start() {
        if (!prepared) throw new IllegalStateException("not prepared");
        if (!playing) {
            playingSince = SystemClock.elapsedRealtime();
            playing = true;
        }
    }

    public synchronized void pause() {
        position = getCurrentPosition();
        playing = false;
    }

    public synchronized void stop() {
        pause();
        prepared = false;
    }

    public synchronized void reset() {
        stop();
        position = 0;
        duration = 0;
        dataSource = null;
    }

    public void release() {
        reset();
    }

    public boolean isPlaying() {
        return playing;
    }

    public synchronized void seekTo(long msec) {
        position = Math.max(0, duration > 0 ? Math.min(msec, duration) : msec);
        playingSince = SystemClock.elapsedRealtime();
    }

    public synchronized long getCurrentPosition() {
        long pos = position + (playing ? SystemClock.elapsedRealtime() - playingSince : 0);
        return duration > 0 ? Math.min(pos, duration) : pos;
    }

    public long getDuration() {
        return duration;
    }

    /**
     * This is always 0, whereas the library returns the decoded video's width.
     */
    public int getVideoWidth() {
        return 0;
    }

    public int getVideoHeight() {
        return 0;
    }
}
