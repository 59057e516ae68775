/*
 * Set-top-box player driven by remote keys. onCreate sets the STB layouts before the base setup.
 * Play and pause keys are consumed on key down and acted on once, on key up, through mediaPause.
 * Right or fast-forward and left or rewind seek by the short delta, up and down by the long one,
 * and each seek shows the seek amount and the info panel. Backward seeks stop at 0. Center, Enter
 * and Info only set the init flag on their first press, and on later presses refresh the durations
 * and show the info.
 */
package pw.bribenix.mimw;

import android.os.Bundle;
import android.view.KeyEvent;

// STB specific implementation of player activity
public class TVPlayerSTB extends TVPlayer {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        res_layout = R.layout.player_activity;
        setInfo_layout_res(R.layout.program_info_layout);
        super.onCreate(savedInstanceState);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            // media key events caught to prevent default media buttons behaviour
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
            case KeyEvent.KEYCODE_MEDIA_PAUSE:
                // Consuming both keys on down leaves onKeyUp as the only handler, so each press
                // toggles pause once.
                return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_RIGHT:
            case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
                seekTimeOSD(getSeekFwdDelta());
                playerSeek(getPlayerPosition() + getSeekFwdDelta());
                // Forward seeks store the new position and redraw progress before delayedInfo;
                // backward seeks leave this to delayedInfo.
                setCurD(getPlayerPosition());
                setTvProgress();
                delayedInfo();
                return true;

            case KeyEvent.KEYCODE_DPAD_LEFT:
            case KeyEvent.KEYCODE_MEDIA_REWIND:
                seekTimeOSD(-getSeekFwdDelta());
                // Stops at 0 instead of going negative: with position 5000 and delta 10000 the
                // seek goes to 0, not -5000.
                if (getPlayerPosition() > getSeekFwdDelta()) {
                    playerSeek(getPlayerPosition() - getSeekFwdDelta());
                } else {
                    playerSeek(0);
                }
                delayedInfo();
                return true;

            case KeyEvent.KEYCODE_DPAD_UP:
                seekTimeOSD(getSeekFFwdDelta());
                playerSeek(getPlayerPosition() + getSeekFFwdDelta());
                setCurD(getPlayerPosition());
                setTvProgress();
                delayedInfo();
                return true;

            case KeyEvent.KEYCODE_DPAD_DOWN:
                seekTimeOSD(-getSeekFFwdDelta());
                if (getPlayerPosition() > getSeekFFwdDelta()) {
                    playerSeek(getPlayerPosition() - getSeekFFwdDelta());
                } else {
                    playerSeek(0);
                }
                delayedInfo();
                return true;

            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_ENTER:
            case KeyEvent.KEYCODE_INFO:
                // The first press only sets the flag; the info panel appears from the second press
                // on.
                if(getInitstarted()) {
                    getMediaDurations();
                    setTvProgress();
                    delayedInfo();
                } else {
                    setInitstarted(true);
                }
                return true;

            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
            case KeyEvent.KEYCODE_MEDIA_PAUSE:
                mediaPause();
                return true;
        }
        // Any other key gets the default handling.
        return super.onKeyUp(keyCode, event);
    }
}
