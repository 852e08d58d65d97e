/*
 * Builds two matching RelativeLayout trees from one ApiMessage, layout and layoutActive, which
 * differ only in their colour sets. Each tree holds a vertical line image, an avatar, the sender's
 * first name and the send time, plus the body when it is non-empty and an attachments label when
 * geo, attachments or getFwdMessages is non-null. The constructor creates both containers and
 * calls initComps, which makes a separate copy of every child for each tree, because an Android
 * view can have only one parent. The name and avatar arrive later: a background thread fetches the
 * user and picture, then posts back through handler to fill both trees. setMid stamps the same mid
 * on this object and on both containers, and the private helpers build tagged views in pairs for
 * the same two trees.
 */
package com.elvoria.messenger.gui.utils;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;
import android.text.util.Linkify;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elvoria.R;
import com.elvoria.messenger.api.controllers.ControllerUser;
import com.elvoria.messenger.api.entity.ApiMessage;
import com.elvoria.messenger.api.entity.ApiUser;
import com.elvoria.messenger.gui.tagged_views.ButtonTagged;
import com.elvoria.messenger.gui.tagged_views.ImageViewTagged;
import com.elvoria.messenger.gui.tagged_views.Tagged;
import com.elvoria.messenger.gui.tagged_views.TextViewTagged;
import com.elvoria.messenger.util.Globals;
import com.elvoria.messenger.util.LazyLoad;
import com.elvoria.messenger.util.UtilsActions;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class FwdMessage implements Tagged {

    private Context context;
    /**
     * Container with the first colour set; getLayout returns it typed as a plain RelativeLayout.
     */
    private FwdMessageRelativeLayout layout;
    /**
     * Twin container with the second colour set; it receives its own copy of every child view.
     */
    private FwdMessageRelativeLayout layoutActive;

    /**
     * One object shared by every image view and button the helpers make, so editing it in place
     * changes all of them at once.
     */
    private LinearLayout.LayoutParams layoutParamsImage = new LinearLayout.LayoutParams(UtilsActions.getDip(170), UtilsActions.getDip(128));
    /**
     * Shared wrap-content params for every text view made by createTaggedTextView.
     */
    private LinearLayout.LayoutParams layoutParamsText = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

    /**
     * The message being drawn; initComps reads its uid, date, body, geo, attachments and
     * getFwdMessages.
     */
    private ApiMessage it;

    /**
     * Created with no Looper argument, so it binds to the thread that constructs this object; that
     * thread must have a Looper, and runnables posted here run on it.
     */
    private Handler handler = new Handler();

    private int mid;

    /**
     * A RelativeLayout that also carries a mid, so code holding only the container view can still
     * read the mid through Tagged.
     */
    private class FwdMessageRelativeLayout extends RelativeLayout implements Tagged {
        private int mid;

        public FwdMessageRelativeLayout(Context context) {
            super(context);
        }

        @Override
        public void setMid(int mid) {
            this.mid = mid;
        }

        @Override
        public int getMid() {
            return mid;
        }
    }

    /**
     * Builds both trees at once; every construction also starts one background thread, inside
     * initComps, for the user lookup.
     */
    public FwdMessage(Context context, ApiMessage it) {
        this.context = context;
        this.it = it;
        layout = new FwdMessageRelativeLayout(context);
        layoutActive = new FwdMessageRelativeLayout(context);
        // Both containers get identical padding so the two trees line up: none on the left, so the
        // line image sits flush against the edge.
        layout.setPadding(0, UtilsActions.getDip(6), UtilsActions.getDip(6), UtilsActions.getDip(8));
        layoutActive.setPadding(0, UtilsActions.getDip(6), UtilsActions.getDip(6), UtilsActions.getDip(8));
        // initComps must run after both containers exist, because it adds views to each of them.
        initComps();
        initCompsActive();
    }
    
    /**
     * Creates every child twice with the same rules; the unsuffixed views go into layout and the
     * views ending in 1 go into layoutActive.
     */
    private void initComps() {

        ImageView line;
        ImageView line1;
        ImageView ava;
        ImageView ava1;
        TextView firstName;
        TextView time;
        TextView firstName1;
        TextView time1;
        TextView body;
        TextView body1;

        line = new ImageView(context);
        line.setImageDrawable(Globals.drawableCache.get(R.drawable.fwd_message_line));
        // Two getDip units wide and as tall as the parent, pinned to the left edge, so it draws a
        // vertical bar down the whole container.
        RelativeLayout.LayoutParams lineLayoutParams1 = new RelativeLayout.LayoutParams(UtilsActions.getDip(2), ViewGroup.LayoutParams.FILL_PARENT);
        lineLayoutParams1.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        line.setLayoutParams(lineLayoutParams1);
        // Ids come from String.hashCode so that sibling rules can refer to them. A view's id must
        // be set before another view's rule reads it with getId, otherwise the rule would get
        // View.NO_ID.
        line.setId("line".hashCode());

        line1 = new ImageView(context);
        line1.setImageDrawable(Globals.drawableCache.get(R.drawable.fwd_message_line));
        RelativeLayout.LayoutParams line1LayoutParams1 = new RelativeLayout.LayoutParams(UtilsActions.getDip(2), ViewGroup.LayoutParams.FILL_PARENT);
        line1LayoutParams1.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        line1.setLayoutParams(line1LayoutParams1);
        line1.setId("line1".hashCode());

        ava = new ImageView(context);
        RelativeLayout.LayoutParams avaLayoutParams1 = new RelativeLayout.LayoutParams(UtilsActions.getDip(55), UtilsActions.getDip(55));
        // The avatar sits right of the line and at the top; the name, time, body and attachments
        // label are all placed against it.
        avaLayoutParams1.addRule(RelativeLayout.RIGHT_OF, line.getId());
        avaLayoutParams1.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        avaLayoutParams1.setMargins(UtilsActions.getDip(6), UtilsActions.getDip(2), UtilsActions.getDip(2), 0);
        ava.setLayoutParams(avaLayoutParams1);
        ava.setId("ava".hashCode());

        ava1 = new ImageView(context);
        RelativeLayout.LayoutParams ava1LayoutParams1 = new RelativeLayout.LayoutParams(UtilsActions.getDip(55), UtilsActions.getDip(55));
        ava1LayoutParams1.addRule(RelativeLayout.RIGHT_OF, line1.getId());
        ava1LayoutParams1.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        ava1LayoutParams1.setMargins(UtilsActions.getDip(6), UtilsActions.getDip(2), UtilsActions.getDip(2), 0);
        ava1.setLayoutParams(ava1LayoutParams1);
        ava1.setId("ava1".hashCode());

        firstName = new TextView(context);
        firstName.setId("firstName".hashCode());
        time = new TextView(context);
        time.setId("time".hashCode());

        firstName1 = new TextView(context);
        firstName1.setId("firstName1".hashCode());
        time1 = new TextView(context);
        time1.setId("time1".hashCode());

        RelativeLayout.LayoutParams firstNameLayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Right of the avatar with no BELOW rule, so the name sits at the top of that column.
        firstNameLayoutParams.addRule(RelativeLayout.RIGHT_OF, ava.getId());
        firstNameLayoutParams.setMargins(UtilsActions.getDip(6), UtilsActions.getDip(3), 0, 0);
        firstName.setLayoutParams(firstNameLayoutParams);

        RelativeLayout.LayoutParams firstNameLayoutParams1 = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        firstNameLayoutParams1.addRule(RelativeLayout.RIGHT_OF, ava1.getId());
        firstNameLayoutParams1.setMargins(UtilsActions.getDip(6), UtilsActions.getDip(3), 0, 0);
        firstName1.setLayoutParams(firstNameLayoutParams1);

        RelativeLayout.LayoutParams timeLayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        timeLayoutParams.addRule(RelativeLayout.RIGHT_OF, ava.getId());
        // Under the name in the same column, which depends on firstName's id having been set
        // above.
        timeLayoutParams.addRule(RelativeLayout.BELOW, firstName.getId());
        timeLayoutParams.setMargins(UtilsActions.getDip(8), UtilsActions.getDip(6), 0, 0);
        time.setLayoutParams(timeLayoutParams);

        RelativeLayout.LayoutParams timeLayoutParams1 = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        timeLayoutParams1.addRule(RelativeLayout.RIGHT_OF, ava1.getId());
        timeLayoutParams1.addRule(RelativeLayout.BELOW, firstName1.getId());
        timeLayoutParams1.setMargins(UtilsActions.getDip(8), UtilsActions.getDip(6), 0, 0);
        time1.setLayoutParams(timeLayoutParams1);

        // The two colour sets differ only in colour; text sizes and typefaces are the same in both
        // trees.
        firstName.setTextColor(Color.parseColor("#000000"));
        time.setTextColor(Color.parseColor("#838588"));
        firstName.setTextSize(11);
        time.setTextSize(11);
        firstName.setTypeface(Globals.getMyriad());
        time.setTypeface(Globals.getHelvetica());

        firstName1.setTextColor(Color.parseColor("#ffffff"));
        time1.setTextColor(Color.parseColor("#aed4e9"));
        firstName1.setTextSize(11);
        time1.setTextSize(11);
        firstName1.setTypeface(Globals.getMyriad());
        time1.setTypeface(Globals.getHelvetica());

        // Uses the default locale and time zone, with hours from 00 to 23.
        DateFormat dateFormat = new SimpleDateFormat("HH:mm");
        // getDate is in seconds.
        String s = dateFormat.format(new Date(it.getDate() * 1000));
        // Both trees show the same time, so one formatted string serves both.
        time.setText(s);
        time1.setText(s);

        // The user lookup and avatar download run off the calling thread, so the constructor
        // returns before they finish; until then both trees show an empty name and no avatar.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // getUser takes the uid as a String, so the numeric uid is converted first.
                final ApiUser user = ControllerUser.getUser(String.valueOf(it.getUid()));
                final Bitmap avaImg = LazyLoad.getUserPic(user.getPhotoMedium());
                // Views may be changed only on the thread that created them, so the results return
                // through handler; both trees get the same name text and the same Bitmap object.
                handler.post(
                    new Runnable() {
                        @Override
                        public void run() {
                            firstName.setText(user.getFirstName());
                            ava.setImageBitmap(avaImg);
                            firstName1.setText(user.getFirstName());
                            ava1.setImageBitmap(avaImg);

                        }
                    }
                );
            }
        }).start();


        // body and body1 stay null when the body is empty; the attachments block below checks this
        // to choose its anchor.
        body = null;
        body1 = null;
        // Only a non-empty body gets a view, so an empty text leaves no blank gap under the
        // avatar.
        if(it.getBody().length() > 0) {
            body = new TextView(context);
            body.setTextSize(16f);
            body.setTextColor(Color.parseColor("#000000"));
            body.setFocusable(false);
            // Linkify.ALL turns web addresses, email addresses, phone numbers and map addresses in
            // the text into tappable links.
            body.setAutoLinkMask(Linkify.ALL);
            body.setLinkTextColor(Color.parseColor("#63839b"));
            body.setText(it.getBody());
            body.setId(("body").hashCode());

            RelativeLayout.LayoutParams bodyLayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            bodyLayoutParams.addRule(RelativeLayout.RIGHT_OF, ava.getId());
            // RIGHT_OF plus BELOW the avatar starts the text past the avatar's right edge and
            // under its bottom edge.
            bodyLayoutParams.addRule(RelativeLayout.BELOW, ava.getId());
            bodyLayoutParams.setMargins(UtilsActions.getDip(6), 0, 0, 0);
            body.setLayoutParams(bodyLayoutParams);
            body.setTypeface(Globals.getHelvetica());
            this.layout.addView(body);

            body1 = new TextView(context);
            body1.setTextSize(16f);
            body1.setTextColor(Color.parseColor("#ffffff"));
            body1.setFocusable(false);
            body1.setAutoLinkMask(Linkify.ALL);
            body1.setLinkTextColor(Color.parseColor("#d0e1fc"));
            body1.setText(it.getBody());
            body1.setId(("body1").hashCode());

            RelativeLayout.LayoutParams body1LayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            body1LayoutParams.addRule(RelativeLayout.RIGHT_OF, ava1.getId());
            body1LayoutParams.addRule(RelativeLayout.BELOW, ava1.getId());
            body1LayoutParams.setMargins(UtilsActions.getDip(6), 0, 0, 0);
            body1.setLayoutParams(body1LayoutParams);
            body1.setTypeface(Globals.getHelvetica());
            this.layoutActive.addView(body1);
        }

        // If any one of geo, attachments or getFwdMessages is non-null, a single generic label is
        // added; the label does not list the items.
        if(it.getGeo() != null || it.getAttachments() != null || it.getFwdMessages() != null) {
            TextView att = new TextView(context);
            TextView att1 = new TextView(context);

            att.setTextColor(Color.parseColor("#838588"));
            att.setTextSize(16F);
            att.setTypeface(Globals.getHelvetica());
            att1.setTextColor(Color.parseColor("#aed4e9"));
            att1.setTextSize(16F);
            att1.setTypeface(Globals.getHelvetica());
            att.setText(context.getResources().getString(R.string.attachments));
            att1.setText(context.getResources().getString(R.string.attachments));

            RelativeLayout.LayoutParams attLayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            attLayoutParams.setMargins(UtilsActions.getDip(6), 0, 0, 0);
            attLayoutParams.addRule(RelativeLayout.RIGHT_OF, ava.getId());
            // Example: with body text the label goes under body; with an empty body it goes
            // directly under the avatar, taking body's place.
            if(body != null) {
                attLayoutParams.addRule(RelativeLayout.BELOW, body.getId());
            } else {
                attLayoutParams.addRule(RelativeLayout.BELOW, ava.getId());
            }

            RelativeLayout.LayoutParams att1LayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            att1LayoutParams.setMargins(UtilsActions.getDip(6), 0, 0, 0);
            att1LayoutParams.addRule(RelativeLayout.RIGHT_OF, ava1.getId());
            if(body1 != null) {
                att1LayoutParams.addRule(RelativeLayout.BELOW, body1.getId());
            } else {
                att1LayoutParams.addRule(RelativeLayout.BELOW, ava1.getId());
            }
            att.setLayoutParams(attLayoutParams);
            att1.setLayoutParams(att1LayoutParams);
            layout.addView(att);
            layoutActive.addView(att1);
        }

        // The header views are added after body and the label; RelativeLayout places children by
        // their rules rather than by add order, though later children draw on top.
        layout.addView(firstName);
        layout.addView(time);
        layout.addView(line);
        layout.addView(ava);

        layoutActive.addView(firstName1);
        layoutActive.addView(time1);
        layoutActive.addView(line1);
        layoutActive.addView(ava1);

    }

    private void initCompsActive() {
    }

    /**
     * Replaces only the stored reference; the views initComps built stay in the old container,
     * while setMid and getLayout act on the new one.
     */
    public void setLayout(FwdMessageRelativeLayout layout) {
        this.layout = layout;
    }

    /**
     * Same as setLayout, for the second container.
     */
    public void setLayoutActive(FwdMessageRelativeLayout layoutActive) {
        this.layoutActive = layoutActive;
    }

    /**
     * Also pushes the mid into both containers, so the value can be read from this object or from
     * either container view.
     */
    @Override
    public void setMid(int mid) {
        this.mid = mid;
        layout.setMid(mid);
        layoutActive.setMid(mid);
    }

    /**
     * Returned as RelativeLayout because FwdMessageRelativeLayout is private to this class.
     */
    public RelativeLayout getLayout() {
        return layout;
    }

    public RelativeLayout getLayoutActive() {
        return layoutActive;
    }

    @Override
    public int getMid() {
        return mid;
    }

    /**
     * Builds a map thumbnail and a location-name text for the geo point, one pair per tree, each
     * tapped thumbnail opening the point through ACTION_VIEW. The parameter it hides the field of
     * the same name, so everything here uses the message passed in rather than the one this object
     * was built from.
     */
    private void addGeo(final LinearLayout ll, LinearLayout lla, final ApiMessage it) {
        ImageViewTagged imageView = createTaggedImageView(it.getMid());
        ImageViewTagged imageView1 = createTaggedImageView(it.getMid());

        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Example: latitude 10.5 and longitude 20.25 give geo:0,0?q=10.5,20.25, which asks
                // for that point with no separate map centre.
                String mapString = "geo:0,0?q=" + it.getGeo().getLatitude() + "," + it.getGeo().getLongitude();
                Uri uri = Uri.parse(mapString);
                Intent map = new Intent(Intent.ACTION_VIEW, uri);
                context.startActivity(map);
            }

        });
        imageView1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String mapString = "geo:0,0?q=" + it.getGeo().getLatitude() + "," + it.getGeo().getLongitude();
                Uri uri = Uri.parse(mapString);
                Intent map = new Intent(Intent.ACTION_VIEW, uri);
                context.startActivity(map);
            }

        });
        // false and true choose the colour for the first and the second tree respectively.
        TextViewTagged textViewTagged = createTaggedTextView(it.getMid(), false);
        TextViewTagged textViewTagged1 = createTaggedTextView(it.getMid(), true);

        // A static map image request centred on the point, at a fixed zoom and size; the
        // coordinates are joined as Java prints the doubles.
        String url = "http://maps.google.com/maps/api/staticmap?center=" + it.getGeo().getLatitude() + "," +
                it.getGeo().getLongitude() + "&zoom=14&size=300x300&sensor=false";
        LazyLoad.setLocationName(
            handler,
            it,
            textViewTagged,
            textViewTagged1
        );

        // One call gives the same URL and handler for both thumbnails.
        LazyLoad.set(url, handler, 273, null, imageView, imageView1);

        // The first layout parameter gets the pair made with active false, and lla gets the pair
        // made with active true, mirroring layout and layoutActive.
        ll.addView(imageView);
        ll.addView(textViewTagged);
        lla.addView(imageView1);
        lla.addView(textViewTagged1);
    }

    /**
     * Each call makes a new view but reuses layoutParamsImage. The minimum sizes keep it from
     * shrinking below getDip(170) by getDip(117), and CENTER shows the image at its own size
     * without scaling.
     */
    private ImageViewTagged createTaggedImageView(int mid) {
        ImageViewTagged imageView = new ImageViewTagged(context);
        imageView.setLayoutParams(layoutParamsImage);
        imageView.setScaleType(ImageView.ScaleType.CENTER);
        imageView.setAdjustViewBounds(true);
        imageView.setMinimumHeight(UtilsActions.getDip(117));
        imageView.setMinimumWidth(UtilsActions.getDip(170));
        imageView.setMid(mid);
        return imageView;
    }

    /**
     * Setting the minimum, maximum and plain size to the same values fixes the button at
     * getDip(170) by getDip(41); long labels stay on one line and end in an ellipsis, with the
     * icon on the left.
     */
    private ButtonTagged createTaggedButton(int mid) {
        final ButtonTagged button = new ButtonTagged(context);
        button.setLayoutParams(layoutParamsImage);
        button.setWidth(UtilsActions.getDip(170));
        button.setMinWidth(UtilsActions.getDip(170));
        button.setMaxWidth(UtilsActions.getDip(170));
        button.setHeight(UtilsActions.getDip(41));
        button.setMinHeight(UtilsActions.getDip(41));
        button.setMaxHeight(UtilsActions.getDip(41));
        button.setMid(mid);
        button.setTextColor(Color.WHITE);
        button.setSingleLine(true);
        button.setEllipsize(TextUtils.TruncateAt.END);
        button.setCompoundDrawablesWithIntrinsicBounds(R.drawable.doc_icon, 0, 0, 0);
        button.setCompoundDrawablePadding(UtilsActions.getDip(8));
        button.setPadding(UtilsActions.getDip(8), 0, UtilsActions.getDip(8), 0);
        button.setBackgroundDrawable(Globals.drawableCache.get(R.drawable.doc));
        // The anonymous listener captures this final local copy, which refers to the same button.
        final Button mButton = button;
        button.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Swaps the background on press and restores it on release or cancel; move and
                // other actions leave it unchanged.
                if(event.getAction() == MotionEvent.ACTION_DOWN) {
                    mButton.setBackgroundDrawable(Globals.drawableCache.get(R.drawable.doc_pressed));
                } else if(event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                    mButton.setBackgroundDrawable(Globals.drawableCache.get(R.drawable.doc));
                }
                // Returning false leaves the event unconsumed, so the button's normal click
                // handling still runs.
                return false;
            }
        });
        return button;
    }

    /**
     * active picks the colour used in the second tree and false picks the first tree's colour; the
     * text is one line, centred horizontally.
     */
    private TextViewTagged createTaggedTextView(int mid, boolean active) {
        TextViewTagged textViewTagged = new TextViewTagged(context);
        textViewTagged.setLayoutParams(layoutParamsText);
        textViewTagged.setMid(mid);
        textViewTagged.setTypeface(Globals.getHelvetica());
        textViewTagged.setTextColor(active?Color.parseColor("#aed4e9"):Color.parseColor("#4d565f"));
        textViewTagged.setTextSize(16F);
        textViewTagged.setGravity(Gravity.CENTER_HORIZONTAL);
        textViewTagged.setSingleLine(true);

        return textViewTagged;
    }

}
