// Stand-in for Google Maps (a renderer, not served here): draws no map. Its view lists the map's
// markers, one row each (title and snippet); tapping a row is tapping that marker's info window.
package com.google.android.gms.maps;

import android.app.Fragment;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.android.gms.maps.model.Marker;

public class MapFragment extends Fragment {
    private GoogleMap map;
    private LinearLayout rows;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rows = new LinearLayout(getActivity());
        rows.setOrientation(LinearLayout.VERTICAL);
        map = new GoogleMap(getActivity(), this::showMarkers);
        ScrollView scrollView = new ScrollView(getActivity());
        scrollView.addView(rows);
        return scrollView;
    }

    /** As the real map, the callback comes later, on the main thread. */
    public void getMapAsync(final OnMapReadyCallback callback) {
        new Handler(Looper.getMainLooper()).post(() -> callback.onMapReady(map));
    }

    private void showMarkers() {
        rows.removeAllViews();
        for (final Marker marker : map.getMarkers()) {
            TextView row = new TextView(getActivity());
            row.setText(marker.getSnippet() == null ? marker.getTitle() : marker.getTitle() + "\n" + marker.getSnippet());
            row.setPadding(32, 24, 32, 24);
            row.setOnClickListener(v -> map.clickInfoWindow(marker));
            rows.addView(row);
        }
    }
}
