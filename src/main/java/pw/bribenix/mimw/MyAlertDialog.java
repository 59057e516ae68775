/*
 * Builds an alert chosen by the "dialogevent" argument, with "dialogmessage" as its text. The
 * "EXPIRE" variant can only be left through OK, which clears the saved password and the
 * SAVESETTINGS flag and then opens LoginActivity.
 */
package pw.bribenix.mimw;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.Gravity;
import android.widget.TextView;

public class MyAlertDialog extends DialogFragment{

        String message;
        String dialogevent;
        Context mContext;
    @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
        dialogevent=getArguments().getString("dialogevent");
        message=getArguments().getString("dialogmessage");
        mContext=getActivity();
        AlertDialog.Builder ad=new AlertDialog.Builder(mContext);

        // "OK" selects messageDialog and "EXPIRE" expireDialog; any other value yields a plain
        // builder.
        switch (dialogevent){
            case "OK": ad=messageDialog(savedInstanceState);
                break;
            case "EXPIRE": ad=expireDialog(savedInstanceState);
                break;
            default:
        }

        return ad.create();
    }
    /**
     * Returns a bare builder with no title, message or buttons.
     */
    AlertDialog.Builder messageDialog(Bundle savedInstanceState){
        TextView title = new TextView(mContext);

        AlertDialog.Builder ad= new AlertDialog.Builder(mContext);
        return ad;
    }
    /**
     * Shows a red, centered 20sp title from R.string.AuthError. Because the dialog is not
     * cancelable, back presses and outside touches don't dismiss it.
     */
    AlertDialog.Builder expireDialog(Bundle savedInstanceState){
        TextView title = new TextView(mContext);
        title .setText(R.string.AuthError);
        title.setPadding(10, 10, 10, 10);
        title.setGravity(Gravity.CENTER);
        title.setTextColor(Color.RED);
        title.setTextSize(20);

        AlertDialog.Builder ad= new AlertDialog.Builder(mContext,R.style.myAlertDialogTheme)
                .setCustomTitle(title)
                .setMessage(message)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which){
                        GlobalVars.setPref(mContext,"PASSWORD","");
                        GlobalVars.setPref(mContext,"SAVESETTINGS",false);
                        Intent authActivity =new Intent(mContext,LoginActivity.class);
                        startActivity(authActivity);
                    }
                })
                .setCancelable(false)
                .setMessage(message);
        return ad;
    }
}
