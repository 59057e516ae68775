/*
 * Mobile player built on TVPlayer with touch controls. onCreate sets the mobile layouts before the
 * base setup, then wires a seek bar, the pause button and a tap on the player view. A tap calls
 * delayedInfo, which reads position and duration from the media player, updates the seek bar and
 * elapsed time, and shows the program info panel for 15 seconds. Dragging the seek bar pauses
 * playback, and on release seeks to the last reported progress and starts again. gePlayerUrl
 * fetches the program URL through MWApi on a worker thread and waits for it.
 */
package pw.bribenix.mimw;

import android.os.Bundle;
import android.os.Handler;
import android.text.format.DateUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;

// Mobile (non stb) specific implementation of player activity
public class TVPlayerMobile extends TVPlayer {

    SeekBar tvSeekBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout fields are set first so they are already in place when super.onCreate runs.
        res_layout = R.layout.player_activity_mobile;
        setInfo_layout_res(R.layout.program_info_layout_mobile);
        super.onCreate(savedInstanceState);

        tvSeekBar = findViewById(R.id.tvSeekBar);
        tvSeekBar.setVisibility(View.VISIBLE);

        tvSeekBar.setOnSeekBarChangeListener(TVSeek());

        getBtnPause().setOnClickListener(okClick());
        getBtnPause().requestFocus();

        getTvPlayerView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                delayedInfo();
            }
        });

        getPlayerBottomBar().setVisibility(View.GONE);
    }

    // resolves the program URL on a worker thread and waits for it
    @Override
    public String gePlayerUrl() {
        // A one-element array lets the anonymous Runnable write its result, since a captured local
        // must stay effectively final.
        final String[] realUrl = new String[1];
        Thread tvProgramURLThread = new Thread(new Runnable() {
            @Override
            public void run() {
                realUrl[0] = new MWApi().GetTVProgramURL(
                        getIntent().getStringExtra("ch_id"),
                        getIntent().getStringExtra("prg_id"));
            }
        });
        tvProgramURLThread.start();

        // Spins until the worker ends, so the caller blocks for the whole request; the thread's
        // end makes the value written to realUrl[0] visible here.
        while (tvProgramURLThread.isAlive()) { }

        return realUrl[0];
    }

    @Override
    public void onBackPressed() {
        if(getArchiveInfoProgramLayout().getVisibility() == View.VISIBLE) {
            // While the info panel is shown, Back sends message 0 to the description handler
            // instead of leaving the activity.
            getTvDescH().sendEmptyMessage(0);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void setTvProgress() {
        // Max is set before progress because SeekBar clamps progress to the current max.
        tvSeekBar.setMax(getMaxD());
        tvSeekBar.setProgress(getCurD());

        // Positions are in milliseconds and formatElapsedTime takes seconds, so 125000 becomes 125
        // and shows as 02:05.
        getTvTextCurDuration().setText(DateUtils.formatElapsedTime(getCurD()/1000));
    }

    // shows the program info and hides it again after a delay
    @Override
    public void delayedInfo() {
        // If the player is not in a state that allows these reads, the exception is printed and
        // the previous values are shown.
        try {
            setCurD(getMp().getCurrentPosition());
            setMaxD(getMp().getDuration());
        } catch (Exception e) {
            e.printStackTrace();
        }

        setTvProgress();

        // The hide is only scheduled when the panel was hidden, so taps while it is visible add no
        // timers and it still hides 15000 ms after it first appeared.
        if(getArchiveInfoProgramLayout().getVisibility() == View.GONE) {
            getArchiveInfoProgramLayout().setVisibility(View.VISIBLE);
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    getArchiveInfoProgramLayout().setVisibility(View.GONE);
                }
             }, 15000);
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // Returns without calling the base method, so focus changes trigger nothing here.
        return;
    }

    @Override
    public void setVideoProgress() {
        // new Handler() uses the calling thread's looper, so setTvProgress runs after the current
        // message finishes.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                setTvProgress();
            }
        });
    }

    private View.OnClickListener okClick() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    mediaPause();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        };
    }

    private View.OnClickListener onClickTVView() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getMediaDurations();
                setTvProgress();
                delayedInfo();
            }
        };
    }

    private View.OnTouchListener TouchSeek() {
        return new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return false;
            }
        };
    }

    private SeekBar.OnSeekBarChangeListener TVSeek() {
        return new SeekBar.OnSeekBarChangeListener() {

            // Holds the last progress reported, whether it came from the user or from
            // setTvProgress; this is the value seeked to on release.
            int position;

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                position = progress;
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                try {
                    getMp().pause();
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                try {
                    // Seeks before start so playback resumes at the dragged position; an
                    // IllegalStateException from either call is only printed.
                    playerSeek(position);
                    getMp().start();
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                }
            }
        };
    }
}
