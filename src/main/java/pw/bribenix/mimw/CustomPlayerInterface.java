/*
 * Declares what a player implementation offers: surface binding, URL preparation and transport
 * controls, a channel id, audio and text track selection, aspect and size. It also holds status
 * and aspect constants and a holder for track data.
 */
package pw.bribenix.mimw;

import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.google.android.exoplayer2.ui.SubtitleView;

import java.util.ArrayList;

public interface CustomPlayerInterface {

    /**
     * Status codes, numbered separately from the ASPECT_* pair below.
     */
    int READY = 0;
    int LOADING = 1;
    int END = 2;
    int ERROR = 3;
    int TRACKSELECTED = 4;

    int ASPECT_FIT = 1;
    int ASPECT_CROP = 2;

    void setSurfaceHolder(SurfaceHolder surfaceHolder);

    void setDisplay(SurfaceHolder holder);

    void setDisplay(SurfaceView sv);

    void prepare(String url);

    void start();

    void stop();

    boolean isPlaying();

    int getDuration();

    int getCurrentPosition();

    int getAudioSessionId();

    void seekTo(int position);

    void pause();

    int getChannelID();

    void setChannelID(int channelID);

    void release();

    void setTrack(String type, String language);

    MediaTracks getMediaTracks();

    void setAspect(int aspect);

    int getAspect();

    void setSize(int width, int height);

    int getVideoWidth();

    int getVideoHeight();

    void setSubtitleView(SubtitleView subtitles);

    /**
     * Plain mutable holder returned by getMediaTracks; its lists and preference strings are null
     * until an implementation fills them.
     */
    class MediaTracks {

        public ArrayList<String> textLanguages;
        public ArrayList<String> audioLanguages;
        public ArrayList<Integer> renderers;
        public String preferredAudioLanguages;
        public String preferredTextLanguages;

    }

}
