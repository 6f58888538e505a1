/*
 * Holds the offer wall's static state: a weak reference to the current context, the app key, user
 * id, mode and callback flag, which save writes to the private preferences file "whitemboi".
 * onResume must run first, since it supplies the context and reloads the saved values; without a
 * context, showOfferWall only logs an error and save writes nothing. When the callback flag is 1
 * and a user id and listener are set, checkRewards posts messages to the handler. Each message
 * starts a RequestCallback task that POSTs the key, device id and user id. A non-empty reward list
 * cancels pending checks and passes the summed amount to the listener, and onPause drops queued
 * checks.
 */
package com.white.mobi.sdk;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.white.mobi.sdk.Models.RewardCallback;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

public class WMManager {

    private static String TAG = "WMManager";

    /**
     * The reference is weak so the manager does not keep a context alive; callers of getContextRef
     * must expect get() to return null.
     */
    private static WeakReference<Context> wrContext;
    private static IRewardsListener rewardsListener;
    private static String key;
    private static String userId;
    private static int mode;
    /**
     * Reward checks run only when this equals 1; 0, the value used when nothing is saved, turns
     * them off.
     */
    private static int callback;

    private WMManager(){}


    /**
     * Setting the listener triggers a check right away, so a listener set after onResume still
     * gets polled.
     */
    public static void setRewardListener(IRewardsListener listener) {

        rewardsListener = listener;
        checkRewards();
    }

    public static void showOfferWall(String key, String userId) {

        WMManager.key = key;
        WMManager.userId = userId;
        // A missing or empty user id is replaced by the device's ANDROID_ID, but only if a context
        // is available; otherwise it stays as given.
        if((userId == null || userId.isEmpty()) && wrContext != null && wrContext.get() != null){
            String android_id = Settings.Secure.getString(getContextRef().get().getContentResolver(),
                    Settings.Secure.ANDROID_ID);
            WMManager.userId = android_id;
        }
        if(WMManager.key != null) {
            if(wrContext != null && wrContext.get() != null) {
                // The values are saved before the activity starts, so they are already in
                // preferences when it runs.
                save();
                wrContext.get().startActivity(new Intent(wrContext.get(), WMOfferWall.class));
            }
            else
                Log.e(TAG,"Contex is missing");
        }
        else
            Log.e(TAG,"Wrong parameter: key");

    }

    public static void showOfferWall(String key) {

        showOfferWall(key,null);
    }

    /**
     * Replaces the in-memory values with the stored ones. Missing entries give a null key and user
     * id and a mode and callback of 0, which keeps reward checks off.
     */
    public static void onResume(Context context) {
        wrContext = new WeakReference<Context>(context);

        SharedPreferences prefs = context.getSharedPreferences(
                "whitemboi", Context.MODE_PRIVATE);
        key = prefs.getString("key", null);
        userId = prefs.getString("user_id", null);
        mode = prefs.getInt("mode",0);
        callback = prefs.getInt("callback",0);

        checkRewards();

    }

    /**
     * Drops checks that are queued but not yet handled; a request already running still completes
     * and can still call the listener.
     */
    public static void onPause() {
        handler.removeMessages(1);
        handler.removeMessages(2);
    }

    public static String getKey(){
        return key;
    }

    public static String getUserId(){
        return userId;
    }

    public static void setConfig(int mode, int callback){
        WMManager.mode = mode;
        WMManager.callback = callback;
        save();
    }

    /**
     * A null key or user id is skipped rather than removed, so the previously stored value
     * survives; apply writes in the background.
     */
    private static void save(){
        if(wrContext != null && wrContext.get() != null) {
            SharedPreferences prefs = wrContext.get().getSharedPreferences(
                    "whitemboi", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();

            if(key != null)
                editor.putString("key", key);
            if(userId != null)
                editor.putString("user_id", userId);
            editor.putInt("mode", mode);
            editor.putInt("callback", callback);

            editor.apply();
        }
    }


    private static void checkRewards(){

        if(wrContext != null && wrContext.get() != null && callback == 1 && userId != null && rewardsListener != null) {
            // firstRewardCheck starts false and is public. When it is true, one check runs now and
            // a second after 30,000 ms, and the flag is cleared so later calls send a single
            // check.
            if(firstRewardCheck) {
                // the first check also schedules a second request after 30 seconds
                firstRewardCheck = false;
                handler.sendEmptyMessage(1);
                handler.sendEmptyMessageDelayed(2,30*1000);
            }
            else
                handler.sendEmptyMessage(1);
        }


    }

    public static WeakReference<Context> getContextRef(){
        return wrContext;
    }

    public static Handler getHandler(){
        return handler;
    }

    public static IRewardsListener getRewardListener() {
        return rewardsListener;
    }

    /**
     * Message codes 1 and 2 both start a request; the delayed follow-up uses 2, apart from the
     * immediate 1.
     */
    private static Handler handler = new Handler(){

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            if(msg.what == 1 || msg.what == 2){

                RequestCallback requestCallback = new RequestCallback();
                requestCallback.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }
    };

    public static boolean firstRewardCheck = false;

    static class RequestCallback extends AsyncTask<Void,Void,String>{

        @Override
        protected String doInBackground(Void... voids) {

            String response = null;

            try {

                // If the context has been collected, get() returns null, and the resulting
                // exception is caught below, so the task returns null.
                String android_id = Settings.Secure.getString(getContextRef().get().getContentResolver(),
                        Settings.Secure.ANDROID_ID);

                URL url = new URL("http://rewards.example/callback/");
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                // Both limits are in milliseconds: 10 seconds to read, 15 seconds to connect.
                conn.setReadTimeout(10000 /* milliseconds */);
                conn.setConnectTimeout(15000 /* milliseconds */);
                conn.setRequestMethod("POST");
                conn.setDoInput(true);
                conn.setDoOutput(true);

                // Builds a form body such as app_key=K&device_id=D&user_id=U, with each value
                // URL-encoded, so a user id "a b" is sent as "a+b".
                StringBuilder postData = new StringBuilder();
                postData.append("app_key" + "=" + URLEncoder.encode(WMManager.getKey(), "UTF-8"));
                postData.append("&device_id" + "=" + URLEncoder.encode(android_id, "UTF-8"));
                postData.append("&user_id" + "=" + URLEncoder.encode(WMManager.getUserId(), "UTF-8"));

                OutputStream os = conn.getOutputStream();
                BufferedWriter writer = new BufferedWriter(
                        new OutputStreamWriter(os, "UTF-8"));
                writer.write(postData.toString());
                writer.flush();
                writer.close();
                os.close();


                StringBuilder stringBuilder = new StringBuilder();

                int responseCode = conn.getResponseCode();
                // Only a 200 response body is returned. Any other status has its error body logged
                // and leaves the result null, so no reward is reported.
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                    String line;
                    while ((line = br.readLine()) != null) {
                        stringBuilder.append(line);
                    }
                    br.close();
                    response = stringBuilder.toString();

                }
                else {

                    BufferedReader br = new BufferedReader(new InputStreamReader(conn.getErrorStream()));
                    String line;
                    while ((line = br.readLine()) != null) {
                        stringBuilder.append(line);
                    }
                    br.close();
                    Log.e(TAG,stringBuilder.toString());
                }
                conn.connect();

            } catch (Exception e) {
                e.printStackTrace();
            }

            return response;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);

            if (s != null) {
                Gson gson = new Gson();
                RewardCallback result;
                try {
                    result = gson.fromJson(s, RewardCallback.class);
                } catch (JsonParseException e) {
                    result = null;
                }

                if(result != null && result.data != null && result.data.size() > 0){
                    getHandler().removeMessages(1);
                    getHandler().removeMessages(2);
                    int amount = 0;
                    for(RewardCallback.RewardItem item : result.data){
                        amount += item.amount;
                    }
                    getRewardListener().onRewarded(amount);
                }

            }

        }

    }
}
