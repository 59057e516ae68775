/*
 * Gives every screen a shared skeleton: onCreate sets mContext, a fresh MWApi and the content view
 * from res_layout, which subclasses must assign first. Between onStart and onStop the activity is
 * an EventBus subscriber, so a String posted on the bus, such as a non-OK status from
 * AccountCheckService, arrives on the main thread in onMessage, is stored in problem and shown
 * through problemDialog. createMenu builds the options dialog whose rows are dispatched by
 * menuItemClickListener, which subclasses override to handle positions 0 and 1 before delegating
 * the rest here.
 */
package pw.bribenix.mimw;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Base of the app's screens. Subclasses set res_layout (and menu_item_res) before onCreate, which
 * sets it as the content view. While started, the screen takes account problems from EventBus.
 */
public class ActivityTemplate extends AppCompatActivity {

    /**
     * Set to this in onCreate and null before it, so createMenu and the listeners work only after
     * onCreate.
     */
    Context mContext;
    int res_layout;
    int menu_item_res = R.layout.menu_list_item_layout;
    MWApi tvapi;
    /**
     * Holds the dialog of the latest createMenu call; the listener's default case dismisses this
     * one.
     */
    AlertDialog alertDialog;
    /**
     * The last account status posted on EventBus; problemDialog shows it.
     */
    String problem = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;
        tvapi = new MWApi();
        setContentView(res_layout);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The check keeps a second onStart from registering again, which EventBus rejects with an
        // exception.
        if (!EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().register(this);
    }

    @Override
    protected void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.app_menu, menu);
        return true;
    }

    /**
     * The menu dialog: the menu_items array, handled by menuItemClickListener().
     */
    public void createMenu(int title) {
        AlertDialog.Builder menuDialogBuilder = new AlertDialog.Builder(mContext, R.style.myAlertDialogTheme);
        View menuDialogLayout = getLayoutInflater().inflate(R.layout.menu_list_layout, null);
        ListView menu_list_view = menuDialogLayout.findViewById(R.id.menuListView);
        menuDialogBuilder.setView(menuDialogLayout);

        TextView titleView = new TextView(mContext);
        titleView.setTextColor(Color.GREEN);
        titleView.setText(title);
        titleView.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
        menuDialogBuilder.setCustomTitle(titleView);

        menu_list_view.setOnItemClickListener(menuItemClickListener());
        menu_list_view.setSelector(R.drawable.item_selected);
        // Rows come from the menu_items array with menu_item_res as each row's layout; a subclass
        // may swap the layout, but the positions the listener switches on follow the array order.
        menu_list_view.setAdapter(new ArrayAdapter<String>(mContext, menu_item_res, R.id.menu_item_name,
                getResources().getStringArray(R.array.menu_items)));
        alertDialog = menuDialogBuilder.show();
    }

    /**
     * Positions of the menu_items array: 2 settings, 3 account info, 4 change user, 5 exit; the
     * screens handle 0 and 1 themselves. Any other position only dismisses the dialog.
     */
    public AdapterView.OnItemClickListener menuItemClickListener() {
        return new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
                Intent i;
                switch (pos) {
                    case 2:
                        startActivity(new Intent(mContext, SettingsActivity.class));
                        break;
                    case 3:
                        startActivity(new Intent(mContext, AccInfoActivity.class));
                        break;
                    case 4:
                        i = new Intent(mContext, LoginActivity.class);
                        // Turns SAVESETTINGS off before showing the login, and the two flags clear
                        // the task so no earlier screen stays behind it.
                        GlobalVars.setPref(mContext, "SAVESETTINGS", false);
                        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(i);
                        break;
                    case 5:
                        // Finishes this activity and every activity below it in the task that
                        // shares its affinity.
                        finishAffinity();
                        break;
                    default:
                        alertDialog.dismiss();
                        break;
                }
            }
        };
    }

    /**
     * Shows the account status in MyAlertDialog's expire dialog, whose OK leads to the login.
     */
    public void problemDialog() {
        MyAlertDialog dialog = new MyAlertDialog();
        Bundle args = new Bundle();
        args.putString("dialogevent", "EXPIRE");
        args.putString("dialogmessage", problem);
        dialog.setArguments(args);
        dialog.show(getFragmentManager(), "problem");
    }

    /**
     * MAIN delivery builds the dialog on the UI thread even though AccountCheckService posts from
     * a worker thread.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessage(String event) {
        problem = event;
        problemDialog();
    }
}
