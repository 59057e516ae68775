/*
 * Runs the video club screen: onCreate loads the genres on a background thread into the genre
 * list, a genre click or a search (button or keyboard action) fills the poster grid through
 * loadVideos, and a grid click opens the detail screen via openDetail. Each network call runs on
 * its own Thread and hands its result to handler, which runs on the main looper, so the lists and
 * adapters change only on the UI thread. Subclasses supply res_layout, genresLayoutRes,
 * detailClass and tvClass before calling onCreate.
 */
package pw.bribenix.mimw;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Video club base: video genres, the videos of a genre or of a search as a poster grid, and a
 * video opens its details. Subclasses set the layouts and target classes before onCreate.
 */
public class VclubActivity extends ActivityTemplate {

    /**
     * Left 0 or null here; the flavour subclasses set all three before onCreate.
     */
    int genresLayoutRes;
    Class detailClass;
    Class tvClass;

    ListView vclubGenreList;
    MyGridView vclubGrid;
    EditText vclubSearch;
    ProgressBar vclubProgressBar;
    /**
     * Replaced as a whole on the main thread once the genres load; until then the genre list has
     * no adapter, so no click can read it while it is null.
     */
    ArrayList<HashMap<String, Object>> genres;
    /**
     * The grid adapter's backing list: it is final and only cleared and refilled, so the adapter
     * keeps pointing at the same list.
     */
    final ArrayList<MWApi.VideoItem> videos = new ArrayList<>();
    ArrayAdapter<MWApi.VideoItem> videoAdapter;
    final Handler handler = new Handler(Looper.getMainLooper());

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        GlobalVars.setCurApp(mContext, GlobalVars.localApps.VIDEOCLUB);
        vclubGenreList = findViewById(R.id.vclubGenreList);
        vclubGrid = findViewById(R.id.vclubGrid);
        vclubSearch = findViewById(R.id.vclubSearch);
        vclubProgressBar = findViewById(R.id.vclubProgressBar);
        Button vclubSearchBtn = findViewById(R.id.vclubSearchBtn);

        videoAdapter = new ArrayAdapter<MWApi.VideoItem>(mContext, R.layout.video_item_layout, R.id.videoItemName, videos) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                MWApi.VideoItem video = getItem(position);
                ((TextView) view.findViewById(R.id.videoItemName)).setText(video.name);
                // A null or empty small thumbnail skips Picasso, so no request is made for that
                // row.
                if (video.thumbnail_small != null && video.thumbnail_small.length() > 0)
                    PicassoCache.getPicassoInstance(mContext).load(video.thumbnail_small)
                            .into((ImageView) view.findViewById(R.id.videoItemPoster));
                return view;
            }
        };
        vclubGrid.setAdapter(videoAdapter);
        vclubGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
                // The position indexes videos directly, which matches the grid because the adapter
                // is built over that same list.
                openDetail(videos.get(pos));
            }
        });
        vclubGenreList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
                // Genre ids come out of the SimpleAdapter maps as Object; String.valueOf turns a
                // number id such as 7 into "7", and a missing id into "null".
                loadVideos(String.valueOf(genres.get(pos).get("id")), false);
            }
        });
        vclubSearchBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                loadVideos(vclubSearch.getText().toString().trim(), true);
            }
        });
        vclubSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                loadVideos(vclubSearch.getText().toString().trim(), true);
                // Returning true consumes every editor action, not only search, and each one
                // starts a load.
                return true;
            }
        });

        vclubProgressBar.setVisibility(View.VISIBLE);
        new Thread(new Runnable() {
            @Override
            public void run() {
                final ArrayList loaded = tvapi.getVideoGenres();
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // A null result from getVideoGenres becomes an empty list, so neither the
                        // adapter nor later clicks see null.
                        genres = loaded != null ? loaded : new ArrayList<HashMap<String, Object>>();
                        vclubGenreList.setAdapter(new SimpleAdapter(mContext, genres, genresLayoutRes,
                                new String[]{"name", "id"}, new int[]{R.id.genresItemName, R.id.genresItemID}));
                        vclubProgressBar.setVisibility(View.GONE);
                    }
                });
            }
        }).start();
    }

    /**
     * Loads the videos of a genre id, or of a search text, into the grid; nothing found leaves it
     * empty.
     */
    void loadVideos(final String key, final boolean isSearch) {
        vclubProgressBar.setVisibility(View.VISIBLE);
        new Thread(new Runnable() {
            @Override
            public void run() {
                final ArrayList<MWApi.VideoItem> loaded = tvapi.getVideoList(key, isSearch);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Clearing and refilling on the main thread right before
                        // notifyDataSetChanged keeps the grid and its list in step; a null result
                        // just leaves the grid empty.
                        videos.clear();
                        if (loaded != null) videos.addAll(loaded);
                        videoAdapter.notifyDataSetChanged();
                        vclubProgressBar.setVisibility(View.GONE);
                    }
                });
            }
        }).start();
    }

    /**
     * Opens the details with the extras VideoDetail reads; files is the JSON array of the files.
     */
    void openDetail(MWApi.VideoItem video) {
        Intent i = new Intent(mContext, detailClass);
        i.putExtra("name", video.name);
        i.putExtra("name_orig", video.name_orig);
        i.putExtra("description", video.description);
        // year and id go through String.valueOf, so a year of 2010 travels as the extra "2010".
        i.putExtra("year", String.valueOf(video.year));
        i.putExtra("actors", video.actors);
        i.putExtra("director", video.director);
        i.putExtra("genres", video.genres);
        i.putExtra("id", String.valueOf(video.id));
        i.putExtra("thumbnail_big", video.thumbnail_big);
        i.putExtra("files", new Gson().toJson(video.files));
        startActivity(i);
    }

    @Override
    public void onBackPressed() {
        // Back never leaves this screen directly; it opens the menu, whose rows lead elsewhere or
        // exit.
        createMenu(R.string.menuTitle);
    }

    /**
     * Position 0 opens the TV screen and closes this one, 1 (the video club) only closes the
     * dialog; the rest as in ActivityTemplate.
     */
    @Override
    public AdapterView.OnItemClickListener menuItemClickListener() {
        final AdapterView.OnItemClickListener common = super.menuItemClickListener();
        return new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
                if (pos == 0) {
                    startActivity(new Intent(mContext, tvClass));
                    // finish() closes the video club, so it does not stay below the TV screen.
                    finish();
                } else {
                    // Every other position, including 1, goes to the base listener, whose default
                    // case dismisses the dialog.
                    common.onItemClick(parent, view, pos, id);
                }
            }
        };
    }
}
