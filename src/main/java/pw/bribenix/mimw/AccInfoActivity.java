/*
 * Fills the account screen from the static GlobalVars fields once, at creation, so it shows the
 * values held when it opened and does not refresh while it stays open.
 */
package pw.bribenix.mimw;

import android.os.Bundle;
import android.widget.TextView;

/**
 * Account info: the fields MWApi.LogOn stores in GlobalVars.
 */
public class AccInfoActivity extends ActivityTemplate {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Must be set before super.onCreate, which passes res_layout to setContentView; left unset
        // it would be layout id 0.
        res_layout = R.layout.activity_acc_info;
        super.onCreate(savedInstanceState);
        ((TextView) findViewById(R.id.accName)).setText(GlobalVars.accountName);
        ((TextView) findViewById(R.id.accSurname)).setText(GlobalVars.accountSurName);
        ((TextView) findViewById(R.id.accId)).setText(GlobalVars.accountID);
        ((TextView) findViewById(R.id.accContract)).setText(GlobalVars.accountContractNumber);
        ((TextView) findViewById(R.id.accIP)).setText(GlobalVars.accountIP);
        ((TextView) findViewById(R.id.accAbonement)).setText(GlobalVars.accountAbonement);
        ((TextView) findViewById(R.id.accTariffs)).setText(GlobalVars.tariffsList);
    }
}
