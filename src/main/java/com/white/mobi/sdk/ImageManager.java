/*
 * Loads the PNG images that sit beside this class as resources and keeps each decoded Bitmap in a
 * shared map keyed by file name. Every getter goes through load, so repeat calls return the same
 * Bitmap instance, which callers can compare by identity.
 */
package com.white.mobi.sdk;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.util.HashMap;
import java.util.Map;

// The images are plain placeholders, shipped beside this class as PNG files.
public class ImageManager {

    private static final Map<String, Bitmap> images = new HashMap<>();

    private ImageManager(){}

    public static Bitmap getDefaultIcon(){
        return load("default_icon.png");
    }

    public static Bitmap getPlayIcon(){
        return load("play_icon.png");
    }

    public static Bitmap getHeaderLogo(){
        return load("header_logo.png");
    }

    public static Bitmap getCloseIcon(){
        return load("close_icon.png");
    }

    public static Bitmap getFooterLogo(){
        return load("footer_logo.png");
    }

    /**
     * synchronized guards the shared HashMap across threads; if decoding yields null, that null is
     * stored, so the next call misses and decodes again.
     */
    private static synchronized Bitmap load(String name){
        Bitmap image = images.get(name);
        if(image == null) {
            image = BitmapFactory.decodeStream(ImageManager.class.getResourceAsStream(name));
            images.put(name, image);
        }
        return image;
    }
}
