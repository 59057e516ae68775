package pw.bribenix.mimw;

import android.os.Bundle;

public class VClubActivitySTB extends VclubActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate, which sets the layout and wires the lists.
        res_layout = R.layout.activity_vclub;
        genresLayoutRes = R.layout.genres_list_layout;
        detailClass = VideoDetailSTB.class;
        tvClass = TVActivitySTB.class;
        super.onCreate(savedInstanceState);
    }
}
