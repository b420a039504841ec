/*
 * Menu fragment whose three buttons each open one screen: the pharmacy locator, the drug pricing
 * search, and RxCardActivity. Each click builds an explicit intent from the hosting activity and
 * starts it; the fragment keeps no state.
 */
package torsaren.android.weblications;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

public class RxFragment extends Fragment {

    public RxFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_rx, container, false);

        // Looks up the view inside the inflated layout v, because the layout is not yet attached
        // to the activity while onCreateView runs.
        Button pharmacyButton = (Button)v.findViewById(R.id.pharmaciesButton);
        pharmacyButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // getActivity() supplies the context for the intent; the listener can fire only
                // while the view is shown.
                Intent intent = new Intent(getActivity(),
                        RxPharmacyActivity.class);
                startActivity(intent);
            }
        });

        Button discountButton = (Button)v.findViewById(R.id.discountsButton);
        discountButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(),
                        RxDiscountActivity.class);
                startActivity(intent);
            }
        });

        Button cardButton = (Button)v.findViewById(R.id.rxCardButton);
        cardButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(),
                        RxCardActivity.class);
                startActivity(intent);
            }
        });

        return v;
    }

}
