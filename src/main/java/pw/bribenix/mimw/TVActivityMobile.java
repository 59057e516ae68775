/*
 * Phone version of the TV channel screen: it fills the base activity's layout and class fields,
 * builds the channel list on a background thread, and maps four on-screen buttons, taps on the
 * video and EPG calendar clicks onto base-class actions. All methods share base-class state:
 * fullPreview marks full-screen playback, selectedChannel and playingChannel are channel indices
 * taken from an entry's "number" minus one, and channelingenre is the position in the visible
 * list. Back unwinds one layer per press in a fixed order: full screen, genre list, EPG focus,
 * return to the playing channel, then the menu.
 */
package pw.bribenix.mimw;

import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextClock;

public class TVActivityMobile extends TVActivity {

    private TextClock textClock;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Every resource and class field is assigned before super.onCreate, so the base setup that
        // runs inside that call already sees the phone layouts and the mobile player and video
        // club classes.
        tvLayoutRes = R.layout.tv_channel_item_layout_mobile;
        res_layout = R.layout.activity_tv_mobile;
        curEpgLayoutRes = R.layout.epg_current_layout_mobile;
        epgHeaderRes = R.layout.epgheader_mobile;
        genresLayoutRes = R.layout.genres_list_layout_mobile;
        vclubClass = VclubActivityMobile.class;
        timerPeriod = 10;
        tvPlayerClass = TVPlayerMobile.class;

        super.onCreate(savedInstanceState);

        // Looked up only after super.onCreate has run; switchViewsToFS hides and shows it together
        // with the rest of the screen chrome.
        textClock = findViewById(R.id.textClock2);
        changeBottomBar(MenuHelp.TVLIST);
        btnDescrF1.setOnClickListener(btnF1Listener());
        btnDescrF2.setOnClickListener(btnF2Listener());
        btnDescrF3.setOnClickListener(btnF3Listener());
        btnDescrF4.setOnClickListener(btnF4Listener());
        // The channel list is built off the UI thread through the base-class buildTVList runnable.
        new Thread(buildTVList).start();

        tvVideoView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            // A tap does nothing unless playback is running; the first tap enters full screen and
            // each later tap there re-shows the info panel through delayedInfo.
            if (customPlayer.isPlaying()) {
                if (fullPreview)
                    delayedInfo();
                else
                    switchFullScreen(true);
            }
            }
        });

        tvEPGCalendar.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // The clicked calendar position i becomes epgShift (the third entry gives 2)
                // before the programme lists are rebuilt for selectedChannel.
                epgShift = i;
                makeCurEPG(tvEPGList, tvCurEPGList, selectedChannel);
            }
        });

    }

    @Override
    public void onBackPressed() {

        // Checks run in priority order and only the first match acts: full screen first, then the
        // genre list, then the EPG panel, where focus steps back from programme list to calendar
        // to channel list.
        if (fullPreview) {
            switchFullScreen(false);
            changeBottomBar(MenuHelp.TVLIST);
        } else
        if (tvGenreList.getVisibility() == View.VISIBLE) {
            tvGenreList.setVisibility(View.GONE);
            tvChannelsList.setVisibility(View.VISIBLE);
            changeFocus(MenuHelp.TVLIST);
            genresVisible = false;
            return;
        } else if (tvEPGLayout.getVisibility() == View.VISIBLE) {
            if (tvEPGList.isFocused())
                changeFocus(MenuHelp.EPGCAL);
            else if (tvEPGCalendar.isFocused())
                changeFocus(MenuHelp.TVEPG);
            else changeFocus(MenuHelp.TVLIST);

            return;
        } else {
            // playingChannel -1 means nothing has been played. If the cursor has moved off the
            // playing channel, Back resets the list to genre 0 and selects the playing channel's
            // index; only when the cursor already sits there does Back open the menu.
            if (playingChannel != -1 && selectedChannel != playingChannel) {
                curGenreNum = 0;
                setChannelsView(tvChannelsList, curGenreNum);
                tvChannelsList.setSelection(playingChannel);

            } else {
                createMenu(R.string.menuTitle);
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void switchViewsToFS(boolean toFS) {

        // Entering full screen hides the channel column, current-EPG list, bottom bar and clock,
        // then shows the info panel; leaving restores them and hides the info panel so no overlay
        // stays behind.
        if (toFS) {
            tvLinearChannels.setVisibility(View.GONE);
            tvCurEPGList.setVisibility(View.GONE);
            tvBottomBar.setVisibility(View.GONE);
            tvLinearChannels.setVisibility(View.GONE);
            textClock.setVisibility(View.GONE);
            delayedInfo();
        } else {
            tvLinearChannels.setVisibility(View.VISIBLE);
            tvCurEPGList.setVisibility(View.VISIBLE);
            tvBottomBar.setVisibility(View.VISIBLE);
            tvLinearChannels.setVisibility(View.VISIBLE);
            textClock.setVisibility(View.VISIBLE);
            tvCurProgramLayout.setVisibility(View.GONE);
            changeBottomBar(MenuHelp.TVLIST);
        }
    }

    @Override
    public void delayedInfo() {

        // Info is refreshed on every call, but the panel and its timer start only when the panel
        // is hidden, so repeated calls while it is shown do not stack timers.
        makeInfo(playingChannel);

        if (tvCurProgramLayout.getVisibility() == View.GONE) {
            tvCurProgramLayout.setVisibility(View.VISIBLE);
            tvBottomBar.setVisibility(View.VISIBLE);
            changeBottomBar(MenuHelp.TVFULL);

            // new Handler() binds to the calling thread's looper, so this must be called on the UI
            // thread; after 10000 ms (10 s) the runnable hides the panel and puts the bar back to
            // the channel-list state.
            Handler mHandler = new Handler();
            mHandler.postDelayed(new Runnable() {
                public void run() {
                    // The bottom bar is hidden only if the panel is still up, for example not
                    // already closed by leaving full screen.
                    if (tvCurProgramLayout.getVisibility() == View.VISIBLE)
                        tvBottomBar.setVisibility(View.GONE);
                    tvCurProgramLayout.setVisibility(View.GONE);
                    changeBottomBar(MenuHelp.TVLIST);
                }
            }, 10000);

        }

    }

    private View.OnClickListener btnF1Listener() {
        return new View.OnClickListener() {
            public void onClick(View v) {

                // With the EPG open, F1 moves focus back one step; landing on the channel list it
                // also shows the playing-channel bar when the selection differs from what plays.
                if (tvEPGLayout.getVisibility() == View.VISIBLE) {
                    if (tvEPGList.isFocused())
                        changeFocus(MenuHelp.EPGCAL);
                    else if (tvEPGCalendar.isFocused())
                        changeFocus(MenuHelp.TVEPG);
                    else {
                        tvChannelsList.requestFocus();
                        changeFocus(MenuHelp.TVLIST);
                        if (selectedChannel != playingChannel) changeBottomBar(MenuHelp.TVPLAYING);
                    }
                }else if (fullPreview) {
                    // In full screen F1 plays the next channel in the visible list, wrapping: with
                    // 5 channels, position 4 goes to 0.
                    if (channelingenre < tvListArr.size()-1) channelingenre++;
                    else channelingenre = 0;
                    tvChannelsList.setSelection(channelingenre);
                    startPlayChannel(channelingenre);

                } else {
                    switchGenre();
                    changeBottomBar(MenuHelp.TVGENRE);
                    genresVisible = true;
                }
            }
        };
    }

    private View.OnClickListener btnF2Listener() {
        return new View.OnClickListener() {
            public void onClick(View v) {
                if (fullPreview) {
                // F2 in full screen plays the previous channel, wrapping from position 0 to
                // size-1.
                if (channelingenre > 0) channelingenre--;
                else channelingenre = tvListArr.size()-1;
                tvChannelsList.setSelection(channelingenre);
                startPlayChannel(channelingenre);
                } else {
                    // Outside full screen each step returns early: an open genre list closes, a
                    // hidden EPG opens with focus on it and the calendar at position 0, and an
                    // open EPG moves focus from calendar to programme list, or from elsewhere to
                    // the calendar.
                    if (tvGenreList.getVisibility() == View.VISIBLE) {
                        onBackPressed();
                        return;
                    }

                    if (tvEPGLayout.getVisibility() == View.GONE) {
                        changeFocus(MenuHelp.TVEPG);

                        generateEPGCalendar(tvEPGCalendar);
                        tvEPGCalendar.setSelection(0);
                        return;
                    }

                    if (tvEPGLayout.getVisibility() == View.VISIBLE) {
                        if (tvEPGCalendar.isFocused()) changeFocus(MenuHelp.EPG);
                        else if (tvEPGList.isFocused())
                            return;
                        else changeFocus(MenuHelp.EPGCAL);

                    } else
                        if (tvGenreList.getVisibility() != View.VISIBLE && !fullPreview) {
                            changeFocus(MenuHelp.TVEPG);

                        }
                }
            }
        };
    }

    private View.OnClickListener btnF3Listener() {
        return new View.OnClickListener() {
            public void onClick(View v) {
                // F3 leaves full screen via onBackPressed, applies the genre choice when genres
                // are listed, and otherwise enters full screen.
                if (fullPreview)
                    onBackPressed();
                else
                    if (tvGenreList.getVisibility() == View.VISIBLE) {
                        tvGenreClick();

                    } else {
                        switchFullScreen(true);
                    }
            }
        };
    }

    private View.OnClickListener btnF4Listener() {
        return new View.OnClickListener() {
            public void onClick(View v) {
                // F4 acts as the on-screen Back key.
                onBackPressed();
            }
        };
    }

    @Override
    public AdapterView.OnItemClickListener tvChannelClickLIstener() {
        return new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {

                // position indexes the visible, possibly genre-filtered list, while ElementIndex
                // is the channel's own number minus one, e.g. "12" gives 11; Integer.parseInt
                // throws if the field is not numeric.
                channelingenre = position;
                int ElementIndex = Integer.parseInt(tvListArr.get(position).get("number")) - 1;

                // Any open EPG panel is closed first so the click always lands back in the plain
                // channel list.
                if (tvEPGLayout.getVisibility() != View.GONE) {
                    tvEPGLayout.setVisibility(View.GONE);
                    changeBottomBar(MenuHelp.TVLIST);
                }

                // Clicking the channel that is already playing only enters full screen; any other
                // click selects it, resets the EPG to shift 0, rebuilds the programme lists and
                // starts it.
                if (customPlayer.isPlaying() && playingChannel == ElementIndex) {
                    switchFullScreen(true);

                } else {
                        selectedChannel = ElementIndex;
                        adapter.notifyDataSetChanged();
                        epgShift = 0;
                        tvEPGCalendar.setSelection(0);
                        makeCurEPG(tvEPGList, tvCurEPGList, selectedChannel);
                        if (playingChannel >= 0 && selectedChannel != playingChannel) {
                            changeBottomBar(MenuHelp.TVPLAYING);
                        } else changeBottomBar(MenuHelp.TVLIST);

                    v.setActivated(true);// применить стиль нажатого элемента списка
                    adapter.notifyDataSetChanged();

                        // Playback is started by list position, and the bar ends in the
                        // channel-list state whichever bar was set just above.
                        startPlayChannel(position);
                        changeBottomBar(MenuHelp.TVLIST);

                }
                // Set in both branches, so after any click the clicked channel counts as playing.
                playingChannel = ElementIndex;
            }
        };
    }

    @Override
    public AdapterView.OnItemSelectedListener tvSelectedItemListener() {
        return super.tvSelectedItemListener();
    }
}
