package com.welbebex.android.qbook.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.widget.ImageView;

import com.welbebex.android.qbook.storage.Asset;

import java.io.InputStream;

/**
 * An image asset of the book, stretched over its element. With a normal and a selected image,
 * toggle() switches between the two.
 */
public class AssetImageView extends ImageView {
    private Bitmap normal;
    private Bitmap selected;
    private boolean showsSelected = false;

    public AssetImageView(Context context, Asset asset) {
        super(context);
        setScaleType(ScaleType.FIT_XY);
        normal = loadBitmap(context, asset);
        setImageBitmap(normal);
    }

    public AssetImageView(Context context, Asset normal, Asset selected) {
        this(context, normal);
        this.selected = loadBitmap(context, selected);
    }

    public void toggle() {
        showsSelected = !showsSelected;
        setImageBitmap(showsSelected ? selected : normal);
    }

    /**
     * The asset's image from the app's assets, or null (logged) when the file is missing or no
     * image.
     */
    static Bitmap loadBitmap(Context context, Asset asset) {
        try (InputStream in = context.getAssets().open(asset.getFileName())) {
            return BitmapFactory.decodeStream(in);
        } catch (Exception e) {
            Log.w("AssetImageView", "No image " + asset.getFileName() + ": " + e);
            return null;
        }
    }
}
