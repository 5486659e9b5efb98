/*
 * Wraps the sound service's HTTP endpoints: each public method builds a URL under ROOT_URL, sends
 * it through getJSON (plain GET) or postJSON (JSON POST), and turns the reply text into model
 * objects with Gson. postJSON stores each body that fails to send in a private SharedPreferences
 * file keyed by URL, and removes it once a send of that body to that URL succeeds.
 * recallFailedPostRequests re-posts the stored rental bodies. It is also the only place the static
 * context is set, so it must run before any method that POSTs through postJSON. post and
 * getPostDataString form a separate form-encoded POST that reports failures inside its returned
 * string.
 */
package com.cyvoza.api;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.cyvoza.model.Album;
import com.cyvoza.model.Category;
import com.cyvoza.model.DiscountCode;
import com.cyvoza.model.Rental;
import com.cyvoza.model.Track;
import com.cyvoza.model.User;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ApiManager {
    
    private static final String TAG = "ApiManager";

    /**
     * Name of the SharedPreferences file whose entries map a POST URL to the set of bodies still
     * waiting to be sent.
     */
    private static final String SHARED_PREF_STRING = "PREF_NETWORK_CRASH";
    
    /**
     * Every endpoint is this base plus a relative path, so a value given through the
     * sounds.api.url system property needs its trailing slash; without it "albums" would be glued
     * onto the last path segment.
     */
    private static final String ROOT_URL = System.getProperty("sounds.api.url", "https://api.sounds.example/sounds/");

    /**
     * Process-wide context shared by all instances; postJSON reads it to reach the retry file. It
     * is set on the first recall and not replaced by later calls.
     */
    private static Context context;

    /**
     * Replays queued POSTs and, on the first call, fixes the static context that later postJSON
     * calls use. Each stored body is sent on its own thread, so the loop returns at once and the
     * sends finish in any order.
     */
    public static void recallFailedPostRequests(Context context) {
        if(ApiManager.context == null)
            ApiManager.context = context;
        SharedPreferences sharedPref = ApiManager.context.getSharedPreferences(SHARED_PREF_STRING, Context.MODE_PRIVATE);
        // Each value is cast to Set<String> below; in this class only postJSON writes this file,
        // and it writes only string sets.
        Map<String, ?> list = sharedPref.getAll();
        final ApiManager apiManager = new ApiManager();
        for(final Map.Entry<String, ?> entryCopy : list.entrySet()) {
            for (final String pendingBody : (Set<String>) entryCopy.getValue()) {
                new Thread() {
                    public void run() {
                        try {
                            // Only bodies queued under the rental URL are re-posted; sets stored
                            // under other URLs, such as the empty user or code bodies, stay in the
                            // file unchanged.
                            if(entryCopy.getKey().equals(ROOT_URL + "rental")) {
                                // On success postJSON deletes this body from the stored set. On
                                // failure it adds the body again, which leaves the set as it was,
                                // and throws into the catch below, so the body waits for the next
                                // recall.
                                apiManager.postJSON(entryCopy.getKey(), pendingBody, null);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }.start();
            }
        }
    }
    
    /**
     * POSTs an empty body to the user endpoint and maps the reply to a User. An empty reply gives
     * null, while a network or HTTP failure throws and leaves the empty body queued under this
     * URL.
     */
    public User getNewUser() throws Exception {

        String url = ROOT_URL + "user";
        String jsonResponse = postJSON(url, "");

        if(jsonResponse != null && !jsonResponse.isEmpty()) {

            Gson gson = new Gson();

            User user = gson.fromJson(jsonResponse, User.class);
            return user;
        }

        return null;
    }

    /**
     * The code, user and album ids are joined into the path as given, without URL encoding, so
     * they must hold no slash or reserved character. True means the server answered with any
     * non-empty text, whose content is not inspected; an error status throws rather than returning
     * false.
     */
    public boolean redeemDiscountCode(DiscountCode code, String userId, String albumId) throws Exception {
        String url = ROOT_URL + "code/" + code.getCode() + "/" + userId + "/" + albumId;
        String jsonResponse = postJSON(url, "");

        return (jsonResponse != null && !jsonResponse.isEmpty());
    }

    /**
     * Same true-on-non-empty-reply rule as redeemDiscountCode, for a code carried only in the
     * path.
     */
    public boolean createDiscountCode(String discountCode) throws Exception {
        String url = ROOT_URL + "code/" + discountCode;
        String jsonResponse = postJSON(url, "");

        return (jsonResponse != null && !jsonResponse.isEmpty());
    }
    
    /**
     * Sends the rental as JSON and returns a new object parsed from the server's reply, not the
     * argument; an empty reply gives null. If the send fails, the JSON body stays queued under the
     * rental URL, the one URL recallFailedPostRequests replays.
     */
    public Rental createRental(Rental rental) throws Exception {
        String url = ROOT_URL + "rental";
        Gson gson = new Gson();
        String jsonResponse = postJSON(url, gson.toJson(rental));

        if(jsonResponse != null && !jsonResponse.isEmpty()) {

            gson = new Gson();

            rental = gson.fromJson(jsonResponse, Rental.class);
            return rental;
        }

        return null;
    }

    /**
     * GET with an empty header map. The reply must be a JSON array, which the TypeToken lets Gson
     * read into a typed list. An empty reply gives null rather than an empty list.
     */
    public List<Album> getAlbums() throws Exception {

        String url = ROOT_URL + "albums";
        String jsonResponse = getJSON(url, new HashMap<String, String>());

        if(jsonResponse != null && !jsonResponse.isEmpty()) {

            Gson gson = new Gson();

            Type listType = new TypeToken<List<Album>>(){}.getType();
            List<Album> albums = gson.fromJson(jsonResponse, listType);
            return albums;
        }

        return null;
    }

    /**
     * Same flow as getAlbums, for the categories array.
     */
    public List<Category> getCategories() throws Exception {

        String url = ROOT_URL + "categories";
        String jsonResponse = getJSON(url, new HashMap<String, String>());

        if(jsonResponse != null && !jsonResponse.isEmpty()) {

            Gson gson = new Gson();

            Type listType = new TypeToken<List<Category>>(){}.getType();
            List<Category> categories = gson.fromJson(jsonResponse, listType);
            return categories;
        }

        return null;
    }

    /**
     * The endpoint answers with an array even for one code. The first element is returned, and
     * both an empty array and an empty reply give null.
     */
    public DiscountCode getDiscountCode(String discCode) throws Exception {

        Map<String, String> headers = new HashMap<String, String>();
        String url = ROOT_URL + "codes/" + discCode;
        String jsonResponse = getJSON(url, headers);

        if(jsonResponse != null && !jsonResponse.isEmpty()) {

            Gson gson = new Gson();

            Type listType = new TypeToken<List<DiscountCode>>(){}.getType();

            List<DiscountCode> discountCodes = gson.fromJson(jsonResponse, listType);
            if(discountCodes.size() > 0) {
                return discountCodes.get(0);
            }
        }

        return null;
    }

    /**
     * Returns the whole array for the given id; an empty reply gives null, while an empty array
     * gives an empty list.
     */
    public List<DiscountCode> getDiscountCodesForUser(String parseId) throws Exception {
        Map<String, String> headers = new HashMap<String, String>();
        String url = ROOT_URL + "discountcodes/" + parseId;
        String jsonResponse = getJSON(url, headers);

        if(jsonResponse != null && !jsonResponse.isEmpty()) {

            Gson gson = new Gson();

            Type listType = new TypeToken<List<DiscountCode>>(){}.getType();
            List<DiscountCode> discountCodes = gson.fromJson(jsonResponse, listType);

            return discountCodes;
        }

        return null;
    }

    /**
     * Reads the track array for one album from a path ending in its id.
     */
    public List<Track> getTracks(String albumId) throws Exception {

        Map<String, String> headers = new HashMap<String, String>();
        String url = ROOT_URL + "tracks/" + albumId;
        String jsonResponse = getJSON(url, headers);

        if(jsonResponse != null && !jsonResponse.isEmpty()) {

            Gson gson = new Gson();

            Type listType = new TypeToken<List<Track>>() {
            }.getType();
            List<Track> tracks = gson.fromJson(jsonResponse, listType);

            return tracks;
        }

        return null;
    }

    public List<Rental> getRentals(String albumId) throws Exception {

        Map<String, String> headers = new HashMap<String, String>();
        String url = ROOT_URL + "tracks/" + albumId;
        String jsonResponse = getJSON(url, headers);

        if(jsonResponse != null && !jsonResponse.isEmpty()) {

            Gson gson = new Gson();

            Type listType = new TypeToken<List<Rental>>() {
            }.getType();
            List<Rental> rentals = gson.fromJson(jsonResponse, listType);

            return rentals;
        }

        return null;
    }
    
    /**
     * Unlike the other readers, this Gson gets an explicit date pattern, so timestamp strings in
     * the reply can fill any date fields of the rentals.
     */
    public List<Rental> getUserRentals(String parseId) throws Exception {
        Map<String, String> headers = new HashMap<String, String>();
        String url = ROOT_URL + "rentals/" + parseId;
        String jsonResponse = getJSON(url, headers);

        if (jsonResponse != null && !jsonResponse.isEmpty()) {

            // The quoted Z is literal text in this pattern, not a time-zone field.
            Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").create();

            Type listType = new TypeToken<List<Rental>>() {
            }.getType();
            List<Rental> rentals = gson.fromJson(jsonResponse, listType);

            return rentals;
        }

        return null;
    }

    /**
     * Opens a connection, copies every header onto it (a null map skips this), and returns the
     * whole body as a string. The connection is closed in finally even when reading throws.
     */
    private String getJSON(String url, Map<String, String> headers) throws Exception {
        URL obj = new URL(url);
        HttpURLConnection con = (HttpURLConnection) obj.openConnection();

        if (headers != null) {
            for (String headerKey : headers.keySet()) {
                con.setRequestProperty(headerKey, headers.get(headerKey));
            }
        }

        try {
            //Get Response
            con.getResponseMessage();
            InputStream is = con.getInputStream();
            // Decoding through an InputStreamReader keeps multi-byte UTF-8 characters whole. Each
            // read returns one UTF-16 unit, so a supplementary character arrives as two chars and
            // is rebuilt by appending both.
            InputStreamReader in = new InputStreamReader(new BufferedInputStream(is), "UTF-8");
            StringBuffer response = new StringBuffer();
            int ch;
            // Reads UTF-8 characters until end of stream. getInputStream throws for HTTP error
            // statuses, so those never reach this loop.
            while ((ch = in.read()) != -1) {
                response.append((char) ch);
            }

            return response.toString();
        }finally {
            con.disconnect();
        }
    }

    /**
     * Public form with no extra headers.
     */
    public String postJSON(String url, String payLoad) throws Exception {
        return postJSON(url, payLoad, null);
    }

    /**
     * Sends payLoad as a JSON POST and returns the reply lines joined together. Any failure, from
     * connecting to an error status that makes getInputStream throw, records the body under the
     * URL in the retry file and rethrows. A success removes a matching stored body. Both updates
     * lock ApiManager.class, because recall threads can run this at the same time for the same
     * URL.
     */
    private String postJSON(String url, String payLoad, Map<String, String> headers) throws Exception {
        SharedPreferences sharedPref = context.getSharedPreferences(SHARED_PREF_STRING, Context.MODE_PRIVATE);
        SharedPreferences.Editor sharedPrefEditor = sharedPref.edit();
        String response;
        try {
            URL obj = new URL(url);
            HttpURLConnection con = (HttpURLConnection) obj.openConnection();
            con.setDoOutput(true);

            con.setRequestProperty("Content-Type", "application/json");
            con.setRequestProperty("Accept", "application/json");

            con.setRequestMethod("POST");

            con.connect();

            OutputStream os = con.getOutputStream();
            BufferedWriter writer = new BufferedWriter(
                    new OutputStreamWriter(os, "UTF-8"));
            writer.write(payLoad);
            // Closing the writer flushes the body; the reply is requested only after this.
            writer.close();
            os.close();

            //Get Response
            BufferedReader rd = new BufferedReader(
                    new InputStreamReader(con.getInputStream(), "UTF-8"));
            StringBuilder result = new StringBuilder();
            String line;
            // readLine drops line terminators, so a reply spread over several lines comes back as
            // one line; JSON parses the same either way.
            while ((line = rd.readLine()) != null) {
                result.append(line);
            }
            rd.close();
            response = result.toString();
        } catch (Exception e) {
            // if the HTTP POST fails, keep the body in shared preferences
            // so it can be retried later
            synchronized (ApiManager.class) {
                // A copy of the set stored now: the stored set itself must not be changed, or
                // the put is no change and nothing is written.
                Set<String> bodiesList = new HashSet<>(sharedPref.getStringSet(url, new HashSet<>()));
                // Set semantics mean an identical body that fails twice is stored once; for
                // example, two failed empty user POSTs leave one entry for that URL.
                bodiesList.add(payLoad);
                sharedPrefEditor.putStringSet(url, bodiesList);
                // commit writes synchronously, so the body is on disk before the exception
                // propagates.
                sharedPrefEditor.commit();
            }

            throw e;
        }
        // Success path: a body queued earlier, such as one being replayed now, is removed from a
        // copy of the stored set.
        synchronized (ApiManager.class) {
            Set<String> bodiesList = new HashSet<>(sharedPref.getStringSet(url, new HashSet<>()));
            // if posted previously to shared preferences, remove from shared preferences
            if(bodiesList.contains(payLoad)) {
                bodiesList.remove(payLoad);
                sharedPrefEditor.putStringSet(url, bodiesList);
                sharedPrefEditor.commit();
            }
        }
        return response;
    }

    /**
     * Form-encoded POST with 10-second connect and read timeouts. Once the connection is open it
     * reports every outcome as a string instead of throwing: the concatenated body on 200, a fixed
     * bad-result JSON on any other status, and an error JSON with the exception message otherwise.
     * Only URL parsing and opening the connection, before the try, can throw. It does not use the
     * retry store.
     */
    public String post(String loginUrl, Map<String, String> params) throws Exception {
        String response = "";

        URL obj = new URL(loginUrl);
        HttpURLConnection conn = (HttpURLConnection) obj.openConnection();
        try {
            conn.setReadTimeout(10000);
            conn.setConnectTimeout(10000);
            conn.setRequestMethod("POST");
            conn.setDoInput(true);
            conn.setDoOutput(true);

            OutputStream os = conn.getOutputStream();
            BufferedWriter writer = new BufferedWriter(
                    new OutputStreamWriter(os, "UTF-8"));
            writer.write(getPostDataString(params));

            writer.flush();
            writer.close();
            os.close();
            // Reading the status code sends the request. Any code except 200, including other 2xx
            // codes such as 201, takes the else branch.
            int responseCode = conn.getResponseCode();

            if (responseCode == HttpURLConnection.HTTP_OK) {
                String line;
                // No charset is given here, so the reply is decoded with the platform default,
                // while the request body was written as UTF-8.
                BufferedReader br = new BufferedReader(new InputStreamReader(
                        conn.getInputStream()));
                while ((line = br.readLine()) != null) {
                    response += line;
                }

            } else {
                response = "{\"result\":\"bad\"}";

            }
        } catch (Exception e) {
            Log.d("NETWORK", e.getMessage(), e);
            response = "{\"result\":\"There was an error getting the page." + e.getMessage() + "\"}";

        } finally {

            conn.disconnect();
        }
        return response;
    }

    /**
     * Joins URL-encoded key=value pairs with '&' in the map's iteration order; the flag keeps the
     * separator off the front. For {"q": "a b", "n": "1"} in that order the result is q=a+b&n=1,
     * since URLEncoder writes spaces as '+'. An empty map gives an empty string.
     */
    private String getPostDataString(Map<String, String> params) throws UnsupportedEncodingException {
        StringBuilder result = new StringBuilder();
        boolean first = true;

        for(Map.Entry<String, String> entry : params.entrySet()){
            if (first)
                first = false;
            else
                result.append("&");

            result.append(URLEncoder.encode(entry.getKey(), "UTF-8"));
            result.append("=");
            result.append(URLEncoder.encode(entry.getValue(), "UTF-8"));
        }

        return result.toString();
    }
}
