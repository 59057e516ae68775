/*
 * Phone variant of the detail screen: assigns the mobile layout, the list item layout and
 * VclubPlayerMobile before the shared onCreate runs.
 */
package pw.bribenix.mimw;

import android.os.Bundle;

public class VideoDetailMobile extends VideoDetail{
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        res_layout=R.layout.activity_video_detail_mobile;
        menu_item_res=R.layout.menu_list_item_layout;
        playerClass = VclubPlayerMobile.class;
        super.onCreate(savedInstanceState);
    }
}
