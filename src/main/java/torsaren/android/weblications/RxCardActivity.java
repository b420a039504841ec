/*
 * Fills a discount card screen from the saved login details, showing the stored phone value as
 * member ID and a dash-free form of the stored account number as group ID.
 */
package torsaren.android.weblications;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.TextView;

public class RxCardActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_rx_card);
        setTitle("Rx Discount Card");

        // Show details

        SharedPreferences assistPrefs = this.getSharedPreferences("loginDetails", Context.MODE_PRIVATE);


        TextView rxMemberLabel = (TextView) findViewById(R.id.rxMemberLabel);
        // Shows N/A when no phone value was saved.
        rxMemberLabel.setText("Member ID: " + assistPrefs.getString("loginPhone", "N/A"));


        String accountNumber = assistPrefs.getString("loginAccountNumber", "");
        String[] separated = accountNumber.split("-");
        // Account numbers without three dash-separated parts are shown as stored
        String newID = accountNumber;
        if (separated.length >= 3) {
            // The first three parts are joined without dashes, so 12-34-56 becomes 123456; any
            // fourth or later part is dropped.
            newID = separated[0] + separated[1] + separated[2];
        }
        TextView rxGroupLabel = (TextView) findViewById(R.id.rxGroupLabel);
        rxGroupLabel.setText("Group ID: " + newID);



    }
}
