/*
 * Runs the sign-in screen: on start it keeps a per-install device ID, and when a network is up it
 * asks for storage access. With access granted it compares the server's version code with the
 * installed one and may offer an update. The update is downloaded, kept only if it is signed like
 * this app, and then handed to the system installer. Every other branch ends in shadowLogin, which
 * logs in with saved credentials or shows the form. Logon runs through MWApi on a worker thread,
 * and a main-looper Handler then opens the TV or video-club screen and starts AccountCheckService.
 */
package pw.bribenix.mimw;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.StrictMode;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Arrays;
import java.util.HashSet;
import java.util.UUID;

public class LoginActivity extends AppCompatActivity {
    private Context mContext;
    private Class intentClass;
    private Intent intent, serviceIntent;
    private EditText mLogin, mPass;
    private ScrollView login_form;
    private Button login_btn;
    private MWApi tvapi;
    private int version;
    private ProgressBar logonProgressBar;
    /**
     * Written by the checkLogin worker thread and read by its main-thread handler, which passes it
     * to nextActivity.
     */
    public static boolean logonres=false;
    private String TAG="LOGIN_IPTVCO";
    /**
     * Tracks the F9 keyboard toggle on set-top boxes: true means the next F9 shows the soft
     * keyboard, false means it hides it.
     */
    private boolean hideKB=true;

    /**
     * Request code passed to requestPermissions, so onRequestPermissionsResult reacts only to this
     * request.
     */
    private static final int REQUEST_EXTERNAL_STORAGE = 1;
    private static String[] PERMISSIONS_STORAGE = {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);


        mContext=this;
        serviceIntent = new Intent(mContext, AccountCheckService.class);
        // The device ID is generated only when the stored value is empty, so it is stable across
        // launches.
        if(GlobalVars.getString(mContext,"DeviceID").length()<1)
            GlobalVars.setPref(mContext,"DeviceID", UUID.randomUUID().toString());
        GlobalVars.myDeviceID=GlobalVars.getString(mContext,"DeviceID");
        tvapi = new MWApi();
        logonProgressBar=findViewById(R.id.logonProgressBar);
        mLogin=findViewById(R.id.login);
        mPass=findViewById(R.id.password);
        login_btn=findViewById(R.id.login_sign_in_button);
        login_btn.setFocusable(true);
        login_btn.setEnabled(true);
        login_form=findViewById(R.id.login_form);

        mPass.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
                // IME_NULL is the action id reported for the Enter key, so Enter in the password
                // field signs in just as a tap would.
                if (id == EditorInfo.IME_NULL) {
                    login_btn.performClick();
                    return true;
                }
                return false;
            }
        });
        version=1910132102;

        StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
        StrictMode.setVmPolicy(builder.build());
        // Offline, this shows a toast and nothing else runs until the button is pressed while
        // connected.
        if(checkInternetConnection())
            verifyStoragePermissions();

        login_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(checkInternetConnection())
                    checkLogin();
            }
        });
        login_btn.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // Each touch event passes on; the tap signs in once, through the click listener.
                return false;
            }
        });
    }

    @Override
    protected void onDestroy(){
        // The service is stopped before logout, so it does not run against an ended session.
        stopService(serviceIntent);
        if(tvapi.isLogged()) {
            Thread t = new Thread(new Runnable() {
                @Override
                public void run() {
                    tvapi.Logout();
                }
            });
            t.start();
            while(t.isAlive()){};
        }
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // F9 toggles the soft keyboard only when Config.isStb is set; other keys, and F9
        // elsewhere, go to the default handling.
        switch (keyCode) {
            case KeyEvent.KEYCODE_F9:
                if (Config.isStb) {
                    if (hideKB) {
                        hideKB = false;
                        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT,0);
                        return true;
                    }
                    else {
                        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.toggleSoftInput(0,InputMethodManager.HIDE_IMPLICIT_ONLY);
                        hideKB = true;
                        return true;
                    }
                }
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
    };

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * The network call runs off the main thread, and its result comes back through a Handler on
     * the main looper.
     */
    private void checkNewVersion(){
        showProgress(true);
        Thread thread = new Thread(new Runnable(){
            RemoteVersion rv;
            int msg = 0;
            Handler updateH = new Handler(Looper.getMainLooper()) {
                @Override
                public void handleMessage(Message inputMessage) {
                    showProgress(false);
                    // what == 1 means the server has a newer build; any other value, including a
                    // failed check, continues to login.
                    if(inputMessage.what==1)
                        updateVersionDialog(rv);
                    else {
                        showProgress(false);
                        shadowLogin();
                    }
                }
            };

            @Override
            public void run() {
                msg=0;
                rv = tvapi.checkLatestVersion();
                try{
                    // Example: remote version 12 and installed versionCode 10 give msg 1; remote
                    // 10 gives 0. A null rv throws inside this try, so msg stays 0.
                    int localversion = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
                    Log.d(TAG, "LocalVersion: "+String.valueOf(localversion));
                    Log.d(TAG, "RemoteVersion: "+String.valueOf(rv.version));
                    if(rv.version>localversion) msg=1;
                }catch (Exception e) {
                    e.printStackTrace();
                }
                // Sent on every path, so the progress bar is always hidden and the flow goes on.
                updateH.sendEmptyMessage(msg);
            }
        });
        thread.start();
    }

    private void checkLogin(){
        Thread thread = new Thread(new Runnable(){
            RemoteVersion rv;
            Handler handler = new Handler(Looper.getMainLooper()) {
                @Override
                public void handleMessage(Message inputMessage) {
                    showProgress(false);
                    nextActivity(logonres);
                }
            };
            @Override
            public void run() {
                // The trimmed field text is read on the worker thread, and the result is kept in
                // the static logonres for the handler.
                logonres=tvapi.LogOn(mLogin.getText().toString().trim(),mPass.getText().toString().trim());
                // The message carries no data; the handler reads logonres instead.
                handler.sendMessage(handler.obtainMessage());
            }
        });
        showProgress(true);
        thread.start();
    }

    //log in with the saved credentials, or show the login form if none are saved
    private void shadowLogin(){
        // SAVESETTINGS is only set by nextActivity after a successful logon, so this path replays
        // credentials that worked before.
        if(GlobalVars.getBoolean(mContext,"SAVESETTINGS")){
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
            mLogin.setText(GlobalVars.getString(mContext,"LOGIN"));
            mPass.setText(GlobalVars.getString(mContext,"PASSWORD"));
            if(checkInternetConnection()) checkLogin();
        }
        else {
            login_form.setVisibility(View.VISIBLE);
            // With no saved login, the form is shown and the keyboard is requested so the user can
            // type at once.
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
            mPass.setHint(R.string.prompt_password);
            mLogin.setHint(R.string.prompt_login);

        }

    }

    /**
     * Picks the target activity from two flags. Example: Config.isStb with current app VIDEOCLUB
     * gives VClubActivitySTB, and a phone with any other app gives TVActivityMobile.
     */
    private void nextActivity(boolean next){
        if (Config.isStb) {
            switch (GlobalVars.getCurApp(mContext)) {
                case VIDEOCLUB:
                    intentClass = VClubActivitySTB.class;
                    break;
                default:
                    intentClass = TVActivitySTB.class;
                    break;
            }
        }
        else{
            switch (GlobalVars.getCurApp(mContext)) {
                case VIDEOCLUB:
                    intentClass = VclubActivityMobile.class;
                    break;
                default:
                    intentClass = TVActivityMobile.class;
                    break;
            }
        }
        intent = new Intent(mContext, intentClass);
        if(next) {
            // Credentials are saved only on success, so a wrong password never replaces saved
            // ones.
            GlobalVars.setPref(mContext,"SAVESETTINGS",true);
            GlobalVars.setPref(mContext,"LOGIN",mLogin.getText().toString().trim());
            GlobalVars.setPref(mContext,"PASSWORD",mPass.getText().toString().trim());
            // The account-check service starts before the next screen, and onDestroy stops it.
            startService(serviceIntent);
            startActivity(intent);
        }
        else
        {
            // On failure the form is shown again with its hints, so the user can retry with the
            // button.
            Toast.makeText(mContext,R.string.PasswordFailed,Toast.LENGTH_LONG).show();
            login_form.setVisibility(View.VISIBLE);
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
            mPass.setHint(R.string.prompt_password);
            mLogin.setHint(R.string.prompt_login);
        }
    }

    private boolean checkInternetConnection(){
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        // Any missing, unavailable or disconnected network counts as offline: a toast is shown and
        // false returned, so callers skip their network step.
        if (cm.getActiveNetworkInfo() == null || !cm.getActiveNetworkInfo().isAvailable() || !cm.getActiveNetworkInfo().isConnected()) {
            Toast.makeText(mContext,R.string.InternetProblem,Toast.LENGTH_LONG).show();
            return false;
        }
        else
            return true;

    }

    /**
     * Cancel, Back or a tap outside all lead to shadowLogin, so declining the update still
     * continues to sign-in.
     */
    public void updateVersionDialog(final RemoteVersion rv) {
        TextView title = new TextView(this);
        title.setText(R.string.newAppVersion);
        title.setPadding(10, 10, 10, 10);
        title.setGravity(Gravity.CENTER);
        title.setTextColor(Color.GREEN);
        title.setTextSize(20);
        new AlertDialog.Builder(mContext,R.style.myAlertDialogTheme)
                .setCustomTitle(title)
                .setPositiveButton(R.string.installNewVersion, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        showProgress(true);
                        // The progress bar stays up until onPostExecute ends the download step.
                        new ApkUpdateAsyncTask()
                                .execute(rv.apk_url);
                    } })
                .setCancelable(true)
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) { shadowLogin(); } })
                .setOnCancelListener(new DialogInterface.OnCancelListener(){
                    @Override
                    public void onCancel(DialogInterface dialog) { shadowLogin(); }
                })
                .show();
    }

    public void showProgress(boolean show){
        if (show) logonProgressBar.setVisibility(View.VISIBLE);
        else logonProgressBar.setVisibility(View.GONE);
    }

    /**
     * True only when the APK file declares this app's package name and its signature set equals
     * the installed one. Example: the same signature under another package name gives false.
     * HashSet comparison ignores the order of signatures, and any exception counts as false.
     */
    private boolean isSameSigner(String apkPath) {
        try {
            PackageManager pm = getPackageManager();
            PackageInfo archive = pm.getPackageArchiveInfo(apkPath, PackageManager.GET_SIGNATURES);
            if (archive == null || archive.signatures == null || archive.signatures.length == 0
                    || !getPackageName().equals(archive.packageName))
                return false;
            PackageInfo installed = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
            if (installed.signatures == null) return false;
            return new HashSet<Signature>(Arrays.asList(installed.signatures))
                    .equals(new HashSet<Signature>(Arrays.asList(archive.signatures)));
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Downloads the update on a background thread and, on the main thread, either starts the
     * installer or goes back to login.
     */
    public class ApkUpdateAsyncTask extends AsyncTask<String,String,String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(String fileLoc) {
            // null means the file was rejected, so the update is dropped and sign-in continues.
            if (fileLoc == null) {
                showProgress(false);
                shadowLogin();
                return;
            }
            try {
                // Launched with NEW_TASK and read-URI permission so the installer can open the
                // downloaded file.
                Intent intent = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(new File(fileLoc)), "application/vnd.android.package-archive");
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                startActivity(intent);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        protected String doInBackground(String... params) {
            // A fixed file name, so each download overwrites the one before.
            String dest = Environment.getExternalStorageDirectory() + "/iptv.apk";
            String url=params[0];
            try {
                URL download = new URL(url);
                URLConnection connection = download.openConnection();
                connection.connect();
                InputStream in = new BufferedInputStream(download.openStream());
                OutputStream out = new FileOutputStream(dest);
                // Copied in 10 KB chunks; read returns -1 at end of stream, which stops the loop.
                byte buffer[] = new byte[1024*10];
                int read;
                while ((read = in.read(buffer)) !=-1)
                    out.write(buffer, 0, read);
                out.flush();
                out.close();
                in.close();
            } catch (Exception e) { e.printStackTrace(); }
            // The file is removed when the check fails, so only an APK with matching signer
            // reaches the installer.
            if (!isSameSigner(dest)) {
                new File(dest).delete();
                return null;
            }
            return dest;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        if (requestCode == REQUEST_EXTERNAL_STORAGE) {
            // Only grantResults[0], READ_EXTERNAL_STORAGE, is checked. Refusal skips the update
            // check and goes straight to login.
            if( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                if(checkInternetConnection())
                    checkNewVersion();
            } else {
                shadowLogin();
            }

        }
    }

    /**
     * Only WRITE_EXTERNAL_STORAGE is checked here. If it is held, the version check starts at
     * once; otherwise the flow resumes in onRequestPermissionsResult after the user answers.
     */
    public void verifyStoragePermissions() {
        int permission = ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permission != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, PERMISSIONS_STORAGE,REQUEST_EXTERNAL_STORAGE);
        }
        else{
            checkNewVersion();
        }
    }

}
