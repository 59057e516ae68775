/*
 * STB variant of the detail screen: assigns its layout, the list item layout and VclubPlayerSTB as
 * player before the shared onCreate runs.
 */
package pw.bribenix.mimw;

import android.os.Bundle;

public class VideoDetailSTB extends VideoDetail{
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        res_layout=R.layout.activity_video_detail;
        menu_item_res=R.layout.menu_list_item_layout;
        playerClass = VclubPlayerSTB.class;
        super.onCreate(savedInstanceState);
    }
}
