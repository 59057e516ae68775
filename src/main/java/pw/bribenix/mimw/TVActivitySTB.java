/*
 * Set-top-box version of the TV channel screen, driven by remote-control keys rather than
 * on-screen buttons. onCreate fills the base activity's layout and class fields and prepares a
 * number-entry field that ignores touches and keeps the soft keyboard closed; onKeyDown consumes
 * D-pad presses and handles nine-step channel jumps, while onKeyUp carries out the actions. Digit
 * keys open the number field and the centre key confirms it through inputNumberSwitchChannel,
 * which plays by full-list index. inputNumberVisible, together with base-class fullPreview and
 * panel visibility, decides what each key does, and onBackPressed unwinds one layer per press.
 */
package pw.bribenix.mimw;

import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextClock;

import java.lang.reflect.Method;

public class TVActivitySTB extends TVActivity {

    private TextClock textClock;
    private EditText inputNumber;
    /**
     * True while the number field is shown; Back, F9, the digit keys and the centre key read it,
     * and inputNumberSwitchChannel and onBackPressed clear it.
     */
    private boolean inputNumberVisible = false;

    @Override
    protected void onResume() {

        super.onResume();

    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Assigned before super.onCreate so the base setup inside that call already sees the
        // set-top-box layouts, player and video club classes.
        res_layout = R.layout.activity_tv_stb;
        tvLayoutRes = R.layout.tv_channel_item_layout;
        curEpgLayoutRes = R.layout.epg_current_layout;
        epgHeaderRes=R.layout.epgheader;
        genresLayoutRes =R.layout.genres_list_layout;
        timerPeriod = 400;
        tvPlayerClass = TVPlayerSTB.class;
        vclubClass = VClubActivitySTB.class;

        super.onCreate(savedInstanceState);

        inputNumber = findViewById(R.id.inputNumber);
        textClock = findViewById(R.id.textClock2);
        changeBottomBar(MenuHelp.TVLIST);

        // Returning true consumes every touch, so the field takes input only from key events.
        inputNumber.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                return true;
            }
        });

        // setShowSoftInputOnFocus is public from API 21; older releases try it through reflection,
        // and any failure is swallowed, leaving the default keyboard behaviour.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            inputNumber.setShowSoftInputOnFocus(false);
        } else {
            try {
                Method method = EditText.class.getMethod("setShowSoftInputOnFocus", boolean.class);
                method.setAccessible(true);
                method.invoke(inputNumber, false);
            } catch (Exception e) {
            }
        }

        new Thread(buildTVList).start();

    }

    @Override
    public void onBackPressed() {
        // Same unwinding order as the phone variant, with one more layer: an open number field is
        // cleared and hidden before Back reaches the playing-channel jump or the menu.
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
            else {
                // Leaving the EPG from the channel list also resets epgShift to 0 and rebuilds the
                // programme lists, so the next view starts from shift 0.
                changeFocus(MenuHelp.TVLIST);
                epgShift = 0;
                makeCurEPG(tvEPGList, tvCurEPGList, selectedChannel);
            }

            return;
        } else if (inputNumberVisible) {
            inputNumber.setText("");
            inputNumber.setVisibility(View.GONE);
            inputNumberVisible = false;
            changeBottomBar(MenuHelp.TVLIST);

        } else {
            // playingChannel -1 means nothing has played; when the cursor has moved away, Back
            // returns to genre 0 with the playing channel selected, otherwise it opens the menu.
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
    public boolean onKeyUp(int keyCode, KeyEvent event) {

        // Actions run on key release; onKeyDown has already consumed the D-pad presses, so default
        // focus movement does not also happen. Cases that break or end with super.onKeyUp leave
        // the event to default handling.
        switch (keyCode) {

            case KeyEvent.KEYCODE_MEDIA_STOP:
                if (customPlayer.isPlaying()) customPlayer.stop();
                return super.onKeyUp(keyCode, event);

            case KeyEvent.KEYCODE_DPAD_RIGHT:
                // With the number field focused, Right keeps its default meaning so the text
                // cursor can move.
                if (inputNumber.isFocused()){
                    return super.onKeyUp(keyCode, event);
                }
                if (fullPreview) return true;
                if (tvGenreList.getVisibility() == View.VISIBLE) {
                    onBackPressed();
                return true;
                }

                // Otherwise Right mirrors the phone F2 button: open the EPG with the calendar at
                // position 0, or step focus from calendar to programme list, or from the channel
                // list to the calendar; an open genre list is closed instead.
                if (tvEPGLayout.getVisibility() == View.GONE) {
                    changeFocus(MenuHelp.TVEPG);

                    generateEPGCalendar(tvEPGCalendar);
                    tvEPGCalendar.setSelection(0);
                    return true;
                }

                if (tvEPGLayout.getVisibility() == View.VISIBLE) {
                    if (tvEPGCalendar.isFocused()) changeFocus(MenuHelp.EPG);
                    else if (tvEPGList.isFocused())
                        return true;
                    else changeFocus(MenuHelp.EPGCAL);

                } else
                    if (tvGenreList.getVisibility() != View.VISIBLE && !fullPreview) {
                        changeFocus(MenuHelp.TVEPG);

                    }

                return true;

            case KeyEvent.KEYCODE_DPAD_LEFT:
                // Left goes back out of the EPG or full screen; from the plain channel list it
                // opens the genre list.
                if (inputNumberVisible) return super.onKeyUp(keyCode, event);

                if (tvEPGLayout.getVisibility() == View.VISIBLE) {
                    onBackPressed();
                    return true;
                }

                if (fullPreview) {
                    onBackPressed();
                    changeBottomBar(MenuHelp.TVLIST);
                } else {
                    switchGenre();

                    changeBottomBar(MenuHelp.TVGENRE);
                    genresVisible = true;
                }

                return true;

            case KeyEvent.KEYCODE_DPAD_DOWN:
            case KeyEvent.KEYCODE_CHANNEL_UP:
                // In full screen, Down and Channel Up play the next channel with wraparound (the
                // last position goes to 0); outside it the key reaches default list navigation.
                if (fullPreview) {
                    if (channelingenre < tvListArr.size()-1) channelingenre++;
                    else channelingenre = 0;
                    tvChannelsList.setSelection(channelingenre);
                    startPlayChannel(channelingenre);
                    return true;
                }
                break;

            case KeyEvent.KEYCODE_DPAD_UP:
            case KeyEvent.KEYCODE_CHANNEL_DOWN:
                if (fullPreview) {
                    // Up and Channel Down play the previous channel, wrapping 0 to size-1.
                    if (channelingenre > 0) channelingenre--;
                    else channelingenre = tvListArr.size()-1;
                    tvChannelsList.setSelection(channelingenre);
                    startPlayChannel(channelingenre);
                    return true;
                }
                break;

            case KeyEvent.KEYCODE_INFO:
                if (fullPreview) {
                    delayedInfo();
                }
                break;

            // переключение кадра на полный
            case KeyEvent.KEYCODE_F10:
                if (fullPreview) {
                    switchAspect();
                }
                return true;

            case KeyEvent.KEYCODE_DPAD_CENTER:
                // onKeyDown handles the centre key first while the field is open and hides it, so
                // on release inputNumberVisible is normally already false and the full-screen
                // branch below is what runs.
                if (inputNumberVisible) {
                    inputNumberSwitchChannel();
                    return true;
                }

                if (fullPreview) {
                    delayedInfo();
                    // In full screen centre re-shows the info panel and, if playback has stopped,
                    // restarts the selected channel.
                    if (!customPlayer.isPlaying()) mpStart(selectedChannel);
                    return true;
                }
                break;

            case KeyEvent.KEYCODE_BACK:
                onBackPressed();
                return true;

            case KeyEvent.KEYCODE_GUIDE:
            case KeyEvent.KEYCODE_F2:
                if (!inputNumberVisible) {
                    if (!fullPreview) {
                        // setEPGVisible receives the flag before it is flipped, then epgVisible is
                        // inverted and the programme lists are rebuilt.
                        setEPGVisible(epgVisible);
                        epgVisible = !epgVisible;
                        makeCurEPG(tvEPGList, tvCurEPGList, selectedChannel);
                    }
                    return true;
                }
                // while the number input is shown, fall through to the next handlers

            case KeyEvent.KEYCODE_F1:
                if (!inputNumberVisible) {
                    switchGenre();
                    return true;
                }
                // while the number input is shown, fall through to the play handler

            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                // Play starts the selected channel only when nothing is playing, then passes the
                // key on.
                if (!customPlayer.isPlaying()) mpStart(selectedChannel);
                return super.onKeyUp(keyCode, event);

            case KeyEvent.KEYCODE_MENU:
                createMenu(R.string.menuTitle);
                return true;

            case KeyEvent.KEYCODE_F9:
                // F9 toggles the number field; hiding it here keeps any typed text.
                if (inputNumberVisible) {
                    inputNumber.setVisibility(View.GONE);
                    inputNumberVisible = false;
                } else {
                    inputNumber.setVisibility(View.VISIBLE);
                    inputNumber.requestFocus();
                    inputNumberVisible = true;
                }
                return true;

            case KeyEvent.KEYCODE_0:
            case KeyEvent.KEYCODE_1:
            case KeyEvent.KEYCODE_2:
            case KeyEvent.KEYCODE_3:
            case KeyEvent.KEYCODE_4:
            case KeyEvent.KEYCODE_5:
            case KeyEvent.KEYCODE_6:
            case KeyEvent.KEYCODE_7:
            case KeyEvent.KEYCODE_8:
            case KeyEvent.KEYCODE_9:


                // KEYCODE_0..KEYCODE_9 are 7..16, so keyCode - KEYCODE_0 is the digit, e.g. KEYCODE_5 (12)
                // gives "5"; the cursor is placed after it. Once the field is open, digits fall to
                // break and the default handling.
                if (!inputNumberVisible && tvEPGLayout.getVisibility() == View.GONE) {
                    // The field opens only when neither it nor the EPG panel is showing.
                    inputNumberVisible = true;
                    inputNumber.setVisibility(View.VISIBLE);
                    inputNumber.setText(String.valueOf(keyCode - KeyEvent.KEYCODE_0));
                    inputNumber.requestFocus();
                    inputNumber.setSelection(1);
                }
                break;
        }

        return super.onKeyUp(keyCode, event);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Key-down handling only consumes the D-pad and pages the channel list; the actions stay
        // on key release.
        switch (keyCode) {

            case KeyEvent.KEYCODE_DPAD_DOWN:
            case KeyEvent.KEYCODE_DPAD_RIGHT:
            case KeyEvent.KEYCODE_DPAD_UP:
            case KeyEvent.KEYCODE_DPAD_LEFT:
                return true;

            case KeyEvent.KEYCODE_CHANNEL_DOWN:
                if (!fullPreview) {
                    // Channel Down outside full screen moves the cursor nine positions up, e.g. 12
                    // to 3; from 9 or below it wraps to the last entry.
                    if (channelingenre > 9) channelingenre = channelingenre - 9;
                    else channelingenre = tvListArr.size()-1;
                    tvChannelsList.requestFocus();
                    tvChannelsList.setSelection(channelingenre);
                }
                break;

            case KeyEvent.KEYCODE_CHANNEL_UP:
                if (!fullPreview) {
                    // Channel Up moves nine down only while that stays short of the last nine
                    // entries: with 20 channels, 10 goes to 19 but 11 wraps to 0.
                    if (channelingenre < tvListArr.size()-9) channelingenre = channelingenre + 9;
                    else channelingenre = 0;
                    tvChannelsList.requestFocus();
                    tvChannelsList.setSelection(channelingenre);
                }
                break;

            case KeyEvent.KEYCODE_DPAD_CENTER:
                // Confirms the number on key-down, clearing inputNumberVisible before the matching
                // key-up arrives.
                if (inputNumberVisible) {
                    inputNumberSwitchChannel();
                    return true;
                }
                break;

        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Typed numbers are 1-based: "12" selects index 11. Empty or non-numeric input parses as 0 and
     * becomes -1, which, like a number beyond the list, starts nothing.
     */
    private void inputNumberSwitchChannel() {
        inputNumber.clearFocus();
        int cNum = 0;
        try {
            cNum = Integer.parseInt(inputNumber.getText().toString());
        } catch (Exception ignored) {
        }

        cNum--;
        // playingChannel takes the value only when it is inside tvFullListArr and the channel
        // starts.
        if (cNum >= 0 && cNum < tvFullListArr.size()) {
            playingChannel = cNum;
            mpStart(playingChannel, tvFullListArr);
        }
        // The text is cleared and the field hidden whether or not a channel started.
        inputNumber.setText("");
        if (inputNumberVisible) {
            inputNumberVisible = false;
            inputNumber.clearFocus();
            inputNumber.setVisibility(View.GONE);
        }
        // playingChannel indexes tvFullListArr, so the list is set back to genre 0 before it is
        // selected, as onBackPressed also does; an unusable number leaves the earlier
        // playingChannel selected.
        setChannelsView(tvChannelsList, 0);
        tvChannelsList.setSelection(playingChannel);
    }

    @Override
    public void switchViewsToFS(boolean toFS) {
        // Same chrome toggle as the phone variant: the channel column, EPG list, bar and clock go
        // away for full screen and return on exit, with the info panel hidden.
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

        // Info is refreshed on each call; the panel and its 10000 ms hide timer start only when
        // the panel is hidden, so repeated Info presses do not stack timers.
        makeInfo(playingChannel);

        if (tvCurProgramLayout.getVisibility() == View.GONE) {
            tvCurProgramLayout.setVisibility(View.VISIBLE);
            tvBottomBar.setVisibility(View.VISIBLE);
            changeBottomBar(MenuHelp.TVFULL);


            // new Handler() uses the calling thread's looper, so this must run on the UI thread;
            // the runnable hides the bar only if the panel is still shown, then hides the panel
            // and restores the channel-list bar.
            Handler mHandler = new Handler();
            mHandler.postDelayed(new Runnable() {
                public void run() {
                    if (tvCurProgramLayout.getVisibility() == View.VISIBLE)
                        tvBottomBar.setVisibility(View.GONE);
                    tvCurProgramLayout.setVisibility(View.GONE);
                    changeBottomBar(MenuHelp.TVLIST);
                }
            }, 10000);

        }

    }

    @Override
    public AdapterView.OnItemClickListener tvGenreClick() {
        return super.tvGenreClick();
    }
}
