/*
 * Builds the shop screen: a vertical ListView with one row per album category, each row holding a
 * horizontal RecyclerView of album artwork. Every onResume rebuilds the rows from the MainData
 * singleton into categoryAlbumLists, which is the same list the vertical ArrayAdapter wraps, and
 * then notifies that adapter. Tapping an artwork sends an analytics event and asks UserManager for
 * the album's tracks; an AlbumStoreFragment with the track count is added only when they arrive.
 * onViewCreated must run before any row is bound, because it creates the adapter and stores the
 * display metrics that HorizontalAdapter uses for sizing.
 */
package com.cyvoza.app;

import android.content.res.Resources;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.analytics.HitBuilders;
import com.squareup.picasso.Picasso;
import com.cyvoza.api.MainData;
import com.cyvoza.api.ManagerUICallback;
import com.cyvoza.api.UserManager;
import com.cyvoza.helpers.FileDownloader;
import com.cyvoza.model.Album;
import com.cyvoza.model.AlbumRental;
import com.cyvoza.model.Category;
import com.cyvoza.model.Track;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class ShopFragment extends BaseFragment {

    public static final String TAG = "ShopFragment";
    /**
     * Read by every HorizontalAdapter constructor to turn dp sizes into pixels, and null until
     * onViewCreated runs.
     */
    private DisplayMetrics metrics;
    private View buttonMusic;
    private ListView categoryListView;
    /**
     * The vertical adapter is built over this exact instance, so getCategories clears and refills
     * it in place; assigning a new list here would leave the adapter showing stale rows.
     */
    List<CategoryAlbumList> categoryAlbumLists = new ArrayList<>();
    private ArrayAdapter<CategoryAlbumList> verticalAdapter;

    public ShopFragment() {
        super(R.layout.fragment_shop_tiles);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Resources resources = getResources();
        metrics = resources.getDisplayMetrics();
        buttonMusic = view.findViewById(R.id.buttonMusic);
        TextView textTitle = view.findViewById(R.id.textNavigationTitle);
        ViewGroup header = view.findViewById(R.id.header);
        mainActivity.setupHeader(header, false);
        textTitle.setText(R.string.shop);
        buttonMusic.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mainActivity.replaceFragment(new MyMusicFragment());
            }
        });

        // Created over the still-empty list; rows appear once onResume calls getCategories and
        // notifies it.
        verticalAdapter = getVerticalAdapter();

        categoryListView = view.findViewById(R.id.albumListView);
        categoryListView.setAdapter(verticalAdapter);

        // getAlbumsPath returns null only when none of its candidate directories exists or can be
        // created; the toast warns about storage, and the shop list still loads.
        String albumsPath = FileDownloader.getAlbumsPath(getActivity());
        if (albumsPath == null) {
            Toast.makeText(getActivity(), R.string.no_sdcard, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.i("Shop", "Resuming.");
        // Rebuilding here rather than in onViewCreated means that returning from another fragment
        // shows any categories or albums MainData gained meanwhile.
        getCategories();
    }

    private ArrayAdapter<CategoryAlbumList> getVerticalAdapter() {
        return new ArrayAdapter<CategoryAlbumList>(getActivity(), R.layout.item_shop_category,
                categoryAlbumLists) {
            @Override
            public View getView(int position, final View convertView, final ViewGroup parent) {
                // The ListView recycles rows, so a passed-in row view is reused, and a new one is
                // inflated only when none is given.
                View view = convertView;
                if (view == null)
                    view = LayoutInflater.from(getActivity()).inflate(R.layout.item_shop_category, parent, false);

                // Positions at or past the end of the list return the view without rebinding its
                // label or strip.
                if (position < categoryAlbumLists.size()) {
                    TextView textView = view.findViewById(R.id.category_label);
                    textView.setText(categoryAlbumLists.get(position).category);
                    // hook up the RecyclerView
                    RecyclerView recyclerView = view.findViewById(R.id.album_list);
                    // A new layout manager and HorizontalAdapter are attached on every bind, so a
                    // recycled row never keeps the previous category's albums.
                    recyclerView.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false));
                    HorizontalAdapter horizontalAdapter = new HorizontalAdapter(categoryAlbumLists.get(position).albumRentals);
                    recyclerView.setAdapter(horizontalAdapter);
                }
                return view;
            }
        };
    }

    @Override
    public String getIdTag() {
        return "ShopFragment";
    }

    /**
     * Category names come from MainData's category list when it is non-null, and only otherwise
     * from the categories of its albums. The LinkedHashSet drops duplicates and keeps first-seen
     * order, so albums in Calm, Focus, Calm give the rows Calm then Focus. When both lists are
     * null, the set is empty and the screen ends up with no rows.
     */
    private void getCategories() {
        MainData mainData = MainData.getInstance();
        Set<String> categories = new LinkedHashSet<>();
        if (mainData.getCategoryList() != null) {
            for (Category category: mainData.getCategoryList())
                categories.add(category.getName());
        } else if (mainData.getAlbumList() != null ) {
            for (Album album : mainData.getAlbumList()) {
                categories.add(album.getCategory());
            }
        }
        // Cleared only after the names are gathered, then refilled with one entry per name before
        // the adapter is told to redraw.
        categoryAlbumLists.clear();
        for (String category : categories) {
            CategoryAlbumList categoryAlbumList = new CategoryAlbumList(category, getFilteredAlbumRentals(category));
            categoryAlbumLists.add(categoryAlbumList);
        }
        updateVerticalAdapter();
    }

    /**
     * A null category, "All" or "All Categories" keeps every album; any other value keeps only
     * albums whose category equals it exactly. For "Focus", with album A in Focus and album B in
     * Calm, the result holds one rental wrapping A. A null album list gives an empty result, and
     * each rental has only its album set.
     */
    protected List<AlbumRental> getFilteredAlbumRentals(String category) {
        List<Album> albumList = MainData.getInstance().getAlbumList();
        if (category != null && !"All".equals(category) && !"All Categories".equals(category)) {
            List<Album> filteredList = new ArrayList<>();
            if (albumList != null) {
                for (Album album : albumList) {
                    if (category.equals(album.getCategory())) {
                        filteredList.add(album);
                    }
                }
            }
            albumList = filteredList;
        }


        List<AlbumRental> albumRentalList = new ArrayList<>();

        if (albumList != null) {
            for (Album album : albumList) {
                AlbumRental albumRental = new AlbumRental();
                albumRental.setAlbum(album);
                albumRentalList.add(albumRental);
            }
        }

        return albumRentalList;
    }

    /**
     * Adapter for one category's strip; it keeps the list it is given and shows one square artwork
     * image per rental.
     */
    private class HorizontalAdapter extends RecyclerView.Adapter<HorizontalAdapter.ViewHolder> {

        List<AlbumRental> albumRentals;
        LinearLayout.LayoutParams imageParams;

        // constructor of the HorizontalAdapter
        HorizontalAdapter(List<AlbumRental> albumRentals) {
            this.albumRentals = albumRentals;
            // Sizes are dp scaled by density: at density 2.0, each image is 300 by 300 pixels with
            // a 32-pixel left margin. One LayoutParams object is shared by every image this
            // adapter binds.
            int imageDim = (int) (150.0f * metrics.density);
            int imageDimMargin = (int) (16.0f * metrics.density);
            imageParams = new LinearLayout.LayoutParams(imageDim, imageDim);
            imageParams.setMargins(imageDimMargin, 0, 0, 0);
        }

        class ViewHolder extends RecyclerView.ViewHolder {

            // Your holder should contain a member variable for
            // any view that will be set as you render a row
            ImageView imageView;

            // The ViewHolder also needs a constructor to pass in the complete view layout:
            private ViewHolder(ImageView iv) {
                // Stores the itemView in a public final member variable that can be used to access the context from any ViewHolder instance.
                super(iv);
                imageView = iv;
            }
        }

        @NonNull
        @Override
        public ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
            // A bare ImageView with no layout params; the sized params are applied only during a
            // bind that has artwork.
            return new ViewHolder(new ImageView(getActivity()));
        }

        @Override
        public void onBindViewHolder(HorizontalAdapter.ViewHolder viewHolder, int position) {
            final Album album = albumRentals.get(position).getAlbum();
            String artworkUrl = album.getArtworkUrl();
            // Without artwork, bind clears what a previous binding left on a reused view, then
            // returns before loading, sizing or setting a click listener.
            if (artworkUrl == null || artworkUrl.isEmpty()) {
                Picasso.with(getActivity()).cancelRequest(viewHolder.imageView);
                viewHolder.imageView.setImageDrawable(null);
                viewHolder.imageView.setOnClickListener(null);
                return;
            }

            // Picasso shows the placeholder until the image arrives, and loading into the same
            // view replaces any request still pending for it from an earlier binding.
            Picasso.with(getActivity())
                    .load(artworkUrl)
                    .placeholder(R.drawable.album_placeholder)
                    .into(viewHolder.imageView);

            viewHolder.imageView.setLayoutParams(imageParams);

            viewHolder.imageView.setOnClickListener(new View.OnClickListener() {
                // Click handler for the album artwork
                @Override
                public void onClick(View view) {
                    // The user viewing the album details

                    getTracker().send(new HitBuilders.EventBuilder()
                            .setCategory("Album")
                            .setAction("More Information")
                            .set("albumname", album.getName())
                            .build());

                    // Nothing is added to the screen until the track lookup calls back; on error
                    // it only logs, so a tap can end with no visible change.
                    UserManager dataManager = new UserManager();

                    dataManager.getTracks(album.getObjectId(), getActivity(), new ManagerUICallback<Track>() {
                        @Override
                        public void onMultipleResult(List<Track> tracks) {
                            // A null track list shows the unknown string as the count instead of a
                            // number.
                            String noOfTracks = tracks != null ? tracks.size() + "" : getString(R.string.unknown);
                            mainActivity.addFragment(AlbumStoreFragment.getInstance(album.getObjectId(), album.getRuntime(), noOfTracks, album.getDescription()));
                        }

                        @Override
                        public void onError(Exception error) {
                            Log.i("Finding Tracks", "Error finding tracks: " + error.getMessage(), error);
                        }
                    });
                }
            });
        }

        @Override
        public int getItemCount() {
            return albumRentals.size();
        }
    }

    public void updateVerticalAdapter() {
        // The null check lets this be called before onViewCreated has created the adapter.
        if (verticalAdapter != null) verticalAdapter.notifyDataSetChanged();
    }

    /**
     * One vertical row: a category label and the album rentals shown in its strip.
     */
    private class CategoryAlbumList {
        String category;
        List<AlbumRental> albumRentals;

        private CategoryAlbumList(String category, List<AlbumRental> albumRentals) {
            this.category = category;
            this.albumRentals = albumRentals;
        }
    }
}
