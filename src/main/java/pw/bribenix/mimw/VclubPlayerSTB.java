/*
 * Remote-control version of the video player for set-top boxes: key releases toggle pause, seek by
 * 30 seconds or 5 minutes, or show the info panel. Each seek key also shows a running seek total
 * on screen; presses less than a second apart add up, and a later press starts a new total.
 */
package pw.bribenix.mimw;

import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.KeyEvent;

public class VclubPlayerSTB extends VclubPlayer {
    protected void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate so it is in place while the base onCreate runs.
        res_layout = R.layout.player_activity;
        super.onCreate(savedInstanceState);
    }
    /**
     * Play/pause toggles, pause only pauses; left/rewind and right/fast forward seek 30 s, up and
     * down 5 min; centre and info show the info panel.
     */
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        switch(keyCode) {
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                mediaPause();
                return true;
            case KeyEvent.KEYCODE_MEDIA_PAUSE:
                // Pauses the player directly, so unlike mediaPause the pause marker and button
                // labels do not change.
                customMediaPlayer.pause();
                return true;
            case KeyEvent.KEYCODE_DPAD_LEFT: case KeyEvent.KEYCODE_MEDIA_REWIND:
                seekTimeOSD(-seek_fwd_delta);
                // Targets under zero become 0; for example, at 20000 ms a left press seeks to 0,
                // while at 50000 ms it seeks to 20000.
                if (customMediaPlayer.getCurrentPosition() > seek_fwd_delta) {
                    curD = customMediaPlayer.getCurrentPosition() - seek_fwd_delta;
                    customMediaPlayer.seekTo(curD);
                } else customMediaPlayer.seekTo(0);
                delayedInfo();
                return true;
            case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD: case KeyEvent.KEYCODE_DPAD_RIGHT:
                seekTimeOSD(seek_fwd_delta);
                // Seeks forward from the current position with no comparison to the duration.
                curD = customMediaPlayer.getCurrentPosition() + seek_fwd_delta;
                customMediaPlayer.seekTo(curD);
                setTvProgress();
                delayedInfo();
                return true;
            case KeyEvent.KEYCODE_DPAD_UP:
                seekTimeOSD(seek_ffwd_delta);
                curD = customMediaPlayer.getCurrentPosition() + seek_ffwd_delta;
                customMediaPlayer.seekTo(curD);
                setTvProgress();
                delayedInfo();
                return true;
            case KeyEvent.KEYCODE_DPAD_DOWN:
                seekTimeOSD(-seek_ffwd_delta);
                // Same floor at 0 as the left key, with the 5-minute step; curD is then refreshed
                // by delayedInfo.
                if (customMediaPlayer.getCurrentPosition() > seek_ffwd_delta) {
                    customMediaPlayer.seekTo(customMediaPlayer.getCurrentPosition() - seek_ffwd_delta);
                } else customMediaPlayer.seekTo(0);
                delayedInfo();
                return true;
            // Center and Info both refresh the cached times while playing, redraw the bar and show
            // the info panel.
            case KeyEvent.KEYCODE_DPAD_CENTER:
                getMediaDurations();
                setTvProgress();
                delayedInfo();
                return true;
            case KeyEvent.KEYCODE_INFO:
                getMediaDurations();
                setTvProgress();
                delayedInfo();
                return true;
            default:
                return super.onKeyUp(keyCode, event);
        }
    }
    /**
     * Builds the on-screen seek total; time is a signed step in milliseconds.
     */
    protected void seekTimeOSD(int time) {
        long now = System.currentTimeMillis();
        // Within one second of the previous press the step is added, otherwise it starts a new
        // total; for example, two right presses 400 ms apart give 60000 and show +01:00.
        if (now - seek_start_time < seek_waiting_time)
            seek_time += time;
        else
            seek_time = time;
        seek_start_time = now;
        long shown = seek_time;
        String s = "+";
        if (seek_time < 0) {
            shown = -seek_time;
            s = "-";
        }
        // The sign is shown separately from the absolute value, so a single left press shows
        // -00:30.
        setOSDText(s + DateUtils.formatElapsedTime(shown / 1000));
    }
}
