/*
 * Touch version of the video player: it swaps in the mobile layouts, adds a seek bar that pauses
 * while dragged and seeks on release, and shows the info panel when the video is tapped. Its
 * delayedInfo and setTvProgress replace the base versions, so every refresh reads position and
 * duration into curD and maxD and draws them on the seek bar.
 */
package pw.bribenix.mimw;

import android.os.Bundle;
import android.os.Handler;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.SeekBar;

public class VclubPlayerMobile extends VclubPlayer {
    SeekBar tvSeekBar;
    protected void onCreate(Bundle savedInstanceState) {
        // Both are assigned before super.onCreate so they are in place while the base onCreate
        // runs.
        res_layout = R.layout.player_activity_mobile;
        info_layout_res = R.layout.program_info_layout_mobile;
        super.onCreate(savedInstanceState);
        tvSeekBar = findViewById(R.id.tvSeekBar);
        tvSeekBar.setVisibility(View.VISIBLE);
        tvSeekBar.setOnSeekBarChangeListener(TVSeek);
        // This okClick is the private field below, not the base one, so it replaces the listener
        // set in the base onCreate with one that logs exceptions from mediaPause.
        btnPause.setOnClickListener(okClick);
        btnPause.requestFocus();
        tvPlayerView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                delayedInfo();
            }
        });
        playerBottomBar.setVisibility(View.GONE);
        // The player is requested again with a plain Handler in place of tvProgressH.
        customMediaPlayer = CustomMediaPlayer.getInstance(mContext, new Handler());
    }

    private View.OnClickListener okClick = new View.OnClickListener() {
        public void onClick(View view) {
            try {
                mediaPause();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };
    public void onBackPressed() {
        if (archiveInfoProgramLayout.getVisibility() == View.VISIBLE) tvDescH.sendEmptyMessage(0);
        else super.onBackPressed();
    }
    /**
     * pos holds the latest bar value in ms; dragging pauses the player, and on release the player
     * seeks to pos and starts again.
     */
    private SeekBar.OnSeekBarChangeListener TVSeek = new SeekBar.OnSeekBarChangeListener() {
        int pos;
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            pos = progress;
            tvSeekBar.setProgress(pos);
        }
        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            try {
                customMediaPlayer.pause();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
        }
        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            tvSeekBar.setProgress(pos);
            // For example, releasing at 90000 seeks to 90 seconds; playerSeek leaves the screen
            // first only if the value reaches the current Unix time in seconds.
            playerSeek(pos);
            customMediaPlayer.start();
        }
    };

    /**
     * Uses the cached curD and maxD rather than asking the player, so callers must refresh them
     * first, as delayedInfo does.
     */
    protected void setTvProgress() {
        tvSeekBar.setMax(maxD);
        tvSeekBar.setProgress(curD);
        tvTextCurDuration.setText(DateUtils.formatElapsedTime(curD/1000));
    }
    /**
     * If the player throws while being read, the old curD and maxD are still drawn.
     */
    protected void delayedInfo() {
        try {
            curD = customMediaPlayer.getCurrentPosition();
            maxD = customMediaPlayer.getDuration();
        } catch (Exception e) {
            e.printStackTrace();
        }
        setTvProgress();
        // Unlike the base version, only the info layout is shown and hidden here; the bottom bar
        // stays hidden.
        if (this.archiveInfoProgramLayout.getVisibility() == View.GONE) {
            archiveInfoProgramLayout.setVisibility(View.VISIBLE);
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    archiveInfoProgramLayout.setVisibility(View.GONE);
                }
            }, 15000);
        }
    }

    /**
     * Posts the refresh to the looper of the calling thread rather than running it at once.
     */
    private void setVideoProgress()
    {
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                setTvProgress();
            }
        });
    }
    /**
     * Builds a listener that refreshes the cached times only while playing, then redraws and shows
     * the panel.
     */
    private View.OnClickListener onClickTVView() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getMediaDurations();
                setTvProgress();
                delayedInfo();
            }
        };
    }
}
