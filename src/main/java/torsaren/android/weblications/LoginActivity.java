package torsaren.android.weblications;

import android.app.Activity;
import android.os.Bundle;

// The sign-in screen that HomeFragment opens: the setup form on its own
public class LoginActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction().replace(android.R.id.content, new SetupFragment()).commit();
        }
    }
}
