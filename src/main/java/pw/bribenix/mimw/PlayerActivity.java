package pw.bribenix.mimw;

import android.media.MediaPlayer;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.SurfaceHolder;

public class PlayerActivity extends AppCompatActivity{
    CustomMediaPlayer customMediaPlayer;
    SurfaceHolder sh;
    /**
     * Default value; onCreate replaces it with the PLAYER preference, the int SettingsActivity stores, as text.
     */
    String playertype="android";// default player
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_player);
        playertype= String.valueOf(GlobalVars.getInt(this,"PLAYER"));
        if (playertype.equals("android")){
            MediaPlayer mediaPlayer=new MediaPlayer();
        }
        else {
            MediaPlayer mediaPlayer=new MediaPlayer();
        }
    }
}
