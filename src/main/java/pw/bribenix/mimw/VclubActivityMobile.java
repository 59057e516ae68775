package pw.bribenix.mimw;

import android.os.Bundle;

public class VclubActivityMobile extends VclubActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate, which sets the layout and wires the lists.
        res_layout = R.layout.activity_vclub_mobile;
        genresLayoutRes = R.layout.genres_list_layout_mobile;
        detailClass = VideoDetailMobile.class;
        tvClass = TVActivityMobile.class;
        super.onCreate(savedInstanceState);
    }
}
