/*
 * Stand-in for Google Mobile Ads' AdView: a banner view for layouts. loadAd shows a plain
 * placeholder saying it is an ad; no ad is fetched. The real service can't be had here.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

public class AdView extends TextView {

    public AdView(Context context) {
        super(context);
    }

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void loadAd(AdRequest request) {
        int padding = (int) (8 * getResources().getDisplayMetrics().density);
        setPadding(padding, padding, padding, padding);
        setGravity(Gravity.CENTER);
        setBackgroundColor(Color.parseColor("#424242"));
        setTextColor(Color.WHITE);
        setText("Advertisement (stand-in)");
    }
}
