/*
 * Settings screen built on ActivityTemplate. F1 to F3 are shown blank and F4 becomes an Exit key
 * that goes back. The autoload checkbox mirrors its stored flag, and a player spinner mirrors the
 * PLAYER preference. The spinner's position is restored from the stored value before its listener
 * is attached, and each later pick writes the matching GlobalVars player constant at once.
 */
package pw.bribenix.mimw;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Spinner;

public class SettingsActivity extends ActivityTemplate {
    Button btnDescrF1, btnDescrF2, btnDescrF3, btnDescrF4;
    CheckBox appAutoload;
    Spinner spinner;
    /**
     * Positions must match onItemSelected and the restore switch: position 0 is EPLAYER and
     * position 1 is FPLAYER.
     */
    String[] players = new String[]{"ExoPlayer", "Alternative"};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        res_layout = R.layout.activity_settings;
        super.onCreate(savedInstanceState);
        btnDescrF1 = findViewById(R.id.btnDescF1);
        btnDescrF1.setVisibility(View.VISIBLE);
        // Removing the icons and text leaves F1 to F3 visible but blank.
        btnDescrF1.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        btnDescrF1.setText("");
        btnDescrF2 = findViewById(R.id.btnDescF2);
        btnDescrF2.setVisibility(View.VISIBLE);
        btnDescrF2.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        btnDescrF2.setText("");
        btnDescrF3 = findViewById(R.id.btnDescF3);
        btnDescrF3.setVisibility(View.VISIBLE);
        btnDescrF3.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        btnDescrF3.setText("");
        btnDescrF4 = findViewById(R.id.btnDescF4);
        btnDescrF4.setVisibility(View.VISIBLE);
        btnDescrF4.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_back, 0, 0, 0);
        btnDescrF4.setText(R.string.Exit);
        btnDescrF4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        appAutoload=findViewById(R.id.appAutoload);
        // The checkbox starts from the saved autoload flag, and every toggle is saved immediately
        // with no separate save step.
        appAutoload.setChecked(GlobalVars.autoLoad(mContext));
        appAutoload.setCursorVisible(true);
        appAutoload.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                GlobalVars.setAutoLoad(mContext,isChecked);
            }
        });
        ArrayAdapter<String> adapter=new ArrayAdapter<String>(this,android.R.layout.simple_spinner_item,players);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner=findViewById(R.id.spinner);
        spinner.setAdapter(adapter);
        spinner.setPrompt(getString(R.string.playerSelector));
        int player=GlobalVars.getInt(mContext,"PLAYER");
        // SPLAYER and unknown stored values leave the spinner on its default first item.
        switch (player){
            case GlobalVars.EPLAYER:
                spinner.setSelection(0);
                spinner.setTop(0);
                break;
            case GlobalVars.SPLAYER:
                break;
            case GlobalVars.FPLAYER:
                spinner.setSelection(1);
                spinner.setTop(1);
                break;
            default:
                break;
        }
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Any position other than 0 or 1 leaves the stored PLAYER value unchanged.
                switch (position){
                    case 0:
                        GlobalVars.setPref(mContext,"PLAYER",GlobalVars.EPLAYER);
                        break;
                    case 1:
                        GlobalVars.setPref(mContext,"PLAYER",GlobalVars.FPLAYER);
                        break;
                    default:
                        break;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

    }
}
