package com.welbebex.android.qbook.views;

import android.content.Context;
import android.view.ViewParent;
import android.view.ViewTreeObserver;
import android.widget.ScrollView;

import com.welbebex.android.qbook.storage.Asset;

/**
 * An image that lags behind the page as it scrolls: it moves intensity percent of the scroll
 * distance back, so with intensity 50 and the page scrolled by 100 pixels it shifts 50 down.
 */
public class ParallaxImageView extends AssetImageView implements ViewTreeObserver.OnPreDrawListener {
    private int intensity = 0;

    public ParallaxImageView(Context context, Asset asset) {
        super(context, asset);
    }

    public void setParallaxIntensity(int intensity) {
        this.intensity = intensity;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        getViewTreeObserver().addOnPreDrawListener(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        getViewTreeObserver().removeOnPreDrawListener(this);
        super.onDetachedFromWindow();
    }

    @Override
    public boolean onPreDraw() {
        for (ViewParent p = getParent(); p != null; p = p.getParent()) {
            if (p instanceof ScrollView) {
                setTranslationY(((ScrollView) p).getScrollY() * intensity / 100f);
                break;
            }
        }
        return true;
    }
}
