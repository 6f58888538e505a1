/*
 * Shows a full-screen list of offers fetched from a remote server, with the whole layout built in
 * code rather than from XML resources. onCreate assembles a header bar, a footer bar, the list, a
 * spinner and an empty-message text inside one RelativeLayout, then starts RequestSender. That
 * task posts device and app details as a form body on a worker thread. Back on the UI thread it
 * parses the JSON reply with Gson into the shared offersResult field, binds it to the list and
 * passes mode and callback to WMManager. Tapping a row opens its url through an ACTION_VIEW intent
 * and closes this screen.
 */
package com.white.mobi.sdk;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.white.mobi.sdk.Models.OffersResult;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

public class WMOfferWall extends Activity {

    private ListView listView;
    private TextView emptyView;
    private ProgressBar progressBar;

    /**
     * Null until onPostExecute parses a reply; the click listener reads it, so taps made while
     * loading do nothing.
     */
    private OffersResult offersResult;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        RelativeLayout mainLayout = new RelativeLayout(this);
        mainLayout.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
        View footer = buildFooter();
        // Header and footer get ids before the list is positioned, because the list's ABOVE and
        // BELOW rules below refer to those ids.
        footer.setId(ViewIdManager.getNewId());
        View header = buildHeader();
        header.setId(ViewIdManager.getNewId());
        mainLayout.addView(header);
        mainLayout.addView(footer);
        listView = new ListView(this);
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        lp.addRule(RelativeLayout.ABOVE, footer.getId());
        lp.addRule(RelativeLayout.BELOW, header.getId());
        listView.setBackgroundColor(Color.WHITE);
        listView.setLayoutParams(lp);
        mainLayout.addView(listView);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Each check skips the tap: no reply parsed yet, a reply with no data list, or a
                // position past the list's end.
                if (offersResult != null) {
                    if (offersResult.data != null) {
                        if (offersResult.data.size() > position) {
                            Intent i = new Intent(Intent.ACTION_VIEW);
                            i.setData(Uri.parse(offersResult.data.get(position).url));
                            startActivity(i);
                            // The WMManager flag is set only after an offer was actually launched,
                            // and finish then closes the wall behind the opened offer.
                            WMManager.firstRewardCheck = true;
                            finish();
                        }
                    }
                }
            }
        });
        progressBar = new ProgressBar(this);
        lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        lp.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
        progressBar.setLayoutParams(lp);
        // Hidden until RequestSender.onPreExecute shows it, and hidden again in onPostExecute
        // whatever the outcome.
        progressBar.setVisibility(View.GONE);
        mainLayout.addView(progressBar);
        emptyView = new TextView(this);
        lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        lp.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
        emptyView.setLayoutParams(lp);
        emptyView.setText("Sorry,\nNo campaings available for you right now.\nTry again later!");
        emptyView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        emptyView.setTextColor(getResources().getColor(android.R.color.black));
        emptyView.setTypeface(null, Typeface.BOLD);
        emptyView.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
        // Adds 5dp of extra space between lines, converted to pixels for this screen, with the
        // multiplier left at 1; at density 2.0 that is 10px.
        emptyView.setLineSpacing(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, getResources().getDisplayMetrics()), 1);
        // Shown only by onPostExecute, when no offers can be displayed.
        emptyView.setVisibility(View.GONE);
        mainLayout.addView(emptyView);
        setContentView(mainLayout);
        // Must run after the views exist, since the task's callbacks touch progressBar, listView
        // and emptyView.
        loadOffers();
    }

    /**
     * Each call starts a fresh task; nothing here cancels or deduplicates an earlier one.
     */
    private void loadOffers() {
        new RequestSender().execute();
    }

    /**
     * Inner, non-static class, so its callbacks write straight into the enclosing activity's
     * fields; onPreExecute and onPostExecute run on the UI thread, and doInBackground runs on a
     * worker thread.
     */
    class RequestSender extends AsyncTask<Void, Void, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(Void... params) {
            // Stays null unless the server answers HTTP 200 and the body is read without an
            // exception; a null result makes onPostExecute show the empty message.
            String result = null;
            try {
                String android_id = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
                URL url = new URL("http://offerwall-sdk.example/sdk/request");
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                // Read timeout of 10 s and connect timeout of 15 s; exceeding either throws and
                // lands in the catch below.
                conn.setReadTimeout(10000 /* milliseconds */);
                conn.setConnectTimeout(15000 /* milliseconds */);
                conn.setRequestMethod("POST");
                conn.setDoInput(true);
                conn.setDoOutput(true);
                // Builds an application/x-www-form-urlencoded body of name=value pairs joined by
                // '&', each value UTF-8 encoded; device_os is "Android" plus the release string,
                // so a release of 13 sends device_os=Android13.
                StringBuilder postData = new StringBuilder();
                postData.append("app=" + URLEncoder.encode(WMManager.getKey(), "UTF-8"));
                postData.append("&device_id=" + URLEncoder.encode(android_id, "UTF-8"));
                postData.append("&platform=" + URLEncoder.encode("1", "UTF-8"));
                postData.append("&sdk_user_id=" + URLEncoder.encode(WMManager.getUserId(), "UTF-8"));
                postData.append("&device_type=" + URLEncoder.encode("3", "UTF-8"));
                postData.append("&device_manufacturer=" + URLEncoder.encode(Build.MANUFACTURER, "UTF-8"));
                postData.append("&device_model=" + URLEncoder.encode(Build.MODEL, "UTF-8"));
                postData.append("&device_os=" + URLEncoder.encode("Android" + Build.VERSION.RELEASE, "UTF-8"));
                postData.append("&sdk_version=" + URLEncoder.encode("1", "UTF-8"));
                postData.append("&app_version=" + URLEncoder.encode("1", "UTF-8"));
                postData.append("&os_name=" + URLEncoder.encode("Android", "UTF-8"));
                postData.append("&app_id=" + URLEncoder.encode(getPackageName(), "UTF-8"));
                Log.e("TEST", "request: " + postData.toString());
                // The body is written and closed before getResponseCode, which waits for the
                // server's reply.
                OutputStream os = conn.getOutputStream();
                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
                writer.write(postData.toString());
                writer.flush();
                writer.close();
                os.close();
                StringBuilder stringBuilder = new StringBuilder();
                // For any status other than 200, the error body is read but never assigned, so
                // result stays null.
                if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getErrorStream()));
                    String line;
                    // readLine drops line terminators, so a multi-line reply is joined into one
                    // string with no newlines, which JSON parsing tolerates.
                    while ((line = reader.readLine()) != null) {
                        stringBuilder.append(line);
                    }
                    reader.close();
                } else {
                    BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                    String line;
                    while ((line = reader.readLine()) != null) {
                        stringBuilder.append(line);
                    }
                    reader.close();
                    result = stringBuilder.toString();
                }
                conn.connect();
            } catch (Exception e) {
                e.printStackTrace();
            }
            Log.d("TEST", "answer: " + result);
            return result;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            progressBar.setVisibility(View.GONE);
            try {
                if (s != null) {
                    Gson gson = new Gson();
                    // Gson returns null for an empty body, and the next line turns that into a
                    // JsonParseException so the empty message is shown; malformed JSON throws a
                    // JsonParseException subclass directly.
                    offersResult = gson.fromJson(s, OffersResult.class);
                    if (offersResult == null)
                        throw new JsonParseException("No offers in the answer: " + s);
                    // When mode is 2 and at least one offer arrived, the first offer's title,
                    // description and price (200) are replaced by fixed values, and the currency
                    // label for the whole list becomes "Coins".
                    if (offersResult.mode == 2 && offersResult.data != null && !offersResult.data.isEmpty()) {
                        offersResult.data.get(0).title = "Click to earn more coins";
                        offersResult.data.get(0).description = "Download & Run This App";
                        offersResult.currency = "Coins";
                        offersResult.data.get(0).price = 200;
                    }
                    // The adapter is set even when data is null or empty; in that case the empty
                    // message is shown as well.
                    OfferWallAdapter adapter = new OfferWallAdapter(WMOfferWall.this, offersResult.data, offersResult.currency);
                    listView.setAdapter(adapter);
                    if (offersResult.data == null || offersResult.data.size() == 0) {
                        emptyView.setVisibility(View.VISIBLE);
                    }
                    // Reached only after a successful parse, so WMManager receives mode and
                    // callback only from a parsed reply.
                    WMManager.setConfig(offersResult.mode, offersResult.callback);
                } else {
                    emptyView.setVisibility(View.VISIBLE);
                }
            } catch (ClassCastException e) {
                Log.e("WMOfferWall","Gson proguard settings error. Try to add to your proguard config file: -keepattributes Signature");
                emptyView.setVisibility(View.VISIBLE);
            } catch (JsonParseException e) {
                emptyView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Builds the dark top bar: a 150x50dp logo on the left with a 10dp left margin, and a 40x40dp
     * close button on the right whose 10dp padding leaves a 20x20dp icon area; tapping it finishes
     * the activity without opening any offer.
     */
    private View buildHeader() {
        Resources resources = getResources();
        RelativeLayout header = new RelativeLayout(this);
        header.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
        header.setBackgroundColor(Color.parseColor("#333333"));
        // logo
        ImageView logo = new ImageView(this);
        // applyDimension converts dp to pixels by screen density and the cast truncates the
        // result: at density 1.5 the 150x50dp logo becomes 225x75px.
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 150, resources.getDisplayMetrics()), (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, resources.getDisplayMetrics()));
        lp.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
        lp.setMargins((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, resources.getDisplayMetrics()), 0, 0, 0);
        logo.setLayoutParams(lp);
        logo.setImageBitmap(ImageManager.getHeaderLogo());
        logo.setAdjustViewBounds(true);
        header.addView(logo);
        //close button

        ImageView close = new ImageView(this);
        lp = new RelativeLayout.LayoutParams((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40, resources.getDisplayMetrics()), (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40, resources.getDisplayMetrics()));
        lp.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
        lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, resources.getDisplayMetrics());
        close.setPadding(padding, padding, padding, padding);
        close.setLayoutParams(lp);
        close.setImageBitmap(ImageManager.getCloseIcon());
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        header.addView(close);

        return header;
    }

    /**
     * Builds the dark bottom bar holding a centered 150x40dp logo; onCreate lays the list out
     * above it.
     */
    private View buildFooter() {
        Resources resources = getResources();
        RelativeLayout footer = new RelativeLayout(this);
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        // This rule takes effect because onCreate adds the footer directly to the main
        // RelativeLayout.
        lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
        footer.setLayoutParams(lp);
        footer.setBackgroundColor(Color.parseColor("#333333"));
        // logo
        ImageView logo = new ImageView(this);
        lp = new RelativeLayout.LayoutParams((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 150, resources.getDisplayMetrics()), (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40, resources.getDisplayMetrics()));
        lp.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
        logo.setLayoutParams(lp);
        logo.setImageBitmap(ImageManager.getFooterLogo());
        logo.setAdjustViewBounds(true);
        footer.addView(logo);
        return footer;
    }

    /**
     * These static accessors hand other classes the given instance's private views; both return
     * null if called before that instance's onCreate has run.
     */
    public static ProgressBar getProgressBar(WMOfferWall offerWall) {
        return offerWall.progressBar;
    }

    public static TextView getEmptyView(WMOfferWall offerWall) {
        return offerWall.emptyView;
    }

}
