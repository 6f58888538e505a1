/*
 * Builds each row of an offer list in code and fills it from the adapter's own copy of the offer
 * items. getView calls initView only when no recycled row is supplied, keeps the row's widgets in
 * a Holder stored as the row's tag, and then binds the title, description, price and shared
 * currency label. If the item already holds a downloaded icon, that icon is shown. Otherwise the
 * row shows a default icon, and an ImageLoader task fetches the image on a thread pool, caches it
 * on the item, and draws it only if the row still shows that item. createBackground supplies the
 * price box's two-layer rounded background.
 */
package com.white.mobi.sdk;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.white.mobi.sdk.Models.OffersResult;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class OfferWallAdapter extends BaseAdapter {

    private Context context;
    private String currency;
    float cornerRadius = 5;
    /**
     * RoundRectShape takes eight radii, an x and y pair for each corner, starting top-left and
     * going clockwise. All eight are 5 here, in raw pixels because no dip conversion is applied.
     */
    float[] cornerRadii = {cornerRadius, cornerRadius,cornerRadius, cornerRadius,cornerRadius, cornerRadius,cornerRadius, cornerRadius};
    /**
     * startColor fills the lower layer of the price box background and endColor the upper one,
     * which is inset so a thin startColor strip shows at the bottom.
     */
    int startColor = Color.parseColor("#C35709");
    int endColor = Color.parseColor("#FF6E05");
    int defaultHeight = 40;

    /**
     * Holds its own list so later changes to the caller's list do not change what the adapter
     * shows; a null list passed in gives an empty adapter.
     */
    private List<OffersResult.OfferItem> list = new ArrayList<>();

    public OfferWallAdapter(Context context, List<OffersResult.OfferItem> rewardsList, String currency){

        if (rewardsList != null)
            list.addAll(rewardsList);
        this.context = context;
        this.currency = currency;
    }


    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public OffersResult.OfferItem getItem(int i) {
        return list.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The id is just the position, so ids do not stay with an offer if the data changes.
        return i;
    }

    @Override
    public View getView(int i, final View convertView, ViewGroup viewGroup) {

        View rowView = convertView;

        // A row is built only when nothing can be recycled. Its Holder goes into the tag so that
        // recycled rows are read back at the next step without looking up views again.
        if (convertView == null) {
            Holder holder = new Holder(this);
            rowView = initView(holder);
            rowView.setTag(holder);
        }

        Holder holder = (Holder) rowView.getTag();

        try{
            final OffersResult.OfferItem item = getItem(i);
            // The icon's tag records which item this row now shows. ImageLoader checks it by
            // identity, so a download that finishes after the row was reused for another position
            // does not overwrite that position's icon.
            holder.icon.setTag(item);
            holder.titleText.setText(item.title);
            holder.descText.setText(item.description);
            holder.currencyText.setText(currency);
            // Concatenating with an empty string turns the price into text before it reaches
            // setText.
            holder.priceText.setText(""+item.price);

            if(item.loadedIcon != null) {
                holder.icon.setImageBitmap(item.loadedIcon);
            }
            else{
                // The default icon stays until a download succeeds. Each time the row is bound
                // without a cached icon, a new download starts, so scrolling back and forth can
                // start several downloads for one item before the first one finishes.
                holder.icon.setImageBitmap(ImageManager.getDefaultIcon());
                ImageLoader imageLoader = new ImageLoader(this,item,holder);
                imageLoader.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }
        catch (ClassCastException e){
            // A ClassCastException while binding is only logged. The row is returned as it stands,
            // and may still show a recycled row's old contents.
            Log.e("OfferWall","Gson proguard settings error. Try to add to your proguard config file: -keepattributes Signature");
        }

        return rowView;
    }

    /**
     * Builds the row as a RelativeLayout with 10dp padding. A 60dp icon sits on the left, an
     * 80dp-wide price box sits on the right, and a text column between them holds the title and a
     * play-icon-plus-description line. Every size is converted from dp to pixels, so at density
     * 2.0 the 10dp padding becomes 20 pixels.
     */
    private View initView(Holder h){

        Resources r = context.getResources();

        RelativeLayout root = new RelativeLayout(context);

        AbsListView.LayoutParams absParam = new AbsListView.LayoutParams(
                AbsListView.LayoutParams.MATCH_PARENT,
                AbsListView.LayoutParams.WRAP_CONTENT);
        int paddingDP = 10;
        root.setPadding((int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,paddingDP,r.getDisplayMetrics()),(int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,paddingDP,r.getDisplayMetrics()),(int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,paddingDP,r.getDisplayMetrics()),(int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,paddingDP,r.getDisplayMetrics()));

        root.setLayoutParams(absParam);


        ImageView ivIcon = new ImageView(context);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                (int) TypedValue.applyDimension(
                        TypedValue.COMPLEX_UNIT_DIP,60,r.getDisplayMetrics()),
                (int) TypedValue.applyDimension(
                        TypedValue.COMPLEX_UNIT_DIP,60,r.getDisplayMetrics()));
        params.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
        ivIcon.setLayoutParams(params);
        ivIcon.setAdjustViewBounds(true);
        // The icon needs an id because the text column's RIGHT_OF rule refers to it.
        ivIcon.setId(ViewIdManager.getNewId());
        h.icon = ivIcon;
        root.addView(ivIcon);


        LinearLayout coinsLayout = new LinearLayout(context);
        RelativeLayout.LayoutParams coinsLayoutParams = new RelativeLayout.LayoutParams(
                (int) TypedValue.applyDimension(
                        TypedValue.COMPLEX_UNIT_DIP,80,r.getDisplayMetrics()),
                LinearLayout.LayoutParams.WRAP_CONTENT);
        coinsLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
        coinsLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
        coinsLayout.setLayoutParams(coinsLayoutParams);
        // This flat colour is replaced by the rounded drawable set a few steps below.
        coinsLayout.setBackgroundColor(Color.parseColor("#ff6e05"));
        coinsLayout.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER);
        coinsLayout.setOrientation(LinearLayout.VERTICAL);

        TextView tvPrice = new TextView(context);
        LinearLayout.LayoutParams tvPriceParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        tvPrice.setLayoutParams(tvPriceParams);
        tvPrice.setTextColor(Color.WHITE);
        tvPrice.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        tvPrice.setTypeface(null, Typeface.BOLD);
        h.priceText = tvPrice;
        coinsLayout.addView(tvPrice);

        TextView tvCurrency = new TextView(context);
        LinearLayout.LayoutParams tvCurrencyParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        int marginDP = 0;
        // marginDP minus 5 gives a top margin of -5dp, which pulls the currency label up under the
        // price; at density 2.0 that is -10 pixels.
        tvCurrencyParams.setMargins(0, (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,marginDP-5,r.getDisplayMetrics()),0, 0);
        tvCurrency.setLayoutParams(tvCurrencyParams);
        tvCurrency.setTextColor(Color.WHITE);
        tvCurrency.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
        h.currencyText = tvCurrency;
        coinsLayout.addView(tvCurrency);

        h.layout = coinsLayout;
        // The id lets the text column's LEFT_OF rule anchor to the price box.
        coinsLayout.setId(ViewIdManager.getNewId());


        // setBackground exists only from API 16, so API 15 and lower use setBackgroundDrawable
        // with the same drawable.
        if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)
            coinsLayout.setBackgroundDrawable(createBackground(r));
        else
            coinsLayout.setBackground(createBackground(r));
        int paddingDP2 = 2;
        int paddingDP3 = 4;
        // The bottom padding is 4dp against 2dp on the other sides, leaving room above the bottom
        // strip drawn by createBackground.
        coinsLayout.setPadding((int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,paddingDP2,r.getDisplayMetrics()),(int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,paddingDP2,r.getDisplayMetrics()),(int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,paddingDP2,r.getDisplayMetrics()),(int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,paddingDP3,r.getDisplayMetrics()));

        root.addView(coinsLayout);


        LinearLayout lLayout = new LinearLayout(context);
        // A new params object is made here, so the icon's params are left as they were even though
        // the variable is reused.
        params = new RelativeLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // These rules depend on the ids set on the icon and the price box earlier in this method,
        // so those ids must be assigned before this point.
        params.addRule(RelativeLayout.RIGHT_OF, h.icon.getId());
        params.addRule(RelativeLayout.LEFT_OF, h.layout.getId());
        params.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
        params.setMargins((int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,10,r.getDisplayMetrics()),0,(int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,10,r.getDisplayMetrics()),0);
        lLayout.setOrientation(LinearLayout.VERTICAL);
        lLayout.setLayoutParams(params);


        TextView tvTitle = new TextView(context);
        LinearLayout.LayoutParams tvTitleParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        tvTitle.setLayoutParams(tvTitleParams);
        tvTitle.setTextColor(Color.parseColor("#222222"));
        tvTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        tvTitle.setMaxLines(2);
        tvTitle.setTypeface(null,Typeface.BOLD);
        h.titleText = tvTitle;
        lLayout.addView(tvTitle);


        root.addView(lLayout);

        // This horizontal line goes under the title and holds the play icon and the single-line
        // description; the tvTitleParams variable is reused for its params.
        LinearLayout descLayout = new LinearLayout(context);
        tvTitleParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        tvTitleParams.setMargins(0, (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,5,r.getDisplayMetrics()),0, 0);
        descLayout.setOrientation(LinearLayout.HORIZONTAL);
        descLayout.setLayoutParams(tvTitleParams);
        descLayout.setGravity(Gravity.CENTER_VERTICAL);

        ImageView ivPlay = new ImageView(context);
        params = new RelativeLayout.LayoutParams(
                (int) TypedValue.applyDimension(
                        TypedValue.COMPLEX_UNIT_DIP,18,r.getDisplayMetrics()), (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,18,r.getDisplayMetrics()));
        ivPlay.setImageBitmap(ImageManager.getPlayIcon());
        ivPlay.setLayoutParams(params);
        ivPlay.setId(ViewIdManager.getNewId());
        descLayout.addView(ivPlay);

        TextView tvDesc = new TextView(context);
        descLayout.addView(tvDesc);

        tvTitleParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        tvTitleParams.setMargins((int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,5,r.getDisplayMetrics()),0, 0, 0);
        tvDesc.setLayoutParams(tvTitleParams);
        tvDesc.setTextColor(Color.parseColor("#4d4d4d"));
        tvDesc.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        tvDesc.setSingleLine();
        h.descText = tvDesc;
        // The description line is added to the text column after the column is already in root,
        // which still places it under the title.
        lLayout.addView(descLayout);


        return root;
    }

    /**
     * Stacks two rounded rectangles. The first layer fills the whole box in startColor. The second
     * layer, in endColor, is inset 2dp from the bottom only, so a 2dp startColor strip shows along
     * the bottom edge; at density 1.5 the inset is 3 pixels.
     */
    private Drawable createBackground(Resources r){

        // Each layer gets its own shape and ShapeDrawable, so the two paints can hold different
        // colours.
        RoundRectShape rr = new RoundRectShape(cornerRadii, null, null);
        ShapeDrawable d = new ShapeDrawable(rr);
        d.getPaint().setColor(startColor);

        RoundRectShape rr2 = new RoundRectShape(cornerRadii, null, null);
        ShapeDrawable d2 = new ShapeDrawable(rr2);
        d2.getPaint().setColor(endColor);

        Drawable[] layers = new Drawable[2];
        layers[0] = d;
        layers[1] = d2;

        LayerDrawable layerDrawable = new LayerDrawable(layers);
        int margin = (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,2,r.getDisplayMetrics());
        layerDrawable.setLayerInset(0, 0, 0, 0, 0);
        layerDrawable.setLayerInset(1, 0, 0, 0, margin);

        return layerDrawable;
    }


    /**
     * Keeps the widget references for one row. initView fills them once and getView reuses them
     * each time the row is recycled; layout is the price box whose id anchors the text column.
     */
    public static class Holder{

        TextView    titleText;
        TextView    descText;
        TextView    priceText;
        TextView    currencyText;

        ImageView   icon;
        LinearLayout layout;

        final OfferWallAdapter adapter;

        Holder(OfferWallAdapter adapter){
            this.adapter = adapter;

        }

    }



    /**
     * Downloads one item's icon off the main thread and caches it on the item so later binds of
     * that item skip the download.
     */
    class ImageLoader extends AsyncTask<Void,Void,Bitmap> {

        final OfferWallAdapter adapter;
        final OffersResult.OfferItem item;
        final Holder holder;

        ImageLoader(OfferWallAdapter adapter, OffersResult.OfferItem item, Holder holder){
            this.adapter = adapter;
            this.item = item;
            this.holder = holder;
        }

        @Override
        protected Bitmap doInBackground(Void... voids) {

            Bitmap bitmap = null;
            try {
                URL url= new URL(item.icon);
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setDoInput(true);
                connection.connect();
                InputStream inputStream = connection.getInputStream();
                bitmap = BitmapFactory.decodeStream(inputStream);
                inputStream.close();
                connection.disconnect();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return bitmap;
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            super.onPostExecute(bitmap);
            if(bitmap != null) {
                item.loadedIcon = bitmap;
                if(holder.icon.getTag() == item)
                    holder.icon.setImageBitmap(bitmap);
            }
        }


    }

}
