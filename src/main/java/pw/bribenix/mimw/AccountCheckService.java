package pw.bribenix.mimw;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import org.greenrobot.eventbus.EventBus;

/**
 * Runs while logged in: checks MWApi.AccountStatus off the main thread when started and then every
 * GlobalVars.authttl seconds, and posts any status other than "OK" on EventBus.
 */
public class AccountCheckService extends Service {

    private final Handler handler = new Handler(Looper.getMainLooper());

    private final Runnable check = new Runnable() {
        @Override
        public void run() {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    String status = new MWApi().AccountStatus();
                    if (!status.equals("OK"))
                        EventBus.getDefault().post(status);
                }
            }).start();
            handler.postDelayed(this, GlobalVars.authttl * 1000);
        }
    };

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        handler.removeCallbacks(check);
        check.run();
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        handler.removeCallbacks(check);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
