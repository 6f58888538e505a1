/*
 * Gson fills these public fields from the offer server's JSON reply; data holds one OfferItem per
 * offer shown in the list.
 */
package com.white.mobi.sdk.Models;

import android.graphics.Bitmap;

import java.util.List;

public class OffersResult {
    public int mode;
    public int callback;
    public String currency;
    public List<OfferItem> data;

    public static class OfferItem {
        public String title;
        public String url;
        public String description;
        public String icon;
        public int price;
        public Bitmap loadedIcon;
    }
}
