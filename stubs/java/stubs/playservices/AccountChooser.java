/*
 * Google Play services' account chooser (stand-in, see PlayServices), the screen that the client
 * library's AccountPicker intent opens: it lists the accounts of the asked types that the phone holds,
 * and the one the user taps is the answer (its name and type); the user's going back is a refusal.
 */
package stubs.playservices;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public final class AccountChooser extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String[] types = getIntent().getStringArrayExtra("allowableAccountTypes");
        List<Account> accounts = new ArrayList<>();
        List<String> names = new ArrayList<>();
        for (String type : types != null ? types : new String[] {null}) {
            for (Account account : AccountManager.get(this).getAccountsByType(type)) {
                accounts.add(account);
                names.add(account.name);
            }
        }
        LinearLayout screen = new LinearLayout(this);
        screen.setOrientation(LinearLayout.VERTICAL);
        TextView title = new TextView(this);
        title.setText("Choose an account");
        title.setPadding(48, 48, 48, 24);
        screen.addView(title);
        ListView list = new ListView(this);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, names));
        list.setOnItemClickListener((parent, row, position, id) -> {
            setResult(RESULT_OK, new Intent()
                    .putExtra(AccountManager.KEY_ACCOUNT_NAME, accounts.get(position).name)
                    .putExtra(AccountManager.KEY_ACCOUNT_TYPE, accounts.get(position).type));
            finish();
        });
        screen.addView(list);
        setContentView(screen);
    }
}
