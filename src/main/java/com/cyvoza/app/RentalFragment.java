/*
 * Shows rented albums with their rental period, built from the SKU-to-dates map mRentedSkus kept
 * by TLPurchaseFragment. showRentals rebuilds the whole adapter from that map, once when the view
 * is created and again on each notifyDataSetChanged.
 */
package com.cyvoza.app;

import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.cyvoza.api.MainData;

import java.util.List;

/**
 * Rental history: every rented album with its rental period.
 */
public class RentalFragment extends TLPurchaseFragment {
    private ListView albumListView;

    public RentalFragment() {
        super(R.layout.fragment_rental);
    }

    @Override
    public String getIdTag() {
        return "RentalFragment";
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        mainActivity.setupHeader(view.findViewById(R.id.header), false);
        ((TextView) view.findViewById(R.id.textNavigationTitle)).setText(R.string.rental_history);
        albumListView = view.findViewById(R.id.albumListView);
        super.onViewCreated(view, savedInstanceState);
        // Runs after super.onViewCreated and needs albumListView assigned first.
        showRentals();
    }

    private void showRentals() {
        albumListView.setAdapter(new AlbumRentalAdapter(getActivity(), 0,
                MainData.getInstance().getAlbumsForRentals(mRentedSkus)));
    }

    @Override
    List<String> getScreenSKUs() {
        return getAllSKUs();
    }

    @Override
    void notifyDataSetChanged() {
        if (getActivity() != null) {
            // Builds a fresh adapter on the UI thread, so any change in mRentedSkus shows up in
            // full.
            getActivity().runOnUiThread(this::showRentals);
        }
    }
}
