/*
 * Shows one video's details, which arrive as string extras on the launching Intent, and starts a
 * player for one of its files. onCreate binds the views and wires the play button. getVideoParams
 * then fills the text fields and the poster and calls getUrls, which parses the "files" JSON array
 * into urls. The play button either plays the only file directly or opens a dialog listing the
 * file names. Both paths end in startVideoPlay, which launches playerClass, and subclasses supply
 * that class and the list item layout.
 */
package pw.bribenix.mimw;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VideoDetail extends ActivityTemplate {

    TextView videoDetailOrigName;
    TextView videoDetailName;
    TextView videoDetailDuration;
    TextView videoDetailYear;
    TextView videoDetailDirector;
    TextView videoDetailStars;
    TextView videoDetailGenres;
    TextView videoDetailDescription;
    ImageView videoDetailPoster;
    Button videoPlayBtn;
    TextView videoDetailTitle;

    /**
     * The launching Intent, kept so that startVideoPlay can forward its name, id and description
     * extras.
     */
    Intent intent;
    String videoID;
    /**
     * Raw JSON array text from the "files" extra; each element needs duration, id and name fields.
     */
    String files;
    /**
     * One map per file, in JSON order, with the string keys duration, vid, vfid and name; the file
     * dialog and startVideoPlay both index into this list by position.
     */
    ArrayList<HashMap<String,String>> urls;

    int pageSize = 10;

    /**
     * Activity class started for playback; this class never assigns it, so subclasses set it
     * before calling super.onCreate.
     */
    public Class playerClass;

    /**
     * Shared play button listener: a single file plays at once, while several files open a chooser
     * dialog.
     */
    public View.OnClickListener btnPlayOnClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            try {
                // Nothing to play when the JSON held no files or failed before its first element
                // parsed.
                if (urls.size()==0){
                    return;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (urls.size()==1){
                startVideoPlay(0); // Single file in video
            }else{
                createFilesList(); // Multiple files
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        videoDetailPoster = findViewById(R.id.videoDetailPoster);
        videoDetailName = findViewById(R.id.videoName);
        videoDetailOrigName = findViewById(R.id.videoOrigName);
        videoDetailDuration = findViewById(R.id.videoDuration);
        videoDetailYear = findViewById(R.id.videoYear);
        videoDetailDirector = findViewById(R.id.videoDirector);
        videoDetailStars = findViewById(R.id.videoStars);
        videoDetailGenres = findViewById(R.id.videoGenres);
        videoDetailDescription = findViewById(R.id.videoDescr);
        videoDetailTitle = findViewById(R.id.videoDetailTitle);

        videoPlayBtn = findViewById(R.id.videoPlayBtn);
        videoPlayBtn.setOnClickListener(btnPlayOnClickListener);
        videoPlayBtn.setFocusable(true);
        // Gives the play button focus at start, so key-based navigation begins on it.
        videoPlayBtn.requestFocus();

        // The Intent must be stored before getVideoParams, which reads every extra from it.
        intent = getIntent();
        getVideoParams();


    }

    @SuppressLint({"SetTextI18n", "DefaultLocale"})
    void getVideoParams(){
        try{
            files = intent.getStringExtra("files");
            Log.d("VIDEOCLUB", "getParams: "+files);
            videoDetailName.setText(intent.getStringExtra("name"));
            videoDetailOrigName.setText(intent.getStringExtra("name_orig"));
            videoDetailDescription.setText(intent.getStringExtra("description"));
            videoDetailYear.setText(intent.getStringExtra("year"));
            videoDetailStars.setText(intent.getStringExtra("actors"));
            videoDetailDirector.setText(intent.getStringExtra("director"));
            videoDetailGenres.setText(intent.getStringExtra("genres"));
            videoDetailTitle.setText(intent.getStringExtra("name"));
            // videoID must be set before getUrls below, because getUrls copies it into every file
            // entry as vid.
            videoID = intent.getStringExtra("id");
            // Picasso loads the poster asynchronously from the thumbnail_big URL extra.
            PicassoCache.getPicassoInstance(mContext).load(intent.getStringExtra("thumbnail_big")).into(videoDetailPoster);
        }catch(Exception e){
            e.printStackTrace();
        }

        // Called outside the try, so urls is assigned even if filling the views threw.
        getUrls();

        if (urls.size()>0){
            // Only the first file's duration is shown, integer-divided by 60; for example, a
            // stored value of "5430" displays as 90.
            int duration = Integer.valueOf(urls.get(0).get("duration"))/60;
            videoDetailDuration.setText(Integer.toString(duration));
        }


    }

    void getUrls(){
        // A fresh list on each call; if parsing throws partway, entries added before the bad
        // element stay and later ones are dropped.
        urls = new ArrayList<HashMap<String, String>>();
        try {
            JSONArray vid = new JSONArray(files);
            for ( int i =0; i< vid.length(); i++){
                HashMap<String,String> file = new HashMap<>();
                JSONObject singleVID = vid.getJSONObject(i);
                // get() throws JSONException when a key is missing, which ends the loop at that
                // element.
                file.put("duration", (singleVID.get("duration")).toString());
                file.put("vid", videoID);
                file.put("vfid", (singleVID.get("id")).toString());
                file.put("name", (singleVID.get("name")).toString());
                urls.add(file);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();


    }

    /**
     * Builds a dialog whose list shows each file's name from urls in the same order, so a clicked
     * position maps straight to the matching urls entry.
     */
    void createFilesList(){
        AlertDialog.Builder filesListDialogBuilder = new AlertDialog.Builder(mContext, R.style.myAlertDialogTheme);
        View filesListDialogLayout = getLayoutInflater().inflate(R.layout.menu_list_layout, null);
        ListView menu_list_view = filesListDialogLayout.findViewById(R.id.menuListView);
        filesListDialogBuilder.setView(filesListDialogLayout);

        TextView title = new TextView(mContext);
        title.setTextColor(Color.GREEN);
        title.setText(R.string.videoFiles);
        title.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
        filesListDialogBuilder.setCustomTitle(title);
        menu_list_view.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                startVideoPlay(position);
            }
        });


        // adapter
        SimpleAdapter adapter = new SimpleAdapter(
                mContext,
                urls,
                menu_item_res,
                new String[] { "name" },
                new int[] {R.id.menu_item_name });

        menu_list_view.setSelector(R.drawable.item_selected);

        adapter.notifyDataSetChanged();
        menu_list_view.setAdapter(adapter);

        filesListDialogBuilder.show();

    }

    /**
     * position must be a valid urls index. Name, id and description come from the launching
     * intent, and VID and VFID come from the chosen entry, where VID holds the same id that
     * getUrls copied in.
     */
    void startVideoPlay(int position){
        Intent i = new Intent( mContext, playerClass);
        i.putExtra("Name",intent.getStringExtra("name"));
        i.putExtra("ch_id",intent.getStringExtra("id"));
        i.putExtra("Desc",intent.getStringExtra("description"));
        i.putExtra("VID",urls.get(position).get("vid"));
        i.putExtra("VFID",urls.get(position).get("vfid"));
        startActivity(i);
    }
}
