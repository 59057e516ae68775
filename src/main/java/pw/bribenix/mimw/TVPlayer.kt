/*
 * Plays an archived TV programme full screen. It looks up a stream URL for a channel and time,
 * prepares a player with it, and shows a progress panel, on-screen text and pause controls over
 * the video. onCreate binds the views and builds four main-looper Handlers: one each for the
 * spinner, the on-screen text and the info panel, plus playerHandler, which turns player state
 * codes into UI changes. It then calls onPlayFinish for the first lookup. When the player reports
 * PLAYER_COMPLETE, timeFrom moves to timeTo and onPlayFinish runs again with firstrun false, so
 * playback continues with whatever follows by time on the same channel.
 */
package pw.bribenix.mimw

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.text.format.DateUtils
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * The activity is its own coroutine scope, and coroutineContext combines job with the main
 * dispatcher, so code after withContext in launch resumes on the UI thread.
 */
open class TVPlayer : ActivityTemplate(), CoroutineScope {

    val startName: String
        get() = intent.getStringExtra("Name")
    /**
     * Parses the timeFrom extra on every read, and a string that is not a number yields 0.
     */
    val startTimeFrom: Long
        get() {
            var res: Long = 0
            try {
                res = intent.getStringExtra("timeFrom").toLong()
            } catch (ex: NumberFormatException) {
            }
            return res
        }
    /**
     * Same parsing as startTimeFrom, for the timeTo extra.
     */
    val startTimeTo: Long
        get() {
            var res: Long = 0
            try {
                res = intent.getStringExtra("timeTo").toLong()
            } catch (ex: NumberFormatException) {
            }
            return res
        }
    val startDesc: String
        get() = intent.getStringExtra("Desc")

    /**
     * Both read the player live on every access, so their values depend on when they are called.
     */
    val mediaDuration: Int
        get() = mp.getDuration()
    val playerPosition: Int
        get() = mp.getCurrentPosition()


    lateinit var tvProgressH: Handler
    lateinit var tvControlsH: Handler
    lateinit var tvDescH: Handler
    lateinit var playerHandler: Handler
    /**
     * Created in onCreate only after playerHandler exists, because the player is given that
     * handler.
     */
    lateinit var mp: CustomExoPlayer
    var timeFrom: Long = 0
    var timeTo: Long = 0
    /**
     * Together with seekTime, this lets seekTimeOSD add up repeated seek presses that come within
     * seekWaitingTime milliseconds of each other.
     */
    var seekStartTime: Long = 0
    var seekWaitingTime: Long = 1000
    var seekTime: Long = 0
    val seekFwdDelta = 30000
    val seekFFwdDelta = 300000


    lateinit var tvPlayerView: SurfaceView
    lateinit var sh: SurfaceHolder
    lateinit var tvPlayerControl: TextView
    lateinit var tvProgress: ProgressBar
    lateinit var osd_minutes: String
    lateinit var archiveInfoProgramLayout: LinearLayout
    lateinit var tvCurDuration: ProgressBar
    lateinit var tvTextCurDuration: TextView
    lateinit var tvCurName: TextView
    lateinit var tvTextDuration: TextView
    lateinit var tvCurDescr: TextView
    lateinit var tvChannelName: TextView
    lateinit var tvPause: TextView
    lateinit var prgname: String
    lateinit var prgdescr: String
    lateinit var ch_id: String
    lateinit var btnPause: Button
    lateinit var playerBottomBar: LinearLayout
    lateinit var btnDescrF1: Button
    lateinit var btnDescrF2: Button
    lateinit var btnDescrF3: Button
    lateinit var btnDescrF4: Button
    lateinit var isRecord: TextView

    /**
     * maxD and curD hold the player's duration and position, filled by getMediaDurations and
     * delayedInfo, and setTvProgress shows curD divided by 1000 as elapsed seconds.
     */
    var maxD: Int = 0
    var curD: Int = 0

    lateinit var chLogo: ImageView
    var initstarted = true
    /**
     * Picks which URL lookup onPlayFinish makes: by the intent's programme id while true, and by
     * ch_id and timeFrom after the first completion sets it false.
     */
    var firstrun = true

    var info_layout_res: Int = 0

    lateinit var mediaUri: String

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setIntent(intent)

        tvPlayerControl = findViewById(R.id.tvPlayerControl)
        tvPlayerView = findViewById(R.id.tvPlayerView)
        tvProgress = findViewById(R.id.tvProgress)
        osd_minutes = resources.getString(R.string.minutes)

        archiveInfoProgramLayout = findViewById(R.id.archiveInfoProgramLayout)
        tvCurDuration = findViewById(R.id.tvCurDuration)
        tvTextCurDuration = findViewById(R.id.tvTextCurDuration)
        tvCurName = findViewById(R.id.tvCurName)
        tvTextDuration = findViewById(R.id.tvTextDuration)
        tvCurDescr = findViewById(R.id.tvCurDescr)
        tvPause = findViewById(R.id.tvPause)
        chLogo = findViewById(R.id.tvInfoChLogo)
        archiveInfoProgramLayout = findViewById(R.id.archiveInfoProgramLayout)
        tvCurDuration = findViewById(R.id.tvCurDuration)
        tvTextCurDuration = findViewById(R.id.tvTextCurDuration)
        tvCurName = findViewById(R.id.tvCurName)
        tvChannelName = findViewById(R.id.tvInfoChName)
        tvTextDuration = findViewById(R.id.tvTextDuration)
        tvCurDescr = findViewById(R.id.tvCurDescr)
        tvPause = findViewById(R.id.tvPause)

        btnPause = findViewById(R.id.btnF1)
        btnPause.text = resources.getString(R.string.textBtnPause)
        btnPause.visibility = View.VISIBLE
        btnPause.isFocusable = true
        btnPause.setOnClickListener(okClick)
        // Focus starts on the pause button, so the first OK press goes to okClick and toggles
        // playback.
        btnPause.requestFocus()

        playerBottomBar = findViewById(R.id.playerBottomBar)
        btnDescrF1 = findViewById(R.id.btnDescF1)
        btnDescrF2 = findViewById(R.id.btnDescF2)
        btnDescrF3 = findViewById(R.id.btnDescF3)
        btnDescrF4 = findViewById(R.id.btnDescF4)
        playerBottomBar.visibility = View.VISIBLE
        btnDescrF1.setText(R.string.seek1)
        btnDescrF1.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_left_right, 0, 0, 0)
        btnDescrF2.setText(R.string.seek2)
        btnDescrF2.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_up_down, 0, 0, 0)
        btnDescrF3.setText(R.string.textBtnPause)
        btnDescrF3.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_ok_action, 0, 0, 0)
        btnDescrF4.setText(R.string.Exit)
        btnDescrF4.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_back, 0, 0, 0)

        isRecord = findViewById(R.id.isRecorded)

        isRecord.visibility = View.VISIBLE

        // These start from the intent, but onPlayFinish overwrites prgname and prgdescr when it
        // finds a programme for timeFrom.
        prgname = intent.getStringExtra("Name")
        prgdescr = intent.getStringExtra("Desc")
        ch_id = intent.getStringExtra("ch_id")
        timeFrom = startTimeFrom
        timeTo = startTimeTo
        // Because this starts at creation time, a seek press within seekWaitingTime of opening
        // adds to seekTime's initial 0.
        seekStartTime = System.currentTimeMillis()

        // What 1 shows the loading spinner and what 0 hides it; any other code changes nothing.
        tvProgressH = object : Handler(Looper.getMainLooper()) {
            override fun handleMessage(msg: Message) {
                if (msg.what == 1) {
                    tvProgress.visibility = View.VISIBLE
                } else if (msg.what == 0) {
                    tvProgress.visibility = View.GONE
                }
            }
        }

        // Shows or hides the on-screen seek text: 0 hides it and 1 shows it.
        tvControlsH = object : Handler(Looper.getMainLooper()) {
            override fun handleMessage(msg: Message) {
                when (msg.what) {
                    0 -> tvPlayerControl.visibility = View.GONE
                    1 -> tvPlayerControl.visibility = View.VISIBLE
                }
            }
        }

        // Moves the info panel and the bottom bar together; onBackPressed sends 0 to close both.
        tvDescH = object : Handler(Looper.getMainLooper()) {
            override fun handleMessage(msg: Message) {
                when (msg.what) {
                    0 -> {
                        archiveInfoProgramLayout.visibility = View.GONE
                        playerBottomBar.visibility = View.GONE
                    }
                    1 -> {
                        archiveInfoProgramLayout.visibility = View.VISIBLE
                        playerBottomBar.visibility = View.VISIBLE
                    }
                }
            }
        }

        // Player events, CustomExoPlayer's PLAYER_* codes. Any other code hides the spinner.
        playerHandler = object : Handler(Looper.getMainLooper()) {
            override fun handleMessage(msg: Message) {
                when (msg.what) {
                    // The duration is known now, so the end time is recomputed: timeFrom 1000 and
                    // maxD 3600000 give timeTo 1000 + 3600 = 4600.
                    mp.PLAYER_READY -> {
                        getMediaDurations()
                        timeTo = timeFrom + (maxD / 1000)
                        tvProgress.visibility = View.GONE
                    }
                    // Besides the READY work, this shows the info panel for 15 seconds, fills the
                    // progress bar and writes the programme name and length.
                    mp.PLAYER_PREPARE -> {
                        getMediaDurations()
                        timeTo = timeFrom + (maxD / 1000)
                        delayedInfo()
                        setVideoProgress()
                        setPrgDescr()
                        tvProgress.visibility = View.GONE
                    }
                    mp.PLAYER_ERROR -> {
                        val err_str = resources.getString(R.string.PlayBackError)
                        makeToast(err_str)
                        finish()
                    }
                    // The next segment starts where this one ended, and onPlayFinish then looks it
                    // up by ch_id and timeFrom.
                    mp.PLAYER_COMPLETE -> {
                        timeFrom = timeTo
                        firstrun = false
                        onPlayFinish()
                    }
                    mp.PLAYER_BUFFERING -> tvProgress.visibility = View.VISIBLE
                    else -> tvProgressH.sendEmptyMessage(0)
                }
            }
        }

        mp = CustomExoPlayer(mContext, playerHandler)
        sh = tvPlayerView.holder
        sh.addCallback(object : SurfaceHolder.Callback {
            override fun surfaceCreated(holder: SurfaceHolder) {
                // Hands the surface to the player as soon as it exists; onResume attaches the
                // holder again after a pause.
                mp.setDisplay(sh)
            }

            override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {
            }

            override fun surfaceDestroyed(holder: SurfaceHolder) {}
        })

        tvPlayerControl.visibility = View.GONE
        archiveInfoProgramLayout.visibility = View.GONE
        PicassoCache.getPicassoInstance(mContext).load(intent.getStringExtra("chlogo")).into(chLogo)
        tvChannelName.text = intent.getStringExtra("chname")
        // Starts the first URL lookup and playback, and shows the spinner until the player is
        // ready.
        onPlayFinish()
    }

    /**
     * Centres the spinner only roughly: a view 1080 high gives tpd 490 and a top padding of 245.
     */
    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        val vh = tvPlayerView.height
        val tpd = vh / 2 - 50
        tvProgress.setPadding(0, tpd / 2, 0, 0)
    }

    private fun setPrgDescr() {
        tvCurName.text = prgname
        if (prgdescr.isNotEmpty()) {
            tvCurDescr.text = prgdescr
        } else {
            tvCurDescr.text = prgname
        }
        // The length comes from the time span, not from the player: timeTo 4600 and timeFrom 1000
        // give "01:00:00".
        tvTextDuration.text = DateUtils.formatElapsedTime(timeTo - timeFrom)
    }

    override fun onBackPressed() {
        // The first back press closes the info panel, and only a press while it is hidden leaves
        // the screen.
        if (archiveInfoProgramLayout.visibility == View.VISIBLE) {
            tvDescH.sendEmptyMessage(0)
        } else {
            super.onBackPressed()
        }
    }

    open fun makeToast(msg: String) {
        // runOnUiThread lets this be called from any thread, such as the player's error path.
        runOnUiThread { Toast.makeText(mContext, msg, Toast.LENGTH_LONG).show() }
    }

    open fun setTvProgress() {
        tvCurDuration.max = maxD
        tvCurDuration.progress = curD
        // curD 125000 shows "02:05".
        tvTextCurDuration.text = DateUtils.formatElapsedTime((curD / 1000).toLong())
    }

    open fun getMediaDurations() {
        maxD = mediaDuration
        curD = playerPosition
    }

    /**
     * Refreshes the progress and, if the panel is hidden, shows it with the bottom bar for 15
     * seconds; if the panel is already visible, no new hide timer is started.
     */
    open fun delayedInfo() {
        curD = playerPosition
        this.setTvProgress()
        if (archiveInfoProgramLayout.visibility == View.GONE) {
            archiveInfoProgramLayout.visibility = View.VISIBLE
            playerBottomBar.visibility = View.VISIBLE
            // The no-argument Handler binds to the calling thread's looper, so this must run on
            // the main thread.
            val handler = Handler()
            handler.postDelayed({
                archiveInfoProgramLayout.visibility = View.GONE
                playerBottomBar.visibility = View.GONE
            }, 15000)
        }
    }

    open fun setVideoProgress() {
        // Posting defers the progress update until the current message, here the PLAYER_PREPARE
        // handling, has finished.
        Handler().post { setTvProgress() }

    }

    /**
     * Shows the text for 5 seconds; new text while it is visible replaces the words without
     * restarting the timer.
     */
    open fun setOSDText(s: String) {
        tvPlayerControl.text = s
        if (tvPlayerControl.visibility == View.GONE) {
            tvPlayerControl.visibility = View.VISIBLE
            val handler = Handler()
            handler.postDelayed({ tvPlayerControl.visibility = View.GONE }, 5000)
        }
    }

    open fun playerSeek(stime: Int) {
        // A target at or after the current epoch second leaves the screen through the base back
        // handling, skipping the panel check above; seekTo is still called afterwards.
        if (stime >= (System.currentTimeMillis() / 1000).toInt()) super.onBackPressed()
        try {
            mp.seekTo(stime)
        } catch (e: IllegalStateException) {
            e.printStackTrace()
        }

    }

    /**
     * Steps within seekWaitingTime of the last call add up: two calls of 30000 within a second
     * show "+01:00", while a call after a longer gap starts over at its own value.
     */
    open fun seekTimeOSD(s_time: Int) {
        var sign: String
        val ctime = System.currentTimeMillis()
        if (ctime - seekStartTime < seekWaitingTime) {
            seekTime += s_time.toLong()
        } else {
            seekTime = s_time.toLong()
        }
        seekStartTime = ctime

        var absSeekTime = seekTime
        if (absSeekTime >= 0) {
            sign = "+"
        } else {
            absSeekTime = -absSeekTime
            sign = "-"
        }

        setOSDText(sign + DateUtils.formatElapsedTime(absSeekTime / 1000))

    }

    /* =================================== VIDEO PLAYER CONTROLS ========================================== */

    open val okClick: View.OnClickListener = object : View.OnClickListener {
        override fun onClick(view: View) {
            mediaPause()
        }
    }

    /**
     * Toggles playback from the OK button: pausing shows the pause label and the info panel, and
     * resuming hides them and restores the pause label.
     */
    protected fun mediaPause() {

        if (playerIsPlaying()) {

            playerPause()

            btnPause.requestFocus()

            tvPause.visibility = View.VISIBLE

            btnDescrF3.setText(R.string.textBtnStart)
            btnPause.text = resources.getString(R.string.textBtnStart)

            delayedInfo()
        } else {
            try {
                mp.start()

                // Only the info panel is hidden; the bottom bar stays until delayedInfo's timer or
                // tvDescH hides it.
                archiveInfoProgramLayout.visibility = View.GONE

                btnDescrF3.setText(R.string.textBtnPause)
                btnPause.text = resources.getString(R.string.textBtnPause)

                tvPause.visibility = View.GONE
                btnPause.clearFocus()
            } catch (e: Exception) {
                e.printStackTrace()
                // Called directly, which works because mediaPause runs from a click on the UI
                // thread.
                Toast.makeText(mContext, R.string.PlayBackError, Toast.LENGTH_LONG).show()
            }

        }

    }

    open fun playerStop() {

        try {
            mp.stop()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    open fun playerPause() {
        mp.pause()
    }

    /**
     * Only stops playback; the player is released in onDestroy.
     */
    open fun playerRelease() {
        mp.stop()
    }

    open fun playerIsPlaying(): Boolean {
        return mp.isPlaying()
    }

    /**
     * Runs at start and after each completion, and any UI it sets stays until a player event
     * changes it.
     */
    open fun onPlayFinish() {
        // The spinner stays visible until the player reports PLAYER_READY or PLAYER_PREPARE.
        tvProgressH.sendEmptyMessage(1)
        tvapi = MWApi()
        // This runs in the screen's scope: onDestroy cancels job, and with it a lookup still running.
        launch {
            // Get Url
            mediaUri = withContext(Dispatchers.IO) {
                if (firstrun) {
                    // The first segment is found by the programme id from the intent.
                    tvapi.GetTVProgramURL(intent.getStringExtra("ch_id"), intent.getStringExtra("prg_id"))
                } else {
                    tvapi.GetTVProgramURL(ch_id, timeFrom)
                }
            }
            // Looks up the programme airing at timeFrom to update the name and description; a null
            // result keeps the previous values.
            val res =  withContext(Dispatchers.IO) {tvapi.GetPrgForTime(intent.getStringExtra("ch_id"), timeFrom) }
            if ( res != null ) {
                prgname = res.get("name")?.toString() ?: ""
                prgdescr = res.get("descr")?.toString() ?: ""
            }

            // Called on the main thread after both lookups; the player's PLAYER_PREPARE report
            // then shows the new names.
            mp.prepare(mediaUri)

        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    override fun onMessage(event: String) {
        playerRelease()
        finish()
    }

    override fun problemDialog() {
        playerStop()
        super.problemDialog()
    }

    override fun onDestroy() {
        // Cancelling first stops a running lookup from reaching mp.prepare after the player is
        // released.
        job.cancel()
        playerRelease()
        mp.release()
        super.onDestroy()
    }

    override fun onPause() {

        mp.pause()
        playerPause()
        // Saves the position at the moment of pausing.
        curD = playerPosition
        initstarted = false
        super.onPause()
    }

    override fun onStop() {
        playerRelease()
        super.onStop()
        EventBus.getDefault().unregister(this)
    }

    override fun onResume() {
        super.onResume()
        mp.setSurfaceHolder(sh)
    }

    /**
     * job + Dispatchers.Main, so cancelling job cancels every coroutine this screen launched.
     */
    override val coroutineContext: CoroutineContext
        get() = job + Dispatchers.Main

    /**
     * mediaUri is lateinit, so reading it before the first lookup assigns it throws.
     */
    open fun gePlayerUrl(): String {
        return mediaUri
    }

    /**
     * Initialised when the object is constructed, so it exists before onCreate calls launch.
     */
    var job: Job = Job()


}
