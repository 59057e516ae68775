/*
 * An Android screen for live TV that shows a channel list, genre filter, program guide and a video
 * preview that can go full screen. Channel lists, genres and guide data come from MWApi calls on
 * worker threads or a Timer thread, and each worker hands its result to a Handler that was built
 * on the calling thread, which then updates the views there. Channel positions are mapped to
 * indices in tvFullListArr through the "number" field minus one, and selectedChannel,
 * playingChannel and the saved "LastChannel" preference all hold such indices. Playback goes
 * through the shared CustomMediaPlayer instance, which the lifecycle callbacks stop, release and
 * fetch again. A MenuHelp state picks the labels of the four bottom-bar buttons and which list
 * gets focus.
 */
package pw.bribenix.mimw;

import android.app.Service;
import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.constraint.ConstraintLayout;
import android.support.v4.content.ContextCompat;
import android.view.MenuItem;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class TVActivity extends ActivityTemplate {

    // Константы. Всего что нужно для формирования главного списка Каналов
    protected static final String CHNUMBER = "number";
    protected static final String CHLOGO = "elogo";
    protected static final String CHNAME = "name";
    protected static final String CHURL = "url";
    protected static final String CHGENRE = "genre";

    // Константы. Всего что нужно для списков передач
    protected static final String PRGSTART = "time";
    protected static final String PRGNAME = "name";
    protected static final String PRGSTOP = "timeTo";
    protected static final String PRGDESCR = "descr";
    private static final String PLAYER_TYPE = "PLAYER_TYPE";
    /**
     * Player type read from the "PLAYER_TYPE" preference in onCreate.
     */
    private int playertype = 0;
    /**
     * True while the video fills the screen; set only through switchFullScreen and checked by
     * mpStart and the aspect fallback.
     */
    protected boolean fullPreview = false;
    /**
     * Раскладки
     */
    int layoutRes;
    int epgHeaderRes; // Заголовок списка передач
    int epgLayoutRes; // Раскладка списка передач
    /**
     * Row layout shared by the EPG adapters in makeCurEPG, updateEPGArray and buildTVList.
     */
    int curEpgLayoutRes;
    int genresLayoutRes;
    int tvLayoutRes; // Раскладка списка каналов

    /**
     * AdapterView - список Телеканалов и каналы по жанрам
     */
    TVListAdapter adapter;
    SimpleAdapter genreAdapter;

    // Все контролы

    MWApi tvapi;
    // ListView для списка Каналов
    ListView tvChannelsList;
    ListView tvEPGList;
    SimpleAdapter epgnowadapter;
    SimpleAdapter epgcuradapter;
    // Отображение списка Телеканалов и передач
    LinearLayout tvLinearChannels;
    // Список передач
    public LinearLayout tvEPGLayout;
    ListView tvCurEPGList;
    SurfaceView tvVideoView;
    FrameLayout tvFrameChannels;
    LinearLayout tvLinearVideo;
    ConstraintLayout tvLinearPreview;
    ListView tvGenreList;
    ProgressBar tvCurDuration;
    ProgressBar tvProgressBar;
    private TextView tvCurName;
    TextView tvChName;
    TextView tvTextGenre;
    private TextView tvTextDuration;
    private TextView tvTextCurDuration;
    ListView tvEPGCalendar;
    /**
     * Day offset back from today for the guide, taken from the calendar position (0 is today, 6 is
     * six days ago) and reset to 0 whenever another channel is selected.
     */
    int epgShift;
    public SurfaceHolder sh;
    ArrayList<HashMap<String, String>> epgarr;
    ArrayList<HashMap<String, String>> epgcurarr;
    ArrayList<HashMap<String, String>> genresArray;
    /**
     * Channels of the current genre; for genre 0 it is the same list object as tvFullListArr,
     * otherwise a filtered copy built by setGenreArray.
     */
    ArrayList<HashMap<String, String>> tvListArr;
    /**
     * Every channel as returned by GetTVList; the index into this list is what selectedChannel,
     * playingChannel and "LastChannel" store.
     */
    ArrayList<HashMap<String, String>> tvFullListArr;
    ArrayList genres;
    /**
     * Formats the day sent to GetTVEPG in makeCurEPG, day.month.year with a four-digit year.
     */
    public SimpleDateFormat apiDateFormat = new SimpleDateFormat("dd.MM.yyyy", Locale.getDefault());
    /**
     * Index in tvFullListArr of the channel being played, or -1 before anything has started;
     * compared with selectedChannel to choose the bottom-bar labels.
     */
    int playingChannel = -1;
    /**
     * Index in tvFullListArr of the highlighted channel, set by the selection listener and by
     * mpStart.
     */
    int selectedChannel = 0;
    /**
     * Row position inside the genre-filtered list, used by setChannelsView to restore the
     * selection after the adapter is replaced.
     */
    int channelingenre = 0;
    View curEPGHeaderView;
    int curGenreNum = 0;
    /**
     * Holds at most one pending guide load; makeCurEPG cancels it before scheduling a new one, so
     * quick scrolling loads only the last channel reached within the delay.
     */
    Timer timer;
    /**
     * Delay in milliseconds before the scheduled guide load runs.
     */
    long timerPeriod;
    private TextView tvCurDescr;
    /**
     * Текстовки для отображения канала в Сейчас в эфире, назывния текущей передачи и её описание
     */
    private TextView tvInfoChName;
    /**
     * Shows the loading spinner for message 1 and hides it for message 0; the player and mpStart
     * post to it from other threads.
     */
    private Handler tvProgressH;
    /**
     * Worker that prepares the stream; a new channel request interrupts the one still running.
     */
    private Thread mpthread;
    private Thread infothread;
    /**
     * Layout params of the video surface, changed in place by switchAspect and then applied back
     * to the view.
     */
    private ViewGroup.LayoutParams lpFull;
    private ImageView chLogo;
    View clickedItem;
    View selectedItem;
    CustomMediaPlayer customPlayer;
    // Кнопки внизу экрана
    public Button btnDescrF1;
    public Button btnDescrF2;
    public Button btnDescrF3;
    public Button btnDescrF4;
    LinearLayout tvBottomBar;
    Point screenSize;
    int sfWidth;
    int sfHeight;
    int mpWidth;
    int mpHeight;
    /**
     * Current scaling mode; starts at FILL, so the first switchAspect call moves to CROP.
     */
    protected Aspect screenratio = Aspect.FILL;
    Class vclubClass;
    Class tvPlayerClass;
    boolean genresVisible = false;
    boolean epgVisible = false;
    public LinearLayout tvCurProgramLayout;
    int curTVX;
    int curTVY;

    /**
     * Binds every view, sets up the progress Handler and surface callbacks, gets the player
     * instance and registers the list listeners; the channel data itself is loaded later by
     * buildTVList.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        GlobalVars.setCurApp(mContext, GlobalVars.localApps.TV);
        clickedItem = new View(mContext);

        selectedItem = new View(mContext);
        tvapi = new MWApi();
        // Контролы
        tvLinearChannels = findViewById(R.id.tvLinearChannels);
        tvFrameChannels = findViewById(R.id.tvFrameChannels);
        tvChannelsList = findViewById(R.id.tvChannelsList);
        tvGenreList = findViewById(R.id.tvGenreList);
        tvLinearPreview = findViewById(R.id.tvLinearPreview);
        tvLinearVideo = findViewById(R.id.tvLinearVideo);
        tvBottomBar = findViewById(R.id.tvBottomBar);
        tvVideoView = findViewById(R.id.tvVideoView);
        tvEPGList = findViewById(R.id.tvEPGList);
        tvCurEPGList = findViewById(R.id.curEPGlist);
        tvCurEPGList.setFocusable(false);
        // The header view is inflated from epgHeaderRes and must be added before an adapter is set
        // on the current-program list.
        curEPGHeaderView = getLayoutInflater().inflate(epgHeaderRes, null);

        tvCurEPGList.addHeaderView(curEPGHeaderView);

        tvChName = findViewById(R.id.tvChName);
        tvProgressBar = findViewById(R.id.tvProgressBar);
        tvCurDuration = findViewById(R.id.tvCurDuration);
        tvTextGenre = findViewById(R.id.tvTextGenre);
        tvCurProgramLayout = findViewById(R.id.tvCurProgramLayout);
        tvCurName = findViewById(R.id.tvCurName);
        tvCurDescr = findViewById(R.id.tvCurDescr);
        tvTextDuration = findViewById(R.id.tvTextDuration);
        tvTextCurDuration = findViewById(R.id.tvTextCurDuration);
        tvInfoChName = findViewById(R.id.tvInfoChName);
        tvEPGCalendar = findViewById(R.id.tvEPGCalendar);
        playertype = GlobalVars.getInt(mContext, PLAYER_TYPE);
        // The calendar position is used directly as the day offset, matching the order built by
        // generateEPGCalendar, and the guide for the selected channel is reloaded.
        tvEPGCalendar.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int dayShift, long l) {
                epgShift = dayShift;
                makeCurEPG(tvEPGList, tvCurEPGList, selectedChannel);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
        tvEPGLayout = findViewById(R.id.tvEPGLayout);
        // On a set-top box the soft keyboard is toggled with the hide-implicit flag; on other
        // devices the window is told to keep it hidden.
        if (Config.isStb) {
            InputMethodManager inputMethodManager = (InputMethodManager) this.getSystemService(Service.INPUT_METHOD_SERVICE);
            inputMethodManager.toggleSoftInput(0, InputMethodManager.HIDE_IMPLICIT_ONLY);
        } else {             //Скрыть клавиатуру если запущена на Android
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        }
        chLogo = findViewById(R.id.tvInfoChLogo);
        btnDescrF1 = findViewById(R.id.btnDescF1);
        btnDescrF2 = findViewById(R.id.btnDescF2);
        btnDescrF3 = findViewById(R.id.btnDescF3);
        btnDescrF4 = findViewById(R.id.btnDescF4);
        changeBottomBar(MenuHelp.TVLIST);
        curTVX = tvCurEPGList.getHeight();
        curTVY = tvCurEPGList.getWidth();
        sh = tvVideoView.getHolder();
        screenSize = new Point();
        // Any message code other than 0 or 1 leaves the spinner as it is.
        tvProgressH = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                if (msg.what == 1) {
                    tvProgressBar.setVisibility(View.VISIBLE);
                } else if (msg.what == 0) {
                    tvProgressBar.setVisibility(View.GONE);
                }
                return false;
            }
        });
        // The spinner stays visible until the first stream finishes preparing and mpStart's worker
        // posts 0.
        tvProgressH.sendEmptyMessage(1);

        // The player draws only once the surface exists, so the display is attached in
        // surfaceCreated; surfaceChanged records the current surface size.
        sh.addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                customPlayer.setDisplay(sh);
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
                sfWidth = width;
                sfHeight = height;
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                // Releases the shared player when the surface goes away; onResume fetches an
                // instance again.
                CustomMediaPlayer.release();
            }
        });
        screenSize = new Point();
        // Fills screenSize with the display size in pixels, used by switchAspect and the preview
        // size below.
        getWindowManager().getDefaultDisplay().getSize(screenSize);


        customPlayer = CustomMediaPlayer.getInstance(mContext, tvProgressH);
        customPlayer.setSurfaceHolder(sh);
        lpFull = tvVideoView.getLayoutParams();

        // Preview size is 70% of the screen, e.g. 1920x1080 gives 1344x756 after the int cast
        // drops the fraction.
        mpWidth = (int) (screenSize.x * 0.7);
        mpHeight = (int) (screenSize.y * 0.7);

        // Жанры
        genres = new ArrayList<>();
        // Genre position 0 is the "All" entry, shown as the initial genre caption.
        genres.add(getString(R.string.All));
        tvTextGenre.setText(genres.get(0).toString());

        tvFullListArr = new ArrayList<>();

        tvGenreList.setOnItemClickListener(tvGenreClick());

        // Opens the player activity only for programs whose end time, in epoch seconds, has
        // already passed, and passes program and channel details as extras; current and future
        // entries do nothing.
        tvEPGList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
                Intent i = new Intent(mContext, tvPlayerClass);
                long curTime = System.currentTimeMillis() / 1000;
                try {
                    // Any exception here, such as a non-numeric end time or a bad index, is caught
                    // and nothing is started.
                    if (curTime > Long.parseLong(epgarr.get(pos).get("timeTo"))) {
                        i.putExtra("URL", epgarr.get(pos).get("url"));
                        i.putExtra("prg_id", epgarr.get(pos).get("id"));
                        i.putExtra("ch_id", tvFullListArr.get(selectedChannel).get("ch_id"));
                        i.putExtra("Name", epgarr.get(pos).get("name"));
                        i.putExtra("Desc", epgarr.get(pos).get("descr"));
                        i.putExtra("timeFrom", epgarr.get(pos).get("timeFrom"));
                        i.putExtra("timeTo", epgarr.get(pos).get("timeTo"));
                        i.putExtra("chlogo", tvFullListArr.get(selectedChannel).get("elogo"));
                        i.putExtra("chname", tvFullListArr.get(selectedChannel).get("name"));
                        startActivity(i);
                    }
                } catch (Exception e) {

                }
            }
        });
        // Click starts or enlarges a channel, while selection only moves the highlight and reloads
        // the guide.
        tvChannelsList.setOnItemClickListener(tvChannelClickLIstener());
        tvChannelsList.setOnItemSelectedListener(tvSelectedItemListener());
        changeBottomBar(MenuHelp.TVLIST);
    }

    /**
     * Runs once views have been measured, so the heights are real; the top padding centers the
     * spinner over the video, e.g. a 600 px view and a 60 px spinner give 270.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        int padding = tvVideoView.getHeight() / 2 - tvProgressBar.getHeight() / 2;
        tvProgressBar.setPadding(0, padding, 0, 0);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle presses on the action bar items
        switch (item.getItemId()) {
            case R.id.app_menu_settings:
                startActivity(new Intent(mContext, SettingsActivity.class));
                return true;
            // After starting the video club activity this case also returns the base class result
            // instead of returning true.
            case R.id.app_menu_videoclub:
                startActivity(new Intent(mContext, vclubClass));

                return super.onOptionsItemSelected(item);
            case R.id.changeUser:
                finish();
                return true;
            case R.id.app_exit:
                finishAffinity();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Records the requested mode before applying it, so the other methods can read fullPreview.
     */
    protected void switchFullScreen(boolean toFullScreen) {
        fullPreview = toFullScreen;
        switchPreview(toFullScreen);
    }

    /**
     * Leaving full screen restores the padded preview and the lists, gives focus back to the
     * channel list and saves the selected channel. Entering full screen when the player is idle
     * only starts playback, so a second request is needed to hide the lists once it plays.
     */
    private void switchPreview(boolean toFullScreen) {
        if (!toFullScreen) {
            tvLinearPreview.setPadding(16, 16, 16, 16);
            switchViewsToFS(false);
            tvChannelsList.requestFocus();
            tvChannelsList.requestFocusFromTouch();
            GlobalVars.setPref(mContext, "LastChannel", selectedChannel);
        } else {
            if (!customPlayer.isPlaying()) {
                customPlayer.start();
            } else {
                // Включаем полноэкранный режим. Проверяем воспроизводится ли канал, нужно что бы он был уже включен
                // если плеер не запущен то заново запускаем канал. Всё выключаем, гасим
                switchViewsToFS(true);
                // The params are read again after the views are hidden so that later aspect
                // changes work on the current object.
                lpFull = tvVideoView.getLayoutParams();
                tvVideoView.invalidate();
                tvLinearPreview.setPadding(0, 0, 0, 0);
            }
        }
    }

    /***
     * Переключение визуальных/невизуальных элементов
     * @param isPlaying если true, то скрываем списки для полноэкранного режима, если нет то показываем их
     */
    public void switchViewsToFS(boolean isPlaying) {
        if (isPlaying) {
            tvLinearChannels.setVisibility(View.GONE);
            tvCurEPGList.setVisibility(View.GONE);
            tvBottomBar.setVisibility(View.GONE);
            tvLinearChannels.setVisibility(View.GONE);
            // Hiding the lists also switches the bottom-bar labels to the full-screen set; the
            // else branch restores the list set.
            changeBottomBar(MenuHelp.TVFULL);
        } else {
            tvLinearChannels.setVisibility(View.VISIBLE);
            tvCurEPGList.setVisibility(View.VISIBLE);
            tvBottomBar.setVisibility(View.VISIBLE);
            tvLinearChannels.setVisibility(View.VISIBLE);
            tvBottomBar.setVisibility(LinearLayout.VISIBLE);
            changeBottomBar(MenuHelp.TVLIST);
        }

    }

    /**
     * Width over height of the current video, e.g. 1280x720 gives about 1.78.
     */
    private float getRatio() {
        return (float) customPlayer.getVideoWidth() / (float) customPlayer.getVideoHeight();
    }

    /**
     * Toggles between the two modes, applying the new layout before recording it.
     */
    protected void switchAspect() {
        switch (screenratio) {
            case CROP:
                switchAspect(Aspect.FILL);
                screenratio = Aspect.FILL;
                break;
            case FILL:
                switchAspect(Aspect.CROP);
                screenratio = Aspect.CROP;
                break;
            default:
                break;
        }
    }

    /**
     * CROP keeps the screen width and derives the height from the video ratio, e.g. 1920 / 1.78
     * gives about 1080; FILL stretches to the full screen size.
     */
    private void switchAspect(Aspect newMode) {
        try {
            switch (newMode) {
                case CROP:
                    lpFull.width = screenSize.x;
                    lpFull.height = (int) (lpFull.width / getRatio());
                    tvVideoView.setLayoutParams(lpFull);
                    break;
                case FILL:
                    lpFull.width = screenSize.x;
                    lpFull.height = screenSize.y;
                    tvVideoView.setLayoutParams(lpFull);
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            // Any exception while resizing drops back to the list view if the video was full
            // screen.
            if (fullPreview) {
                switchFullScreen(false);
            }
        }
    }

    /**
     * Fills the on-screen info panel for a channel: the name is set at once, then a worker fetches
     * the current program and a Handler made here on the calling thread writes title, description,
     * start and end times and progress.
     */
    protected void makeInfo(final int position) {
        // Interrupting the previous worker lets a new channel replace an older request still
        // running.
        if (infothread != null && infothread.isAlive()) {
            infothread.interrupt();
        }

        tvCurName.setText(tvFullListArr.get(position).get(CHNAME));
        infothread = new Thread(new Runnable() {
            long time_from;
            long time_to;
            long dur;
            String elogopath = tvFullListArr.get(position).get(CHLOGO);
            String prgName = "";
            String prgDescr = "";
            @Override
            public void run() {
                try {
                    epgcurarr = new ArrayList<>();
                    epgcurarr = tvapi.getCurEPG(tvFullListArr.get(position).get("ch_id"));
                    // Only the first entry of the current-EPG result is used; with no entries the
                    // fields keep their empty or zero defaults.
                    if (epgcurarr.size() > 0) {
                        prgName = epgcurarr.get(0).get("name");
                        prgDescr = epgcurarr.get(0).get("descr");
                        time_from = Long.valueOf(epgcurarr.get(0).get("timeFrom"));
                        time_to = Long.valueOf(epgcurarr.get(0).get("timeTo"));
                        dur = time_to - time_from;
                    }
                } catch (Exception e) {
                }
                // Posted even after a failure, so the panel is always refreshed, falling back to
                // blank fields when the list is empty.
                myHandle.sendMessage(myHandle.obtainMessage());
            }

            // Created with the anonymous object, so it belongs to the thread that called makeInfo,
            // not to the worker.
            Handler myHandle = new Handler(new Handler.Callback() {
                @Override
                public boolean handleMessage(Message msg) {
                    tvInfoChName.setText(tvFullListArr.get(position).get(CHNAME));
                    if (epgcurarr.size() > 0) {
                        tvCurName.setText(prgName);
                        if (prgDescr.length() > 0) {
                            tvCurDescr.setText(prgDescr);
                        } else {
                            tvCurDescr.setText(prgName);
                        }
                        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm", Locale.getDefault());
                        // Progress is in seconds since program start, e.g. a program from 1000 to
                        // 4600 gives max 3600 and at time 2800 progress 1800, halfway.
                        tvCurDuration.setMax((int) dur);
                        tvTextCurDuration.setText(sdf.format(new Date(time_from * 1000)));

                        tvTextDuration.setText(sdf.format(new Date(time_to * 1000)));
                        long curTime = System.currentTimeMillis() / 1000;
                        tvCurDuration.setProgress((int) (curTime - time_from));

                    } else {
                        tvCurName.setText("");
                        tvCurDescr.setText("");
                        tvCurDuration.setProgress(0);
                        tvTextCurDuration.setText("");
                        tvTextDuration.setText("");
                    }
                    return false;
                }
            });
        });
        infothread.start();
    }


    /**
     * Releases the shared player when the screen is no longer visible; onDestroy releases it
     * again.
     */
    @Override
    protected void onStop() {
        super.onStop();
        CustomMediaPlayer.release();
    }

    @Override
    protected void onDestroy() {
        CustomMediaPlayer.release();
        super.onDestroy();
    }

    /**
     * Stops playback before the base class pauses; onResume gets the player back.
     */
    @Override
    protected void onPause() {
        customPlayer.stop();
        super.onPause();
    }

    /**
     * Replaces the channel list with the genre list and focuses its first row.
     */
    protected void switchGenre() {
        tvChannelsList.setVisibility(View.GONE);
        tvGenreList.setVisibility(View.VISIBLE);
        tvGenreList.requestFocus();
        tvGenreList.requestFocusFromTouch();
        tvGenreList.setSelection(0);
        genresVisible = true;
    }

    /**
     * Gets the player instance again after a release in onStop and binds it to the surface holder.
     */
    @Override
    protected void onResume() {
        super.onResume();
        customPlayer = CustomMediaPlayer.getInstance(mContext, tvProgressH);
        customPlayer.setSurfaceHolder(sh);
    }

    /**
     * Video scaling modes used by switchAspect.
     */
    private enum Aspect {
        CROP, FILL
    }

    /**
     * Screen states that choose bottom-bar labels in changeBottomBar and focus in changeFocus.
     */
    public enum MenuHelp {
        TVLIST, TVEPG, EPGCAL, EPG, TVFULL, TVGENRE, TVPLAYING, ARCHIVE
    }

    /**
     * Запускаем проигрывание и переключаем канал
     */
    protected void mpStart(int selectedChannel, ArrayList<HashMap<String, String>> tvList) {
        // Converts a filtered-list position to a full-list index, e.g. a row whose number is "15"
        // plays index 14; the position itself is kept in channelingenre.
        mpStart(Integer.valueOf(tvList.get(selectedChannel).get(CHNUMBER)) - 1);
        channelingenre = selectedChannel;
    }

    /**
     * Делаем то же самое, но без выбора жанра.
     */
    protected void mpStart(final int selectedChannel) {
        // Shows the spinner, reads the channel id on this thread, replaces any running prepare
        // worker and starts a new one, then records the channel as selected and playing.
        tvProgressH.sendEmptyMessage(1);
        final String ch_id = tvFullListArr.get(selectedChannel).get("ch_id");
        try {
            if (mpthread != null) {
                if (mpthread.isAlive()) {
                    mpthread.interrupt();
                    mpthread = null;
                }
            }
        } catch (IllegalStateException e) {
        } finally {
            // Built in the finally block so a new worker starts whether or not stopping the old
            // one threw.
            mpthread = new Thread(new Runnable() {
                @Override
                public void run() {
                    customPlayer.prepare(customPlayer.prepareUrl(ch_id));
                    // Hides the spinner once prepare returns.
                    tvProgressH.sendEmptyMessage(0);
                }
            });
            mpthread.start();
        }
        this.selectedChannel = selectedChannel;
        playingChannel = selectedChannel;
        // Saved so buildTVList can start the same channel next time.
        GlobalVars.setPref(mContext, "LastChannel", selectedChannel);
        // In full screen the info panel is shown briefly for the new channel.
        if (fullPreview) {
            delayedInfo();
        }
    }

    /**
     * True loads and shows the full guide for the playing channel in place of the current-program
     * list; false swaps them back.
     */
    protected void setEPGVisible(boolean b) {
        if (b) {
            makeCurEPG(tvEPGList, tvCurEPGList, playingChannel);
            tvEPGList.setVisibility(View.VISIBLE);
            tvEPGList.setBackgroundResource(R.color.listbg);

            tvCurEPGList.setVisibility(View.GONE);
        } else {
            tvCurEPGList.setVisibility(View.VISIBLE);
            tvEPGList.setVisibility(View.GONE);
        }
    }

    /**
     * The number stored first is overwritten by mpStart with number minus one, so afterwards both
     * selectedChannel and playingChannel hold the full-list index, e.g. number "15" leaves both at
     * 14.
     */
    protected void startPlayChannel(int selected) {
        selectedChannel = Integer.valueOf(tvListArr.get(selected).get(CHNUMBER));
        mpStart(selected, tvListArr);
        playingChannel = selectedChannel;
        GlobalVars.setPref(mContext, "LastChannel", playingChannel);
    }

    /**
     * Shows the program panel and full-screen bottom bar and hides them after 10000 ms; each call
     * schedules its own hide.
     */
    public void delayedInfo() {
        makeInfo(selectedChannel);
        tvCurProgramLayout.setVisibility(View.VISIBLE);
        tvBottomBar.setVisibility(View.VISIBLE);
        changeBottomBar(MenuHelp.TVFULL);
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                tvCurProgramLayout.setVisibility(View.GONE);
                tvBottomBar.setVisibility(View.GONE);
                changeBottomBar(MenuHelp.TVLIST);
            }
        }, 10000);
    }

    /**
     * Updates the bottom-bar labels, then shows or hides the guide and moves focus for the given
     * state; ARCHIVE and unknown states change only the labels.
     */
    public void changeFocus(MenuHelp help) {
        changeBottomBar(help);
        switch (help) {
            case TVLIST:
                tvCurEPGList.setVisibility(View.VISIBLE);
                tvEPGLayout.setVisibility(View.GONE);
                tvChannelsList.requestFocus();
                tvChannelsList.requestFocusFromTouch();
                break;
            case ARCHIVE:
                break;
            case TVEPG:
                tvCurEPGList.setVisibility(View.GONE);
                tvEPGLayout.setVisibility(View.VISIBLE);
                tvEPGCalendar.setSelector(R.drawable.item_unselected);
                tvEPGList.setSelector(R.drawable.item_unselected);
                tvChannelsList.requestFocus();
                tvChannelsList.requestFocusFromTouch();
                break;
            case EPGCAL:
                tvEPGLayout.setVisibility(View.VISIBLE);
                tvEPGCalendar.setSelector(R.drawable.item_selected);
                tvEPGList.setSelector(R.drawable.item_unselected);
                tvEPGCalendar.requestFocus();
                tvEPGCalendar.requestFocusFromTouch();
                break;
            case EPG:
                tvEPGLayout.setVisibility(View.VISIBLE);
                tvEPGCalendar.setSelector(R.drawable.item_unselected);
                tvEPGList.setSelector(R.drawable.item_selected);
                tvEPGList.requestFocus();
                tvEPGList.requestFocusFromTouch();
                break;
            case TVGENRE:
                tvEPGLayout.setVisibility(View.GONE);
                tvGenreList.setVisibility(View.VISIBLE);
                tvGenreList.requestFocus();
                tvGenreList.requestFocusFromTouch();
                break;
            default:
                break;
        }
    }

    /**
     * Sets the text and left icon of the four bottom buttons for a state; an empty text with icon
     * 0 blanks a button, and ARCHIVE leaves all four unchanged.
     */
    public void changeBottomBar(MenuHelp help) {
        switch (help) {
            case TVFULL:
                btnDescrF1.setText(R.string.ChanUp);
                btnDescrF1.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_cursor_up, 0, 0, 0);
                btnDescrF2.setText(R.string.ChanDown);
                btnDescrF2.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_cursor_down, 0, 0, 0);
                btnDescrF3.setText(R.string.toTVLIST);
                btnDescrF3.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_cursor_left, 0, 0, 0);
                btnDescrF4.setText(R.string.Back);
                btnDescrF4.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_back, 0, 0, 0);
                break;
            case TVLIST:
                btnDescrF1.setText(R.string.TVGenres);
                btnDescrF1.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_cursor_left, 0, 0, 0);
                btnDescrF2.setText(R.string.TVDVR);
                btnDescrF2.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_cursor_right, 0, 0, 0);
                // On the list, F3 offers full screen when the highlighted channel is the one
                // playing and Play otherwise.
                if (selectedChannel == playingChannel) {
                    btnDescrF3.setText(R.string.SwitchFS);
                } else {
                    btnDescrF3.setText(R.string.Play);
                }
                btnDescrF3.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_ok_action, 0, 0, 0);
                btnDescrF4.setText(R.string.Exit);
                btnDescrF4.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_back, 0, 0, 0);
                break;
            case TVEPG:
                btnDescrF1.setText(R.string.backToLive);
                btnDescrF1.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_cursor_left, 0, 0, 0);
                btnDescrF2.setText(R.string.Archive);
                btnDescrF2.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_cursor_right, 0, 0, 0);
                btnDescrF3.setText("");
                btnDescrF3.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                btnDescrF4.setText(R.string.Back);
                btnDescrF4.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_back, 0, 0, 0);
                break;
            case EPGCAL:
                btnDescrF1.setText(R.string.backToLive);
                btnDescrF1.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_cursor_left, 0, 0, 0);
                btnDescrF2.setText(R.string.Archive);
                btnDescrF2.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_cursor_right, 0, 0, 0);
                btnDescrF3.setText("");
                btnDescrF3.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                btnDescrF4.setText(R.string.Back);
                btnDescrF4.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_back, 0, 0, 0);
                break;
            case EPG:
                btnDescrF1.setText(R.string.toTVLIST);
                btnDescrF1.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_cursor_left, 0, 0, 0);
                btnDescrF2.setText("");
                btnDescrF2.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                btnDescrF3.setText(R.string.Play);
                btnDescrF3.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_ok_action, 0, 0, 0);
                btnDescrF4.setText(R.string.Back);
                btnDescrF4.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_back, 0, 0, 0);
                break;
            case ARCHIVE:
                break;
            case TVGENRE:
                btnDescrF1.setText("");
                btnDescrF1.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                btnDescrF2.setText(R.string.toTVLIST);
                btnDescrF2.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_cursor_right, 0, 0, 0);
                btnDescrF3.setText(R.string.Select);
                btnDescrF3.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_ok_action, 0, 0, 0);
                btnDescrF4.setText(R.string.Back);
                btnDescrF4.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_back, 0, 0, 0);
                break;
            case TVPLAYING:
                btnDescrF1.setText(R.string.TVGenres);
                btnDescrF1.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_cursor_left, 0, 0, 0);
                btnDescrF2.setText(R.string.TVDVR);
                btnDescrF2.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_cursor_right, 0, 0, 0);
                btnDescrF3.setText(R.string.Play);
                btnDescrF3.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_ok_action, 0, 0, 0);
                btnDescrF4.setText(R.string.BackToPlay);
                btnDescrF4.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_back, 0, 0, 0);
                break;
        }
    }

    /**
     * Builds seven weekday names, today first and then each earlier day, so list position i
     * matches a day offset of i in makeCurEPG.
     */
    public void generateEPGCalendar(ListView rv) {
        long curTime = System.currentTimeMillis();
        SimpleDateFormat sdf = new SimpleDateFormat("EEE", Locale.getDefault());
        ArrayList<String> days = new ArrayList<String>();
        for (int i = 0; i < 7; i++) {
            // Offsets are in milliseconds; the largest, 86400 * 6 * 1000 = 518,400,000, still fits
            // in an int.
            days.add(sdf.format(new Date(curTime - (86400 * i) * 1000)));
        }
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(mContext, android.R.layout.simple_list_item_1, days);
        adapter.notifyDataSetChanged();
        rv.setAdapter(adapter);
        rv.setSelector(R.drawable.item_unselected);
    }

    /**
     * Обработчики событий для ListView
     * <p>
     * В данном случае для списка Каналов
     */
    public AdapterView.OnItemClickListener tvChannelClickLIstener() {
        // A click works only while the guide panel is hidden.
        return new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
                channelingenre = pos;
                // Индекс канала в полном списке каналов
                int index = Integer.parseInt(tvListArr.get(pos).get(CHNUMBER)) - 1;
                if (tvEPGLayout.getVisibility() == View.GONE) {
                    // Starts the channel when nothing plays or another channel is playing;
                    // clicking the channel already playing goes full screen.
                    if (!customPlayer.isPlaying() || playingChannel != index) {
                        view.setActivated(true);
                        adapter.notifyDataSetChanged();
                        startPlayChannel(pos);
                        changeBottomBar(MenuHelp.TVLIST);
                    } else {
                        switchFullScreen(true);
                    }
                    // Set after both branches so a second click on the same row takes the
                    // full-screen branch.
                    playingChannel = index;
                }
            }
        };
    }

    public AdapterView.OnItemSelectedListener tvSelectedItemListener() {
        return new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                // Converts the row's channel number to a full-list index before storing it.
                int index = Integer.parseInt(tvListArr.get(pos).get(CHNUMBER)) - 1;
                selectedChannel = index;
                adapter.notifyDataSetChanged();
                // Each newly selected channel starts its guide on today.
                epgShift = 0;
                tvEPGCalendar.setSelection(0);
                makeCurEPG(tvEPGList, tvCurEPGList, selectedChannel);
                // TVPLAYING labels appear when something is playing and the highlight is on
                // another channel.
                if (playingChannel >= 0 && selectedChannel != playingChannel) {
                    changeBottomBar(MenuHelp.TVPLAYING);
                } else {
                    changeBottomBar(MenuHelp.TVLIST);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        };
    }

    /***
     * Список Телеканалов. Проходимся по массиву, вытаскиваем всё что нам нужно и выбираем канал по указанному жанру
     */
    public void setChannelsView(final ListView TVListView, int selGenre) {
        // The filtered list is rebuilt synchronously before the worker builds the adapter on it.
        setGenreArray(selGenre);

        // The adapter is built on a worker; the Handler, created here on the calling thread,
        // attaches it to the list and restores the row in channelingenre.
        new Thread(new Runnable() {
            @Override
            public void run() {
                adapter = new TVListAdapter(mContext, tvListArr, tvLayoutRes, new String[]{CHLOGO, "number", CHNAME, CHURL, CHGENRE}, new int[]{R.id.chImage, R.id.chNumber, R.id.chName, R.id.chURL, R.id.chGenre});
                mH.sendMessage(mH.obtainMessage());
            }

            Handler mH = new Handler(new Handler.Callback() {
                @Override
                public boolean handleMessage(Message msg) {
                    adapter.notifyDataSetChanged();
                    TVListView.setAdapter(adapter);
                    TVListView.setSelection(channelingenre);
                    return false;
                }
            });
        }).start();

    }

    /***
     * Создаём массив жанрами для дальнейшего использования
     * @param genreNum - номер жанра, для использования в сортировке
     */
    public void setGenreArray(int genreNum) {
        // For genre 0 the filtered list becomes the full list itself, so both fields point to the
        // same object.
        tvListArr = new ArrayList<>();
        String genresTitle = getResources().getString(R.string.All);
        if (genreNum == 0) {
            tvListArr = tvFullListArr;
        } else {
            for (HashMap<String, String> item : genresArray) {
                if (item.get("id").equals(String.valueOf(genreNum))) {
                    item.get("name").toString();
                    break;
                }
            }
            // Keeps channels whose "genre" string equals the number, in full-list order, e.g.
            // genre 3 keeps every entry with genre "3".
            for (HashMap<String, String> item : tvFullListArr) {
                if (item.get("genre").equals(String.valueOf(genreNum))) {
                    tvListArr.add(item);
                }
            }
        }
    }

    /**
     * Полный список передач
     *
     * @param epgList    - список для полной программы
     * @param curEpgList список для текущей передачи, раскрытая и закрытая
     * @param position   позиция канала в полном списке каналов
     */
    public void makeCurEPG(final ListView epgList, final ListView curEpgList, final int position) {
        // Cancelling drops a load scheduled for a channel that was passed over; purge clears
        // cancelled tasks from the old timer.
        try {
            if (timer != null) {
                timer.cancel();
                timer.purge();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        timer = new Timer();
        // Runs once after timerPeriod on the Timer thread: fetches the day's guide and the current
        // program, builds both adapters and posts to the Handler, which was created on the calling
        // thread.
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                epgarr = new ArrayList<>();
                long curTime = System.currentTimeMillis() / 1000;
                // Steps back whole days in seconds, e.g. epgShift 2 asks for the date two days
                // before today.
                String shiftedEPGDate = apiDateFormat.format(new Date((curTime - (86400 * epgShift)) * 1000));
                try {
                    String selChannelID = tvFullListArr.get(position).get("ch_id");
                    epgarr = tvapi.GetTVEPG(selChannelID, shiftedEPGDate);
                    epgcurarr = new ArrayList<>();
                    // The current-program list is derived from the day's guide just fetched, for
                    // the same channel id.
                    epgcurarr = tvapi.getCurEPG(epgarr, selChannelID);
                    epgnowadapter = new SimpleAdapter(mContext, epgarr, curEpgLayoutRes, new String[]{
                            PRGSTART,
                            PRGNAME,
                            PRGSTOP,
                            PRGDESCR}, new int[]{
                            R.id.cur_epg_time,
                            R.id.cur_epg_program,
                            R.id.cur_epg_time_to,
                            R.id.cur_epg_prog_descr}) {
                        @Override
                        public View getView(int position, View convertView, ViewGroup parent) {
                            View view = super.getView(position, convertView, parent);
                            TextView epgSymbol = view.findViewById(R.id.R_symbol);
                            long curTime = System.currentTimeMillis() / 1000;
                            TextView startTime = view.findViewById(R.id.cur_epg_time);
                            TextView prgName = view.findViewById(R.id.cur_epg_program);
                            TextView stopTime = view.findViewById(R.id.cur_epg_time_to);
                            // The end-time text is epoch seconds; rows not yet ended are shown in
                            // yellow with a blank marker, ended rows in white with the "R" marker.
                            if (curTime < Long.parseLong(stopTime.getText().toString())) {
                                epgSymbol.setText(" ");
                                startTime.setTextColor(ContextCompat.getColor(mContext, R.color.yellow));
                                prgName.setTextColor(ContextCompat.getColor(mContext, R.color.yellow));
                            } else {
                                epgSymbol.setText("R");
                                startTime.setTextColor(ContextCompat.getColor(mContext, R.color.white));
                                prgName.setTextColor(ContextCompat.getColor(mContext, R.color.white));
                            }
                            return view;
                        }
                    };
                    epgcuradapter = new SimpleAdapter(mContext, epgcurarr, curEpgLayoutRes, new String[]{PRGSTART, PRGNAME, PRGSTOP, PRGDESCR}, new int[]{R.id.cur_epg_time, R.id.cur_epg_program, R.id.cur_epg_time_to, R.id.cur_epg_prog_descr}) {
                        @Override
                        public View getView(int position, View convertView, ViewGroup parent) {
                            View view = super.getView(position, convertView, parent);
                            TextView epgSymbol = view.findViewById(R.id.R_symbol);
                            epgSymbol.setVisibility(View.GONE);
                            // The first row, the program on air now, is highlighted; the marker is
                            // hidden on every row.
                            if (position == 0) {
                                TextView startTime = view.findViewById(R.id.cur_epg_time);
                                TextView prgName = view.findViewById(R.id.cur_epg_program);
                                startTime.setTextColor(ContextCompat.getColor(mContext, R.color.gradient_selected_start));
                                prgName.setTextColor(ContextCompat.getColor(mContext, R.color.gradient_selected_start));
                            }
                            return view;
                        }
                    };
                    // Only posted when every step succeeded; an exception leaves the lists showing
                    // their previous adapters.
                    myHandle.sendMessage(myHandle.obtainMessage());
                } catch (Exception e) {
                }

            }

            // Sets the channel caption and attaches both new adapters on the thread that called
            // makeCurEPG.
            Handler myHandle = new Handler(new Handler.Callback() {
                @Override
                public boolean handleMessage(Message msg) {
                    tvChName.setText(tvFullListArr.get(position).get(CHNAME));
                    epgnowadapter.notifyDataSetChanged();
                    epgList.setAdapter(epgnowadapter);
                    epgList.setSelector(R.drawable.item_unselected);
                    epgcuradapter.notifyDataSetChanged();
                    epgcuradapter.notifyDataSetInvalidated();
                    try {
                        curEpgList.setAdapter(epgcuradapter);
                    } catch (Exception e) {

                    }

                    return false;
                }
            });
        }, timerPeriod);
    }


    /**
     * Stops playback before the base class shows its problem dialog.
     */
    @Override
    public void problemDialog() {
        customPlayer.stop();
        super.problemDialog();
    }

    /**
     * Reloads the guide for selectedChannel through the one-argument GetTVEPG on whatever thread
     * runs it, then hands the adapter to a Handler created when this activity was constructed.
     */
    protected Runnable updateEPGArray = new Runnable() {
        @Override
        public void run() {
            epgarr = new ArrayList<>();
            epgarr = tvapi.GetTVEPG(tvFullListArr.get(selectedChannel).get("ch_id"));
            epgnowadapter = new SimpleAdapter(mContext, epgarr, curEpgLayoutRes, new String[]{PRGSTART, PRGNAME, PRGSTOP, PRGDESCR}, new int[]{R.id.cur_epg_time, R.id.cur_epg_program, R.id.cur_epg_time_to, R.id.cur_epg_prog_descr});
            myH.sendMessage(myH.obtainMessage());
        }

        Handler myH = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                tvEPGList.setAdapter(epgnowadapter);
                epgnowadapter.notifyDataSetChanged();
                return false;
            }
        });
    };

    /**
     * Загружаем список каналов, жанров и программу, затем запускаем последний канал
     */
    protected Runnable buildTVList = new Runnable() {
        @Override
        public void run() {
            // Channel list and genres are fetched before anything else, as every later step
            // indexes into them.
            tvFullListArr = tvapi.GetTVList();
            genresArray = tvapi.GenresTVList();
            // The first genre entry is relabelled with the localized "All" text, matching genre
            // number 0.
            genresArray.get(0).put("name", getString(R.string.All));
            epgarr = new ArrayList<>();
            try {
                // This guide fetch uses the value selectedChannel holds before the saved channel
                // is read on the next line.
                epgarr = tvapi.GetTVEPG(tvFullListArr.get(selectedChannel).get("ch_id"));
                // Restores the last saved full-list index so the list selection and playback below
                // start there.
                selectedChannel = GlobalVars.getInt(mContext, "LastChannel");
                genreAdapter = new SimpleAdapter(mContext, genresArray, genresLayoutRes, new String[]{"name", "id"}, new int[]{R.id.genresItemName, R.id.genresItemID}) {
                    @Override
                    public View getView(int position, View convertView, ViewGroup parent) {
                        View view = super.getView(position, convertView, parent);
                        TextView genreName = view.findViewById(R.id.genresItemName);
                        try {
                            // Цвет жанра приходит в шестнадцатеричном виде
                            genreName.setBackgroundColor(Integer.parseInt(genresArray.get(position).get("color"), 16));
                        } catch (NumberFormatException e) {
                            e.printStackTrace();
                        }
                        return view;
                    }
                };
                epgnowadapter = new SimpleAdapter(mContext, epgarr, curEpgLayoutRes, new String[]{PRGSTART, PRGNAME, PRGSTOP, PRGDESCR}, new int[]{R.id.cur_epg_time, R.id.cur_epg_program, R.id.cur_epg_time_to, R.id.cur_epg_prog_descr});
            } catch (Exception e) {
                e.printStackTrace();
                // A failure in any step returns without posting, so the lists stay empty and the
                // spinner stays visible.
                return;
            }
            myHandler.sendMessage(myHandler.obtainMessage());
        }

        // Created when the activity object is built, so its messages run on the main thread.
        Handler myHandler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                setChannelsView(tvChannelsList, curGenreNum);
                genreAdapter.notifyDataSetChanged();
                tvGenreList.setAdapter(genreAdapter);
                tvChannelsList.requestFocus();
                tvChannelsList.requestFocusFromTouch();
                // With genre 0 the filtered list is the full list, so the saved full-list index
                // also names the right row here and in startPlayChannel below.
                tvChannelsList.setSelection(selectedChannel);
                tvEPGList.setAdapter(epgnowadapter);
                epgnowadapter.notifyDataSetChanged();
                makeCurEPG(tvEPGList, tvCurEPGList, selectedChannel);
                tvProgressBar.setVisibility(View.GONE);
                startPlayChannel(GlobalVars.getInt(mContext, "LastChannel"));
                return false;
            }
        });
    };


    /**
     * Обработчик событий для списка жанров
     * <p>
     * Выбираем жанры и переключаемся обратно на основной список Тв каналов
     */
    public AdapterView.OnItemClickListener tvGenreClick() {
        // Applies the clicked genre, shows its channels from the first row and returns focus to
        // the channel list.
        return new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                TextView selGenreNum = view.findViewById(R.id.genresItemID);
                try {
                    curGenreNum = Integer.parseInt(genresArray.get(position).get("id"));
                } catch (NullPointerException | NumberFormatException e) {
                    // A missing or non-numeric id falls back to genre 0, all channels.
                    curGenreNum = 0;
                }
                // The new filtered list starts at its first row.
                channelingenre = 0;
                String gen = genresArray.get(position).get("name").toString();
                tvTextGenre.setText(gen);
                setChannelsView(tvChannelsList, curGenreNum);
                tvGenreList.setVisibility(View.GONE);
                tvChannelsList.setVisibility(View.VISIBLE);
                tvChannelsList.requestFocus();
                tvChannelsList.requestFocusFromTouch();
                changeBottomBar(MenuHelp.TVLIST);
            }
        };
    }

    /**
     * Like tvGenreClick, but reads the genre number from the hidden id text in the row view and
     * keeps the previous row position.
     */
    public AdapterView.OnItemSelectedListener tvGenreSelect() {
        return new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                TextView selGenreNum = view.findViewById(R.id.genresItemID);
                // A blank or non-numeric id text throws NumberFormatException, which this listener
                // does not catch.
                curGenreNum = Integer.parseInt(selGenreNum.getText().toString());
                String gen = genresArray.get(position).get("name").toString();
                tvTextGenre.setText(gen);
                setChannelsView(tvChannelsList, curGenreNum);
                tvGenreList.setVisibility(View.GONE);
                tvChannelsList.setVisibility(View.VISIBLE);
                tvChannelsList.requestFocus();
                tvChannelsList.requestFocusFromTouch();
                changeBottomBar(MenuHelp.TVLIST);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        };
    }

    /**
     * Maps menu positions to actions: 1 video club and closes this screen, 2 settings, 3 account
     * info, 4 login, 5 closes the app; any other position, including 0, just dismisses the dialog.
     */
    @Override
    public AdapterView.OnItemClickListener menuItemClickListener() {
        return new AdapterView.OnItemClickListener() {
            Intent i;

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
                switch (pos) {
                    case 1:
                        i = new Intent(mContext, vclubClass);
                        startActivity(i);
                        finish();
                        break;
                    case 2:
                        i = new Intent(mContext, SettingsActivity.class);
                        startActivity(i);
                        break;
                    // Переход к полной информации об аккаунте
                    case 3:
                        i = new Intent(mContext, AccInfoActivity.class);
                        startActivity(i);
                        break;
                    case 4:
                        i = new Intent(mContext, LoginActivity.class);
                        GlobalVars.setPref(mContext, "SAVESETTINGS", false);
                        // Clearing saved-login state and the task means back does not return to
                        // this screen after logging out.
                        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(i);
                        break;
                    case 5:
                        finishAffinity();
                        break;
                    default:
                        alertDialog.dismiss();
                        break;
                }
            }
        };
    }

    public void playerAudioSwitch(int track) {

    }

}
