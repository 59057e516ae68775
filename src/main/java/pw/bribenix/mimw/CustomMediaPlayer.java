/*
 * Wraps one of three playback backends (Android's MediaPlayer, IjkMediaPlayer or ExoPlayer) behind
 * a single set of control and query methods, and picks the backend once in the constructor from
 * the stored player preference. The backends live in static fields shared by every instance, while
 * the surface holder, handler and last URL belong to each instance. A caller gets the singleton
 * through getInstance, attaches a surface with setDisplay, then calls prepare with a URL, which
 * prepareUrl can supply. Backend listeners report progress to the handler as PLAYER_* codes, and
 * the MediaPlayer and Ijk listeners also call the overridable onPreparedExtended and
 * onCompletionExtended hooks. Most methods switch on curPlayer and print the exceptions they catch
 * instead of throwing, so getters then return 0 or false.
 */
package pw.bribenix.mimw;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.view.SurfaceHolder;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.util.Util;

import tv.danmaku.ijk.media.player.IMediaPlayer;
import tv.danmaku.ijk.media.player.IjkMediaPlayer;

public class CustomMediaPlayer {

    /**
     * Values passed as msg.what through mHandler.sendEmptyMessage by the backend listeners and by
     * buildMediaSource.
     */
    final static int PLAYER_READY = 0;
    final static int PLAYER_PREPARE = 1;
    final static int PLAYER_ERROR = 2;
    final static int PLAYER_COMPLETE = 4;
    final static int PLAYER_BUFFERING = 5;

    /**
     * Singleton slot, filled lazily by getInstance and cleared by release.
     */
    private static volatile CustomMediaPlayer instance;

    enum PlayerEnum {MP, FMP, EMP}

    /**
     * Set by the constructor; the control and query methods all dispatch on it.
     */
    PlayerEnum curPlayer = PlayerEnum.EMP;

    /**
     * Kept so the MP and FMP prepared listeners can attach it again after every prepare.
     */
    SurfaceHolder sh;

    String ch_id;

    MWApi tvapi;

    /**
     * Last address given to prepare; the MediaPlayer error listener reloads from it.
     */
    String url;

    Context mContext;

    /**
     * Receives the PLAYER_* codes; only the Handler constructor sets it, and getInstance uses that
     * constructor.
     */
    Handler mHandler;

    /**
     * Static, so every instance shares one backend of each kind: constructing another instance
     * overwrites them, and only release() frees them.
     */
    static SimpleExoPlayer emp;
    static IjkMediaPlayer fmp;
    static MediaPlayer mp;

    DataSource.Factory dsf;
    DefaultLoadControl loadControl;

    /**
     * Only FPLAYER selects Ijk, and any other stored value selects Exo. For example, an unset
     * preference reads as 0 (EPLAYER) and SPLAYER reads as 1, and both lead to EMP. This
     * constructor is private, so other code reaches it through the two constructors below.
     */
    private CustomMediaPlayer(Context context) {
        mContext = context;
        if (GlobalVars.getInt(mContext, GlobalVars.PREFPLAYER) == GlobalVars.FPLAYER) {
            curPlayer = PlayerEnum.FMP;
            fmp = new IjkMediaPlayer();
            initFMP();
        } else {
            curPlayer = PlayerEnum.EMP;
            initEMP();
        }
    }

    CustomMediaPlayer(Context context, SurfaceHolder surfaceHolder) {
        this(context);
        sh = surfaceHolder;
    }

    CustomMediaPlayer(Context context, Handler handler) {
        this(context);
        mHandler = handler;
    }

    /**
     * Only the first call's context and handler are used; later calls return the same object and
     * ignore both arguments until release() clears it.
     */
    public static CustomMediaPlayer getInstance(Context context, Handler handler) {
        if (instance == null) {
            instance = new CustomMediaPlayer(context, handler);
        }
        return instance;
    }

    /**
     * Records the channel id and returns whatever a fresh MWApi's GetTVURL yields for it.
     */
    public String prepareUrl(String channelID) {
        ch_id = channelID;
        tvapi = new MWApi();
        return tvapi.GetTVURL(channelID);
    }

    /**
     * Loads address into the current backend, and playback then starts once the stream is ready.
     * Ijk prepares asynchronously and its prepared listener calls start. MediaPlayer prepares
     * synchronously on the calling thread. Exo starts through setPlayWhenReady(true). Exceptions,
     * including an unsupported stream type from buildMediaSource, are printed and not rethrown,
     * and this method sends no PLAYER_ERROR for them.
     */
    public void prepare(final String address) {
        url = address;
        try {
            switch (curPlayer) {
                case FMP:
                    try {
                        // reset returns the player to idle so that setDataSource is allowed. If
                        // reset throws, a new Ijk player is built and initFMP applies its options
                        // and listeners again.
                        fmp.reset();
                    } catch (Exception e) {
                        e.printStackTrace();
                        fmp = new IjkMediaPlayer();
                        initFMP();
                    }
                    fmp.setDataSource(url);
                    fmp.prepareAsync();
                    break;
                case MP:
                    try {
                        mp.reset();
                    } catch (Exception e) {
                        e.printStackTrace();
                        mp = new MediaPlayer();
                        initMP();
                    }
                    mp.setDataSource(url);
                    mp.prepare();
                    break;
                case EMP:
                    // Exo's event queue is not thread-safe, so a call from a worker thread
                    // (TVActivity.mpStart, VclubPlayer.playerThread) runs on the player's looper.
                    if (Looper.myLooper() != emp.getApplicationLooper()) {
                        // Posts the same call onto the player's looper and returns at once; there
                        // the looper check passes and the code below runs.
                        new Handler(emp.getApplicationLooper()).post(new Runnable() {
                            public void run() {
                                prepare(address);
                            }
                        });
                        break;
                    }
                    MediaSource mediaSource = buildMediaSource(Uri.parse(url));
                    emp.prepare(mediaSource);
                    // Set-top builds fill the surface and crop the overflow; other builds fit the
                    // whole frame inside it.
                    if (Config.isStb) {
                        emp.setVideoScalingMode(C.VIDEO_SCALING_MODE_SCALE_TO_FIT_WITH_CROPPING);
                    } else {
                        emp.setVideoScalingMode(C.VIDEO_SCALING_MODE_SCALE_TO_FIT);
                    }
                    emp.setPlayWhenReady(true);
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Unlike the getters, this catches only IllegalStateException, so other exceptions reach the
     * caller. For Exo, resuming only sets playWhenReady, which takes effect once the player is
     * READY.
     */
    public void start() {
        try {
            switch (curPlayer) {
                case FMP:
                    fmp.start();
                    break;
                case MP:
                    mp.start();
                    break;
                case EMP:
                    emp.setPlayWhenReady(true);
                    break;
            }
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    /**
     * Exo's stop drops the loaded source and returns to STATE_IDLE, so prepare must run again
     * before start can play. pause keeps the source instead.
     */
    public void stop() {
        try {
            switch (curPlayer) {
                case FMP:
                    fmp.stop();
                    break;
                case MP:
                    mp.stop();
                    break;
                case EMP:
                    emp.setPlayWhenReady(false);
                    emp.stop();
                    break;
            }
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    public boolean isPlaying() {
        boolean ret = false;
        try {
            switch (curPlayer) {
                case FMP:
                    ret = fmp.isPlaying();
                    break;
                case MP:
                    ret = mp.isPlaying();
                    break;
                case EMP:
                    // Exo counts as playing only when it is READY and set to play, so a buffering
                    // or paused stream reports false.
                    if ((emp.getPlaybackState() == Player.STATE_READY) && emp.getPlayWhenReady())
                        ret = true;
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

    public int getDuration() {
        int d = 0;
        try {
            switch (curPlayer) {
                case FMP:
                    d = Long.valueOf(fmp.getDuration()).intValue();
                    break;
                case MP:
                    d = mp.getDuration();
                    break;
                case EMP:
                    // Milliseconds narrowed to int. Exo reports C.TIME_UNSET for unknown durations
                    // such as live streams, which gives 0. Durations above Integer.MAX_VALUE ms
                    // (about 24.8 days) wrap.
                    d = emp.getDuration() == C.TIME_UNSET ? 0 : Long.valueOf(emp.getDuration()).intValue();
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return d;
    }

    // Position in seconds
    public int getCurrentPosotion() {
        int d = 0;
        try {
            switch (curPlayer) {
                case FMP:
                    // Integer division drops the remaining milliseconds; for example, 90500 ms
                    // gives 90.
                    d = (int) (fmp.getCurrentPosition() / 1000);
                    break;
                case MP:
                    d = mp.getCurrentPosition();
                    break;
                case EMP:
                    d = Long.valueOf(emp.getCurrentPosition() / 1000).intValue();
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return d;
    }

    /**
     * Configures the static mp, which must already exist; prepare calls this right after it
     * creates a new MediaPlayer.
     */
    public void initMP() {
        mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer player) {
                mp.stop();
                mHandler.sendEmptyMessage(PLAYER_COMPLETE);
                onCompletionExtended(instance);
            }
        });

        // A server-died error reloads the same url asynchronously and resets if that throws; any
        // other error resets to idle. In every case PLAYER_ERROR is sent. Returning true marks the
        // error handled, so MediaPlayer does not also call the completion listener.
        mp.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer player, int what, int extra) {
                switch (what) {
                    case MediaPlayer.MEDIA_ERROR_SERVER_DIED:
                        try {
                            mp.setDataSource(url);
                            mp.prepareAsync();
                        } catch (Exception e) {
                            e.printStackTrace();
                            mp.reset();
                        }
                        break;
                    default:
                        mp.reset();
                        break;
                }
                mHandler.sendEmptyMessage(PLAYER_ERROR);
                return true;
            }
        });

        // Keeps the CPU awake during playback; MediaPlayer needs the WAKE_LOCK permission for
        // this.
        mp.setWakeMode(mContext, PowerManager.PARTIAL_WAKE_LOCK);

        mp.setOnVideoSizeChangedListener(new MediaPlayer.OnVideoSizeChangedListener() {
            @Override
            public void onVideoSizeChanged(MediaPlayer player, int width, int height) {

            }
        });

        mp.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer player) {
                mp.start();
                mp.setDisplay(sh);
                mHandler.sendEmptyMessage(PLAYER_READY);
                onPreparedExtended(instance);
            }
        });
    }

    /**
     * Configures the static fmp. The nobuffer format flag tells the ffmpeg demuxer not to buffer
     * input ahead, which lowers startup latency. The listeners mirror initMP's, except that every
     * error simply resets.
     */
    public void initFMP() {
        fmp.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "fflags", "nobuffer");
        fmp.setOnErrorListener(new IMediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(IMediaPlayer iMediaPlayer, int i, int i1) {
                fmp.reset();
                mHandler.sendEmptyMessage(PLAYER_ERROR);
                return true;
            }
        });
        fmp.setOnCompletionListener(new IMediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(IMediaPlayer iMediaPlayer) {
                fmp.stop();
                mHandler.sendEmptyMessage(PLAYER_COMPLETE);
                onCompletionExtended(instance);
            }
        });
        fmp.setOnVideoSizeChangedListener(new IMediaPlayer.OnVideoSizeChangedListener() {
            @Override
            public void onVideoSizeChanged(IMediaPlayer iMediaPlayer, int i, int i1, int i2, int i3) {

            }
        });
        fmp.setWakeMode(mContext, PowerManager.PARTIAL_WAKE_LOCK);
        fmp.setOnPreparedListener(new IMediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(IMediaPlayer iMediaPlayer) {
                fmp.start();
                mHandler.sendEmptyMessage(PLAYER_READY);
                fmp.setDisplay(sh);
                onPreparedExtended(instance);
            }
        });
    }

    /**
     * mesc is in milliseconds for all three backends. Exo is also set to play, so seeking while
     * paused resumes playback.
     */
    public void seekTo(int mesc) {
        try {
            switch (curPlayer) {
                case FMP:
                    fmp.seekTo(mesc);
                    break;
                case MP:
                    mp.seekTo(mesc);
                    break;
                case EMP:
                    emp.seekTo(mesc);
                    emp.setPlayWhenReady(true);
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * For Exo this only clears playWhenReady, keeping the loaded source and position, so start
     * resumes without another prepare.
     */
    public void pause() {
        try {
            switch (curPlayer) {
                case FMP:
                    fmp.pause();
                    break;
                case MP:
                    mp.pause();
                    break;
                case EMP:
                    emp.setPlayWhenReady(false);
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Milliseconds narrowed to int. For example, an Exo position of 90500 ms returns 90500 here
     * and 90 from getCurrentPosotion.
     */
    public int getCurrentPosition() {
        int cc = 0;
        try {
            switch (curPlayer) {
                case FMP:
                    cc = Long.valueOf(fmp.getCurrentPosition()).intValue();
                    break;
                case MP:
                    cc = mp.getCurrentPosition();
                    break;
                case EMP:
                    cc = Long.valueOf(emp.getCurrentPosition()).intValue();
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return cc;
    }

    /**
     * Static, so it frees every backend that has been created, whichever one is current. Clearing
     * instance makes the next getInstance run the constructor, which builds a fresh Ijk or Exo
     * player.
     */
    public static void release() {
        try {
            if (mp != null)
                mp.release();
            if (fmp != null)
                fmp.release();
            if (emp != null)
                emp.release();
        } catch (Exception e) {
            e.printStackTrace();
        }
        instance = null;
    }

    public void setSurfaceHolder(SurfaceHolder holder) {
        sh = holder;
    }

    /**
     * Stores the holder first, so the MP and FMP prepared listeners attach it again after later
     * prepares, then passes it to the current backend.
     */
    public void setDisplay(SurfaceHolder holder) {
        setSurfaceHolder(holder);
        try {
            switch (curPlayer) {
                case FMP:
                    fmp.setDisplay(holder);
                    break;
                case MP:
                    mp.setDisplay(holder);
                    break;
                case EMP:
                    emp.setVideoSurfaceHolder(sh);
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The video size of the current backend; 0 while it is unknown. getVideoHeight behaves the
     * same.
     */
    public int getVideoWidth() {
        int width = 0;
        try {
            switch (curPlayer) {
                case FMP:
                    width = fmp.getVideoWidth();
                    break;
                case MP:
                    width = mp.getVideoWidth();
                    break;
                case EMP:
                    width = emp.getVideoSize().width;
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return width;
    }

    public int getVideoHeight() {
        int height = 0;
        try {
            switch (curPlayer) {
                case FMP:
                    height = fmp.getVideoHeight();
                    break;
                case MP:
                    height = mp.getVideoHeight();
                    break;
                case EMP:
                    height = emp.getVideoSize().height;
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return height;
    }

    /**
     * Builds the Exo player with default track selection and with renderers that prefer extension
     * decoders over platform ones when both exist. Its state changes are then mapped onto the
     * PLAYER_* codes.
     */
    public void initEMP() {
        dsf = new DefaultDataSourceFactory(mContext, "DemoVision Player");
        DefaultTrackSelector tr = new DefaultTrackSelector();
        DefaultRenderersFactory rf = new DefaultRenderersFactory(mContext, DefaultRenderersFactory.EXTENSION_RENDERER_MODE_PREFER);
        emp = new SimpleExoPlayer.Builder(mContext, rf).setTrackSelector(tr).build();
        // Worker threads read its state (VclubPlayer.playerThread waits on isPlaying); 2.14 would throw there
        emp.setThrowsWhenUsingWrongThread(false);
        emp.addListener(new Player.EventListener() {

            @Override
            public void onPositionDiscontinuity(int reason) {

            }

            @Override
            public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {

            }

            @Override
            public void onSeekProcessed() {
            }

            @Override
            public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {

            }

            @Override
            public void onLoadingChanged(boolean isLoading) {

            }

            // Called when either playWhenReady or the state changes. So pausing a READY player
            // sends PLAYER_READY again, and each return from buffering does too.
            @Override
            public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
                switch (playbackState) {
                    case Player.STATE_BUFFERING:
                        mHandler.sendEmptyMessage(PLAYER_BUFFERING);
                        break;
                    case Player.STATE_ENDED:
                        mHandler.sendEmptyMessage(PLAYER_COMPLETE);
                        break;
                    case Player.STATE_IDLE:
                        break;
                    case Player.STATE_READY:
                        mHandler.sendEmptyMessage(PLAYER_READY);
                        break;
                }
            }

            @Override
            public void onRepeatModeChanged(int repeatMode) {

            }

            @Override
            public void onShuffleModeEnabledChanged(boolean shuffleModeEnabled) {

            }

            @Override
            public void onPlayerError(ExoPlaybackException error) {
                mHandler.sendEmptyMessage(PLAYER_ERROR);
            }
        });
    }

    /**
     * Util.inferContentType picks the type from the URI. A path ending in .m3u8 gives HLS and an
     * ordinary file or stream path gives progressive. DASH or SmoothStreaming paths such as .mpd
     * or .ism throw, and prepare catches that. PLAYER_READY is sent as soon as the source is
     * built, before Exo has loaded anything.
     */
    private MediaSource buildMediaSource(Uri uri) {
        int type = Util.inferContentType(uri);
        MediaSource mediaSource;
        DefaultDataSourceFactory df = new DefaultDataSourceFactory(mContext, "ua");
        switch (type) {
            case C.TYPE_HLS:
                HlsMediaSource.Factory fhms = new HlsMediaSource.Factory(df);
                mediaSource = fhms.createMediaSource(uri);
                mHandler.sendEmptyMessage(PLAYER_READY);
                return mediaSource;
            case C.TYPE_OTHER:
                ProgressiveMediaSource.Factory fm = new ProgressiveMediaSource.Factory(df);
                mediaSource = fm.createMediaSource(uri);
                mHandler.sendEmptyMessage(PLAYER_READY);
                return mediaSource;
            default:
                throw new IllegalStateException("Unsupported type: " + type);
        }
    }

    /**
     * Empty hooks for subclasses. The MP and FMP listeners call them with the singleton after
     * preparation and after completion; the Exo listener does not.
     */
    public void onPreparedExtended(CustomMediaPlayer player) {
    }

    public void onCompletionExtended(CustomMediaPlayer player) {
    }
}
