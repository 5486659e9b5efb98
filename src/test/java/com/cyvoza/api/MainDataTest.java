/*
 * Checks MainData's lookups on an instance built directly, with no server. It covers finding
 * albums by SKU and id, matching rental SKUs to albums, and sorting categories. Each test sets its
 * own lists, so nothing carries over between tests.
 */
package com.cyvoza.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.cyvoza.model.Album;
import com.cyvoza.model.AlbumRental;
import com.cyvoza.model.Category;
import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainDataTest {
    private static Album album(String id, String sku) {
        Album album = new Album(id);
        album.setSku(sku);
        return album;
    }

    private final MainData data = new MainData();

    @Test
    public void findsAlbumsBySkuExactOrLowerCase() {
        data.setAlbumList(Arrays.asList(album("a", "CALM101"), album("b", "mod201"), album("c", "fine301")));

        // The set holds lower-case SKUs, yet CALM101 is found. getAlbumforSKU, by contrast, needs
        // the exact case: CALM101 matches and calm101 gives null.
        List<Album> bought = data.getAlbumsForSkus(new HashSet<>(Arrays.asList("calm101", "mod201")));

        assertEquals(Arrays.asList("a", "b"), Arrays.asList(bought.get(0).getObjectId(), bought.get(1).getObjectId()));
        assertEquals("b", data.getAlbumforId("b").getObjectId());
        assertEquals("a", data.getAlbumforSKU("CALM101").getObjectId());
        assertNull(data.getAlbumforSKU("calm101"));
    }

    @Test
    public void rentalsMatchSkuPlusOneCharacterAndSortByDateWithNullAsNow() {
        data.setAlbumList(Arrays.asList(album("a", "calm101"), album("b", "mod201")));
        HashMap<String, List<Date>> rented = new HashMap<>();
        Date old = new Date(System.currentTimeMillis() - 86_400_000L);
        Date future = new Date(System.currentTimeMillis() + 86_400_000L);
        // calm101r and mod201r match calm101 and mod201 once their last character is dropped.
        // other1r has no album and gives nothing, so 2 + 1 + 0 = 3 rentals.
        rented.put("calm101r", Arrays.asList(future, old));
        rented.put("mod201r", new ArrayList<>(Collections.singletonList(null)));
        rented.put("other1r", Collections.singletonList(old));

        List<AlbumRental> rentals = data.getAlbumsForRentals(rented);

        assertEquals(3, rentals.size());
        // Sorted by date with null read as now: old (a day ago), then mod201's null (now), then
        // future (a day ahead).
        assertEquals(old, rentals.get(0).getDateRented());
        assertEquals("b", rentals.get(1).getAlbum().getObjectId());
        assertEquals(future, rentals.get(2).getDateRented());
    }

    @Test
    public void sortsCategoriesBySortOrderAndKeepsListOnNull() {
        // Gson fills name and sortOrder straight from the JSON.
        Category[] categories = new Gson().fromJson(
                "[{name:'Calm',sortOrder:2},{name:'Modulated',sortOrder:1},{name:'Fine Tuning',sortOrder:3}]", Category[].class);
        data.setCategoryList(new ArrayList<>(Arrays.asList(categories)));
        // Setting null after a real list must keep the earlier, sorted list.
        data.setCategoryList(null);

        // sortOrder 1, 2, 3 gives Modulated, Calm, Fine Tuning.
        assertEquals("Modulated", data.getCategoryList().get(0).getName());
        assertEquals("Fine Tuning", data.getCategoryList().get(2).getName());
    }
}
