package pw.bribenix.mimw;

import android.media.AudioTrack;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAudioTrack;

/**
 * The host's audio device (robolectric.properties): it plays the written PCM at the track's rate in
 * real time, where Robolectric's own AudioTrack counts every written frame as played at once.
 */
@Implements(AudioTrack.class)
public class RealTimeAudioTrack extends ShadowAudioTrack {

    @RealObject
    private AudioTrack track;
    private long playedNanos;
    private long lastNanos = -1;

    @Implementation
    @Override
    protected void play() {
        super.play();
        played();
        lastNanos = System.nanoTime();
    }

    @Implementation
    protected void native_pause() {
        played();
        lastNanos = -1;
    }

    @Implementation
    protected void native_stop() {
        native_pause();
    }

    @Implementation
    @Override
    protected void flush() {
        super.flush();
        playedNanos = 0;
    }

    @Implementation
    @Override
    protected int getPlaybackHeadPosition() {
        return played();
    }

    /**
     * Frames played so far: the time playing, at most what was written.
     */
    private int played() {
        long now = System.nanoTime();
        if (lastNanos >= 0) playedNanos += now - lastNanos;
        lastNanos = lastNanos >= 0 ? now : -1;
        long written = super.getPlaybackHeadPosition();
        long frames = playedNanos * track.getSampleRate() / 1_000_000_000L;
        if (frames > written) {
            frames = written;
            playedNanos = written * 1_000_000_000L / track.getSampleRate();
        }
        return (int) frames;
    }
}
