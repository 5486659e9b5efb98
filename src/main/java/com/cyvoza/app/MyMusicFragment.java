/*
 * Lists the albums of one category in AlbumRentalAdapter cells, and swaps the list's adapter
 * whenever the spinner selection changes. categoryAdapter, getAlbumAdapter, getAllSKUs and the
 * purchase handling come from TLPurchaseFragment. This screen asks for every SKU and refreshes
 * whichever adapter is current when told that purchase data changed.
 */
package com.cyvoza.app;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.List;

/**
 * My Music: the albums of the category chosen in the spinner, each in an AlbumRentalAdapter cell.
 */
public class MyMusicFragment extends TLPurchaseFragment {
    private ListView albumListView;

    public MyMusicFragment() {
        super(R.layout.fragment_my_music);
    }

    @Override
    public String getIdTag() {
        return "MyMusicFragment";
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        mainActivity.setupHeader(view.findViewById(R.id.header), false);
        ((TextView) view.findViewById(R.id.textNavigationTitle)).setText(R.string.my_music);

        albumListView = view.findViewById(R.id.albumListView);
        // A null category gives the first adapter, shown until the spinner reports its first
        // selection.
        albumListView.setAdapter(getAlbumAdapter(null));

        Spinner categorySpinner = view.findViewById(R.id.categorySpinner);
        categorySpinner.setAdapter(categoryAdapter);
        categorySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View item, int position, long id) {
                albumListView.setAdapter(getAlbumAdapter(categoryAdapter.getItem(position)));
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // albumListView is assigned before this call, so notifyDataSetChanged has a list to reach
        // from here on.
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    List<String> getScreenSKUs() {
        return getAllSKUs();
    }

    @Override
    void notifyDataSetChanged() {
        if (getActivity() != null) {
            // runOnUiThread lets callers on any thread use this method, and the getActivity check
            // skips a detached fragment. The cast relies on every adapter set here coming from
            // getAlbumAdapter.
            getActivity().runOnUiThread(() -> ((AlbumRentalAdapter) albumListView.getAdapter()).notifyDataSetChanged());
        }
    }
}
