/*
 * Plays one video, chosen by the extras of the launching intent, on a full-screen surface. A
 * loading spinner, a one-line on-screen text and a program info panel appear over the picture.
 * onCreate binds the views, gets the shared CustomMediaPlayer, attaches it to the surface once the
 * surface exists, and starts playerThread. That thread fetches the stream URL from MWApi, prepares
 * the player, waits for playback, then posts back to the main thread to fill in the panel and hide
 * the spinner. Position and duration are cached in curD and maxD, which the lifecycle methods, the
 * pause toggle and the subclasses read and write.
 */
package pw.bribenix.mimw;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.format.DateUtils;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

/**
 * Base player screen; subclasses pick the layout and add touch or remote-key controls on top of
 * the shared playback and panel logic here.
 */
public class VclubPlayer extends ActivityTemplate {
    public CustomMediaPlayer customMediaPlayer;
    /**
     * seek_time is the seek total shown on screen, seek_start_time is when the last seek key came,
     * and seek_waiting_time is the window in ms within which seeks add up.
     */
    long
            seek_time = 0,
            seek_start_time,
            seek_waiting_time = 1000,
            time_from,
            time_to;
    /**
     * Seek steps in milliseconds: 30000 is 30 seconds, 300000 is 5 minutes.
     */
    final int
            seek_fwd_delta = 30000,
            seek_ffwd_delta = 300000;

    SurfaceHolder sh;
    SurfaceView surfaceView;
    /**
     * Set by onPause so that onResume knows to restart playback.
     */
    boolean isPaused;

    TextView tvPlayerControl;
    ProgressBar tvProgress;
    ProgressBar tvCurDuration;
    TextView
            tvChannelName,
            tvCurName,
            tvCurDescr,
            tvTextDuration,
            tvTextCurDuration,
            isRecord,
            tvPause;
    SurfaceView tvPlayerView;
    ImageView chLogo;
    LinearLayout
            archiveInfoProgramLayout,
            playerBottomBar;

    Button
            btnPause,
            btnStop,
            btnDescrF1,
            btnDescrF2,
            btnDescrF3,
            btnDescrF4;
    Intent
            intent;
    public int
            layoutResource,
            infoResource;
    /**
     * curD and maxD hold position and duration in milliseconds as the player reports them;
     * playerThread seeks to curD once playback starts.
     */
    int
            info_layout_res,
            curD,
            maxD;

    /**
     * Compares the target with the current Unix time in seconds and leaves the screen when it is
     * at or past it; the seek is still attempted afterwards, and an IllegalStateException from the
     * player is only logged.
     */
    protected void playerSeek(int curD) {
        if (curD >= (int) (System.currentTimeMillis() / 1000))
            super.onBackPressed();
        try {
            customMediaPlayer.seekTo(curD);
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    MWApi tvapi;
    String videoID, videoFID, prgname, prgdescr;
    /**
     * Layout selection happens in the base class, so subclasses set res_layout before calling
     * this; every findViewById below needs that layout in place.
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        tvPlayerControl = findViewById(R.id.tvPlayerControl);
        intent = getIntent();
        tvPlayerView = findViewById(R.id.tvPlayerView);
        tvProgress = findViewById(R.id.tvProgress);
        archiveInfoProgramLayout = findViewById(R.id.archiveInfoProgramLayout);
        tvCurDuration = findViewById(R.id.tvCurDuration);
        tvTextCurDuration = findViewById(R.id.tvTextCurDuration);
        tvCurName = findViewById(R.id.tvCurName);
        tvTextDuration = findViewById(R.id.tvTextDuration);
        tvCurDescr = findViewById(R.id.tvCurDescr);
        tvPause = findViewById(R.id.tvPause);

        btnPause = findViewById(R.id.btnF1);
        btnPause.setText(getResources().getString(R.string.textBtnPause));
        btnPause.setVisibility(View.VISIBLE);
        btnPause.setFocusable(true);
        btnPause.setOnClickListener(okClick);
        btnPause.requestFocus();

        // tvProgressH is handed to the player so it can be given messages that switch the loading
        // spinner.
        customMediaPlayer = CustomMediaPlayer.getInstance(mContext, tvProgressH);

        tvapi = new MWApi();

        sh = tvPlayerView.getHolder();
        sh.setSizeFromLayout();
        // The display can only be attached once the surface exists, so it is set in
        // surfaceCreated; onResume sets it again after the activity comes back.
        sh.addCallback(new SurfaceHolder.Callback() {
            public void surfaceCreated(SurfaceHolder sh) {
                customMediaPlayer.setDisplay(VclubPlayer.this.sh);
            }
            public void surfaceChanged(SurfaceHolder sh, int format, int w, int h) {}
            public void surfaceDestroyed(SurfaceHolder holder) {}
        });

        playerBottomBar = findViewById(R.id.playerBottomBar);
        btnDescrF1 = findViewById(R.id.btnDescF1);
        btnDescrF2 = findViewById(R.id.btnDescF2);
        btnDescrF3 = findViewById(R.id.btnDescF3);
        btnDescrF4 = findViewById(R.id.btnDescF4);
        btnDescrF1.setText(R.string.seek1);
        btnDescrF1.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_left_right, 0, 0, 0);
        btnDescrF2.setText(R.string.seek2);
        btnDescrF2.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_up_down, 0, 0, 0);
        btnDescrF3.setText(R.string.textBtnPause);
        btnDescrF3.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_ok_action, 0, 0, 0);
        btnDescrF4.setText(R.string.Exit);
        btnDescrF4.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_back, 0, 0, 0);

        prgname = intent.getStringExtra("Name");
        prgdescr = intent.getStringExtra("Desc");
        videoID = intent.getStringExtra("VID");
        videoFID = intent.getStringExtra("VFID");
        tvCurName.setText(prgname);
        tvCurDescr.setText(prgdescr);

        // Message 1 shows the spinner; playerThread sends 0 to hide it once playback has begun.
        tvProgressH.sendEmptyMessage(1);
        playerThread.start();
    }

    /**
     * All three handlers use the main looper, so playerThread and other threads can change view
     * visibility through them; what 1 shows, 0 hides, and other codes are ignored.
     */
    Handler tvProgressH = new Handler(Looper.getMainLooper()) {
        public void handleMessage(Message msg) {
            if (msg.what == 1) tvProgress.setVisibility(View.VISIBLE);
            else if (msg.what == 0) tvProgress.setVisibility(View.GONE);
        }
    };
    Handler tvControlsH = new Handler(Looper.getMainLooper()) {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    tvPlayerControl.setVisibility(View.VISIBLE);
                    break;
                case 0:
                    tvPlayerControl.setVisibility(View.GONE);
                    break;
            }
        }
    };
    Handler tvDescH = new Handler(Looper.getMainLooper()) {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    archiveInfoProgramLayout.setVisibility(View.VISIBLE);
                    playerBottomBar.setVisibility(View.VISIBLE);
                    break;
                case 0:
                    archiveInfoProgramLayout.setVisibility(View.GONE);
                    playerBottomBar.setVisibility(View.GONE);
                    break;
            }
        }
    };

    /**
     * Created with the activity and started once in onCreate; a Thread can only be started once,
     * so a new activity instance is needed to play again.
     */
    public Thread playerThread = new Thread(new Runnable() {
        // Any message to this handler refreshes the title, description and timing on the main
        // thread, since views may only be touched there.
        Handler handler = new Handler(Looper.getMainLooper()) {
            public void handleMessage(Message msg) {
                setPrgDescr();
                delayedInfo();
            }
        };
        public void run() {
            // URL lookup and prepare run on this background thread so the main thread stays
            // responsive.
            customMediaPlayer.prepare(tvapi.getVideoURL(videoID, videoFID));
            // wait until playback has actually started
            while (!customMediaPlayer.isPlaying()) {}
            // Posted only after playback starts, so getDuration in setPrgDescr has a real value.
            handler.sendMessage(handler.obtainMessage());
            // curD is zero on a first start, so no seek happens then.
            if (curD > 0) customMediaPlayer.seekTo(curD);
            tvProgressH.sendEmptyMessage(0);
        }
    });

    /**
     * Falls back to the program name when the description is empty; the duration in ms is cut to
     * whole seconds, so 5400000 ms shows as 1:30:00.
     */
    private void setPrgDescr() {
        tvCurName.setText(prgname);
        if (prgdescr.length() > 0) tvCurDescr.setText(prgdescr);
        else tvCurDescr.setText(prgname);
        tvTextDuration.setText(DateUtils.formatElapsedTime(customMediaPlayer.getDuration() / 1000));
    }
    /**
     * Refreshes curD and the progress bar, then shows the panel and bottom bar for 15 seconds; if
     * they are already visible no second timer is started, so the first one still hides them.
     */
    protected void delayedInfo() {
        curD = customMediaPlayer.getCurrentPosition();
        setTvProgress();
        if (archiveInfoProgramLayout.getVisibility() == View.GONE) {
            archiveInfoProgramLayout.setVisibility(View.VISIBLE);
            playerBottomBar.setVisibility(View.VISIBLE);
            // new Handler() binds to the looper of the calling thread; callers here run on the
            // main thread.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    archiveInfoProgramLayout.setVisibility(View.GONE);
                    playerBottomBar.setVisibility(View.GONE);
                }
            }, 15000);
        }
    }
    /**
     * The bar's maximum is the duration in ms, so the bar position matches the player position
     * directly.
     */
    protected void setTvProgress() {
        tvCurDuration.setMax(customMediaPlayer.getDuration());
        tvCurDuration.setProgress(customMediaPlayer.getCurrentPosition());
        tvTextCurDuration.setText(DateUtils.formatElapsedTime(curD/1000));
    }
    protected void onStart() {
        super.onStart();
    }
    protected void onStop() {
        super.onStop();
    }
    /**
     * The player is released before the activity is torn down.
     */
    protected void onDestroy() {
        customMediaPlayer.release();
        super.onDestroy();
    }
    /**
     * Playback is restarted only after a pause seen by onPause, not on the first resume after
     * onCreate.
     */
    protected void onResume() {
        super.onResume();
        customMediaPlayer.setDisplay(sh);
        if (isPaused) {
            customMediaPlayer.start();
            delayedInfo();
        }
    }
    /**
     * The position is saved before pausing so that playerThread or a later seek can return to it.
     */
    protected void onPause() {
        curD = customMediaPlayer.getCurrentPosition();
        customMediaPlayer.pause();
        isPaused = true;
        super.onPause();
    }
    /**
     * The text is replaced on every call, but the 5-second hide timer starts only when the view
     * was hidden, so quick repeated calls all vanish with the first timer.
     */
    protected void setOSDText(String OSDText) {
        tvPlayerControl.setText(OSDText);
        if (tvPlayerControl.getVisibility() == View.GONE) {
            tvPlayerControl.setVisibility(View.VISIBLE);
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    tvPlayerControl.setVisibility(View.GONE);
                }
            }, 5000);
        }
    }
    /**
     * Leaves maxD and curD unchanged while paused, so they keep the values from the last refresh.
     */
    protected void getMediaDurations() {
        if (customMediaPlayer.isPlaying()) {
            maxD = customMediaPlayer.getDuration();
            curD = customMediaPlayer.getCurrentPosition();
        }
    }
    /**
     * Toggles playback: pausing shows the pause marker, sets both pause labels to the start text
     * and shows the info panel; resuming reverses this and hides the info panel.
     */
    protected void mediaPause() {
        if (customMediaPlayer.isPlaying()) {
            customMediaPlayer.pause();
            btnPause.requestFocus();
            tvPause.setVisibility(View.VISIBLE);
            btnDescrF3.setText(R.string.textBtnStart);
            btnPause.setText(getResources().getString(R.string.textBtnStart));
            delayedInfo();
        } else {
            try {
                customMediaPlayer.start();
                // Only the info layout is hidden here; the bottom bar keeps whatever state it had.
                archiveInfoProgramLayout.setVisibility(View.GONE);
                btnDescrF3.setText(R.string.textBtnPause);
                btnPause.setText(getResources().getString(R.string.textBtnPause));
                tvPause.setVisibility(View.GONE);
                btnPause.clearFocus();
            }
            catch (Exception e) {
                e.printStackTrace();
                Toast.makeText(mContext, R.string.PlayBackError, Toast.LENGTH_LONG).show();
            }
        }
    }
    /**
     * The first Back press hides the info panel and bottom bar through tvDescH; only when they are
     * already hidden does Back leave the screen.
     */
    public void onBackPressed() {
        if (archiveInfoProgramLayout.getVisibility() == View.VISIBLE) tvDescH.sendEmptyMessage(0);
        else super.onBackPressed();
    }
    View.OnClickListener okClick = new View.OnClickListener() {
        public void onClick(View v) {
            mediaPause();
        }
    };
    /**
     * The player is released before the base class shows its problem dialog.
     */
    public void problemDialog () {
        this.customMediaPlayer.release();
        super.problemDialog();
    }

    public AdapterView.OnItemClickListener menuItemClickListener = new AdapterView.OnItemClickListener() {
        public void onItemClick(AdapterView<?> parent, View view, int position,long id) {

        }
    };
}
