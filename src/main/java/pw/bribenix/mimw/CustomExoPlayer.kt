/*
 * Wraps an ExoPlayer instance behind a small play-control API (prepare, start, pause, seek and
 * position queries) and reports playback state to the caller only as codes posted to the supplied
 * Handler. The constructor builds the player at once, so emp is set before any other call. prepare
 * then picks an HLS or progressive source from the URL, resets the player and starts playback. A
 * single listener turns READY, BUFFERING, ENDED and errors into the PLAYER_* messages, and
 * prepareReported tells the first READY after each prepare apart from later ones. Both kinds of
 * media source load without retries, so a failed load reaches the Handler as an error instead of
 * being retried.
 */
package pw.bribenix.mimw

import android.content.Context
import android.net.Uri
import android.os.Handler
import android.util.Log
import android.view.SurfaceHolder

import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.DefaultLoadControl
import com.google.android.exoplayer2.DefaultRenderersFactory
import com.google.android.exoplayer2.DefaultRenderersFactory.EXTENSION_RENDERER_MODE_PREFER
import com.google.android.exoplayer2.ExoPlaybackException
import com.google.android.exoplayer2.PlaybackParameters
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.source.ProgressiveMediaSource
import com.google.android.exoplayer2.source.MediaSource
import com.google.android.exoplayer2.source.TrackGroupArray
import com.google.android.exoplayer2.source.hls.HlsMediaSource
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector
import com.google.android.exoplayer2.trackselection.TrackSelectionArray
import com.google.android.exoplayer2.upstream.DataSource
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory
import com.google.android.exoplayer2.upstream.LoadErrorHandlingPolicy
import com.google.android.exoplayer2.util.Util

import java.io.IOException

/**
 * Every state report goes to mHandler as an empty message, so only the what code tells the
 * receiver what happened.
 */
class CustomExoPlayer(val mContext: Context, val mHandler: Handler) {
    internal var emp: SimpleExoPlayer? = null
    lateinit var dsf: DataSource.Factory
    internal var loadControl: DefaultLoadControl? = null
    lateinit var sh: SurfaceHolder

    /**
     * These values are sent as Message.what, and the code that handles mHandler must use the same
     * numbers. Code 3 is not defined here; buildMediaSource sends it as a bare literal.
     */
    internal val PLAYER_READY = 0
    internal val PLAYER_PREPARE = 1
    internal val PLAYER_ERROR = 2
    internal val PLAYER_COMPLETE = 4
    internal val PLAYER_BUFFERING = 5
    // The first READY after prepare() is reported as PLAYER_PREPARE, later ones as PLAYER_READY.
    internal var prepareReported = false

    lateinit var ch_id: String
    val TAG = "CustomExoPlayer"

    lateinit var tvapi: MWApi
    lateinit var url: String

    /**
     * Any exception is caught and printed, leaving the player unprepared. That includes the
     * IllegalStateException that buildMediaSource throws for an unsupported type. In that case the
     * caller learns of the failure only through the message already posted to the Handler.
     */
    fun prepare(url: String) {
        this.url = url
        val uri: Uri
        try {
            uri = Uri.parse(url)
            val mediaSource = buildMediaSource(uri)
            prepareReported = false
            // The two true arguments reset position and state, so a new URL starts from its
            // default position and not where the previous source stopped.
            emp!!.prepare(mediaSource, true, true)
            // On set-top boxes the video fills the surface at its own aspect ratio and crops the
            // edges; elsewhere it uses the player's default scaling.
            if (Config.isStb) {
                emp!!.videoScalingMode = C.VIDEO_SCALING_MODE_SCALE_TO_FIT_WITH_CROPPING
            } else {
                emp!!.videoScalingMode = C.VIDEO_SCALING_MODE_DEFAULT
            }
            // Playback begins as soon as the player reaches READY, without a separate call to
            // start().
            emp!!.playWhenReady = true
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    fun start() {
        if (emp != null) {
            emp!!.playWhenReady = true
        }
    }

    fun stop() {
        if (emp != null) {
            emp!!.playWhenReady = false
        }
    }

    /**
     * This returns true only when the player is READY and set to play. A buffering player, a
     * paused ready player and a null player all give false.
     */
    fun isPlaying(): Boolean {
        return emp?.playbackState == Player.STATE_READY && emp?.playWhenReady ?: false
    }

    // An unknown duration (C.TIME_UNSET, as for a live stream) gives 0, as a missing player does.
    fun getDuration(): Int {
        return if (emp != null && emp!!.duration != C.TIME_UNSET) emp!!.duration.toInt() else 0
    }

    /**
     * The position is in milliseconds and is widened to Long. With no player the call does
     * nothing.
     */
    fun seekTo(seek: Int) {
        if (emp != null) {
            emp!!.seekTo(seek.toLong())
        } else {
            return
        }
        if (emp != null && emp!!.playWhenReady) {

        }
    }

    fun pause() {
        if (emp != null) {
            emp!!.playWhenReady = false
        }
    }

    /**
     * The position is in milliseconds, narrowed to Int, and is 0 when no player exists.
     */
    fun getCurrentPosition(): Int {
        return if (emp != null) emp!!.currentPosition.toInt() else 0
    }

    fun release() {
        emp?.release()
    }

    fun setSurfaceHolder(surfaceHolder: SurfaceHolder) {
        sh = surfaceHolder
    }

    /**
     * Unlike setSurfaceHolder, this also attaches the holder to the player, so video renders onto
     * it.
     */
    fun setDisplay(surfaceHolder: SurfaceHolder) {
        setSurfaceHolder(surfaceHolder)
        emp?.setVideoSurfaceHolder(sh)
    }

    /**
     * This block runs after the property initializers above it, so TAG and the message codes
     * already hold their values when the listener first fires.
     */
    init {
        initEMP()
    }

    fun initEMP() {
        // The second argument is the user agent string sent with HTTP requests.
        dsf = DefaultDataSourceFactory(mContext, "LamroTV Player")

        val trackSelector = DefaultTrackSelector()
        // With EXTENSION_RENDERER_MODE_PREFER, extension renderers bundled in the app are tried
        // before the platform decoders.
        val renderersFactory = DefaultRenderersFactory(mContext, EXTENSION_RENDERER_MODE_PREFER)

        emp = SimpleExoPlayer.Builder(mContext, renderersFactory).setTrackSelector(trackSelector).build()

        emp!!.addListener(object : Player.EventListener {
            override fun onTracksChanged(trackGroups: TrackGroupArray, trackSelections: TrackSelectionArray) {
            }

            override fun onLoadingChanged(isLoading: Boolean) {
            }

            override fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) {
                Log.d(TAG, "onPlayerStateChanged: $playbackState")
                // STATE_IDLE sends nothing; the player is in that state before prepare and after
                // an error.
                when (playbackState) {
                    // Example trace: prepare, then BUFFERING posts 5, the first READY posts 1
                    // (PLAYER_PREPARE), a rebuffer posts 5 again and the next READY posts 0. The
                    // flag is set after the first send and stays set until the next prepare.
                    Player.STATE_READY -> mHandler.sendEmptyMessage(if (prepareReported) PLAYER_READY else PLAYER_PREPARE).also { prepareReported = true }

                    Player.STATE_BUFFERING -> mHandler.sendEmptyMessage(PLAYER_BUFFERING)

                    Player.STATE_ENDED -> mHandler.sendEmptyMessage(PLAYER_COMPLETE)
                }
            }

            override fun onRepeatModeChanged(repeatMode: Int) {
            }

            override fun onShuffleModeEnabledChanged(shuffleModeEnabled: Boolean) {
                // Вызывается, когда включено воспроизведение в случайном порядке
                //
                // shuffleModeEnabled - Включен ли режим Shuffle
            }

            // This fires for every playback error, including the load failures that the no-retry
            // policies let through.
            override fun onPlayerError(error: ExoPlaybackException) {
                // Вызывается, когда возникает провал воспроизведения
                mHandler.sendEmptyMessage(PLAYER_ERROR)

            }

            override fun onPositionDiscontinuity(reason: Int) {
                // Вызывается при изменении позиции воспроизведения в непрерывности.
            }

            override fun onPlaybackParametersChanged(playbackParameters: PlaybackParameters) {
                // Вызывается при изменении текущих параметров воспроизведения.
            }

            override fun onSeekProcessed() {
                // Вызывается, когда смещение закончится.
            }
        })
    }

    fun onPreparedExtended(mediaPlayer: CustomMediaPlayer) {
    }

    fun onCompletionExtended(mediaPlayer: CustomMediaPlayer) {
    }

    private fun buildMediaSource(uri: Uri): MediaSource {

        // The type is inferred from the URI's file extension. A path ending in .m3u8 gives
        // TYPE_HLS, a path with no recognised extension or one such as .mp4 gives TYPE_OTHER, and
        // a .mpd or .ism path falls to the else branch.
        val type = Util.inferContentType(uri)
        val dataSourceFactory = DefaultDataSourceFactory(mContext, "LamroTV")
        when (type) {
            C.TYPE_HLS -> {
                val factory = HlsMediaSource.Factory(dataSourceFactory)
                // No retry (C.TIME_UNSET): the first load failure surfaces through onPlayerError,
                // which posts PLAYER_ERROR. A retry at once would clear the error before the player
                // sees it and so retry for ever.
                factory.setLoadErrorHandlingPolicy(object : LoadErrorHandlingPolicy {
                    override fun getMinimumLoadableRetryCount(dataType: Int): Int {
                        return 0
                    }

                    override fun getRetryDelayMsFor(dataType: Int, loadDurationMs: Long, exception: IOException, errorCount: Int): Long {
                        return C.TIME_UNSET
                    }

                    override fun getBlacklistDurationMsFor(dataType: Int, loadDurationMs: Long, exception: IOException, errorCount: Int): Long {
                        return 0
                    }
                })
                return factory.createMediaSource(uri)
            }
            C.TYPE_OTHER -> {
                // The same no-retry policy as the HLS branch applies to progressive sources such
                // as single media files.
                val factory = ProgressiveMediaSource.Factory(dataSourceFactory)
                factory.setLoadErrorHandlingPolicy(object : LoadErrorHandlingPolicy {
                    override fun getMinimumLoadableRetryCount(dataType: Int): Int {
                        return 0
                    }

                    override fun getRetryDelayMsFor(dataType: Int, loadDurationMs: Long, exception: IOException, errorCount: Int): Long {
                        return C.TIME_UNSET
                    }

                    override fun getBlacklistDurationMsFor(dataType: Int, loadDurationMs: Long, exception: IOException, errorCount: Int): Long {
                        return 0
                    }
                })
                return factory.createMediaSource(uri)
            }

            else -> {
                // Code 3 is posted before throwing. prepare catches the exception, so this message
                // is the caller's only sign that the URL was rejected.
                mHandler.sendEmptyMessage(3)
                throw IllegalStateException("Unsupported type: $type")
            }
        }
    }

    fun getVideoHeight(): Int {
        return 0
    }

    fun getVideoWidth(): Int {
        return 0
    }


}
