/*
 * Shows a full-screen pager of photos passed as a JSON array in the "json" extra, opening on the
 * photo whose big source equals the "startSrcBig" extra. Each distinct big source gets one
 * GestureImageView, kept in hm. The views are added to the HorizontalPager in map order and handed
 * to LazyLoad with the handler and the loader view. The header shows the page number, the from
 * string and the page count. When the pager settles on a new page, the header is refreshed and
 * every page's zoom is reset. The back button and the top panel both close the activity.
 */
package com.elvoria.messenger.gui.gallery;

import android.app.Activity;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elvoria.R;
import com.elvoria.messenger.api.entity.ApiAttachment;
import com.elvoria.messenger.api.entity.attachments.ApiPhoto;
import com.elvoria.messenger.gui.gallery.PinchZoom.GestureImageView;
import com.elvoria.messenger.util.Globals;
import com.elvoria.messenger.util.LazyLoad;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Set;

public class VkGallery extends Activity {
    private Handler handler = new Handler();
    /**
     * Maps each big source to its page view; its iteration order is the page order.
     */
    private HashMap<String, ImageView> hm;
    /**
     * Page shown before the latest switch callback, used to ignore callbacks that stay on the same
     * page.
     */
    private int lastPosition;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.gallery);
        final String json = getIntent().getExtras().getString("json");
        String startSrcBig = getIntent().getExtras().getString("startSrcBig");

        // Strings under three characters, such as "[]", hold no photo, so the activity closes
        // before parsing.
        if ((json == null) || (json.length() < 3)) {
            finish();
            return;
        }
        ApiPhoto[] attachments = null;
        try {
            attachments = Globals.gson.fromJson(json, ApiPhoto[].class);
            // An empty array, or any exception from parsing or this length check, closes the
            // activity.
            if (attachments.length == 0) {
                this.finish();
                return;
            }
        } catch (Exception e) {
            this.finish();
            return;
        }
        int curScreen = 0;
        // curScreen ends up as the page of the first photo whose big source matches, counting a
        // repeated source once. With no match it equals the page count. For example, three photos
        // and no match give 3.
        if (null!=startSrcBig && startSrcBig.length()>0) {
            Set<String> counted = new HashSet<String>();
            for (ApiAttachment i : attachments) {
                if (i.getPhotoObject().getSrcBig().equals(startSrcBig)) break;
                if (counted.add(i.getPhotoObject().getSrcBig())) curScreen++;
            }
        }
        // A LinkedHashMap keeps JSON order, so pager pages line up with curScreen. Photos sharing
        // the same big source collapse into one page, and total counts the pages.
        hm = new LinkedHashMap<String, ImageView>();

        final ImageView loader = (ImageView)findViewById(R.id.galleryLoader);
        loader.setBackgroundResource(R.drawable.loader_white);
        final int delay = 100;
        // The loader animation starts from a runnable posted 100 ms later; if the background is
        // not an AnimationDrawable, the cast failure is ignored.
        handler.postDelayed(new Runnable() {
            public void run() {
                try {
                    AnimationDrawable anim = (AnimationDrawable) loader.getBackground();
                    anim.start();
                } catch (Exception ex) {}

            }
        }, delay);

        for (ApiAttachment i : attachments) {
            GestureImageView im = new GestureImageView(this);
            im.setScaleType(ImageView.ScaleType.FIT_CENTER);
            // Each page allows scales from 1 to 5.
            im.setMinScale(1);
            im.setMaxScale(5);

            // A repeated source replaces the earlier view, but LinkedHashMap keeps the key at its
            // first position.
            hm.put(i.getPhotoObject().getSrcBig(), im);
        }

        final TextView textView = (TextView) findViewById(R.id.galleryTopPanelText);

        final HorizontalPager pager = (HorizontalPager) findViewById(R.id.galleryPager);

        final Button galleryBack = (Button) findViewById(R.id.galleryBack);
        final RelativeLayout topPanel = (RelativeLayout) findViewById(R.id.topPanelGallery);

        textView.setTypeface(Globals.getMyriad());

        // The back button looks pressed on ACTION_DOWN, keeps its look during ACTION_MOVE and
        // returns to normal on any other action; returning false lets the click listener still
        // fire.
        galleryBack.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    galleryBack.setBackgroundDrawable(Globals.drawableCache.get(R.drawable.back_pressed));
                }
                else if (event.getAction() == MotionEvent.ACTION_MOVE);
                else galleryBack.setBackgroundDrawable(Globals.drawableCache.get(R.drawable.back));
                return false;
            }
        });


        // Touches anywhere on the top panel give the back button the same pressed look, since the
        // panel closes the gallery too.
        topPanel.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    galleryBack.setBackgroundDrawable(Globals.drawableCache.get(R.drawable.back_pressed));
                }
                else if (event.getAction() == MotionEvent.ACTION_MOVE);
                else galleryBack.setBackgroundDrawable(Globals.drawableCache.get(R.drawable.back));
                return false;
            }
        });

        galleryBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                VkGallery.this.finish();
            }
        });

        topPanel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                VkGallery.this.finish();
            }
        });

        // One LayoutParams instance filling the parent is shared by every page.
        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
        for (String i : hm.keySet()) {
            hm.get(i).setLayoutParams(layoutParams);
            pager.addView(hm.get(i));
        }

        LazyLoad.set(hm, handler, loader);

        // The header reads the pager's current screen rather than curScreen, so it shows the page
        // the pager settled on; screen index 1 of 4 pages shows 2, the from text, then 4.
        pager.setCurrentScreen(curScreen, false);
        final int total = hm.size();
        textView.setText((pager.getCurrentScreen() + 1) + " "
                + getApplication().getResources().getString(R.string.from) + " " + total);

        // Seeding lastPosition with the opening page keeps a switch callback for that same page
        // from resetting zoom.
        lastPosition = pager.getCurrentScreen();
        pager.setOnScreenSwitchListener(new HorizontalPager.OnScreenSwitchListener() {
            @Override
            public void onScreenSwitched(int screen) {
                if (pager.getCurrentScreen() != lastPosition) {
                    lastPosition = pager.getCurrentScreen();
                    // All pages are reset, not just the one left, so returning to any page shows
                    // it unzoomed.
                    for (ImageView i : hm.values()) {
                        ((GestureImageView)i).reset();
                    }

                    textView.setText((pager.getCurrentScreen() + 1) + " "
                            + getApplication().getResources().getString(R.string.from) + " " + total);
                }
            }
        });
    }
}
