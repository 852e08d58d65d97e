/*
 * Runs one conversation screen: it loads the history of a one-to-one or group dialog, pages in
 * older messages when the list reaches its top, composes and sends a message with optional photos
 * and a place, and applies live updates passed to refresh. currentMessage is the shared draft: the
 * attach handlers add tiles and attachments to it, and the send button stamps it, appends it to
 * the list, hands it to Globals.lcs and replaces it with a fresh ApiMessage. Draft photos are
 * staged as files in a temporary folder on external storage, moved into a folder of their own at
 * send time and uploaded on a worker thread. Network work runs on plain threads, while view
 * changes from those threads go through handler to the UI thread, and the send and update paths
 * lock messagesData while they search or append to it. onCreate must read the intent extras before
 * initComps builds the views, starts the first load and registers with Globals.lcs.
 */
package com.elvoria.messenger.gui.activities;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.Html;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import ch.boye.httpclientandroidlib.HttpResponse;
import ch.boye.httpclientandroidlib.client.HttpClient;
import ch.boye.httpclientandroidlib.client.methods.HttpPost;
import ch.boye.httpclientandroidlib.entity.mime.MultipartEntity;
import ch.boye.httpclientandroidlib.entity.mime.content.FileBody;
import ch.boye.httpclientandroidlib.impl.client.DefaultHttpClient;

import com.elvoria.R;
import com.elvoria.messenger.api.ApiRequestHelper;
import com.elvoria.messenger.api.controllers.ControllerDialogs;
import com.elvoria.messenger.api.controllers.ControllerUser;
import com.elvoria.messenger.api.entity.ApiAttachment;
import com.elvoria.messenger.api.entity.ApiGeo;
import com.elvoria.messenger.api.entity.ApiMessage;
import com.elvoria.messenger.api.entity.ApiUser;
import com.elvoria.messenger.api.entity.attachments.ApiPhoto;
import com.elvoria.messenger.gui.list_adapters.MessageDialogListAdapter;
import com.elvoria.messenger.longpoll.LongpollUpdate;
import com.elvoria.messenger.longpoll.Refreshable;
import com.elvoria.messenger.util.Globals;
import com.elvoria.messenger.util.JsonHandler;
import com.elvoria.messenger.util.LazyLoad;
import com.elvoria.messenger.util.ListData;
import com.elvoria.messenger.util.Net;
import com.elvoria.messenger.util.UtilsActions;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Random;

import org.apache.commons.io.IOUtils;

/**
 * This class represents chat screen.
 */
public class DialogActivity extends Activity implements Refreshable {
    /**
     * Static, so every instance shares it; it starts true, becomes false in onResume and true
     * again in onPause, so it reads false only between those two callbacks.
     */
    public static boolean isInBackground = true;

    /**
     * Counts sends that come less than 1000 ms after the previous one; once it passes 2 a toast is
     * shown and it drops back to 0, and the message is still sent.
     */
    private int tooOftenCounter;

    private MessageDialogListAdapter adapter;

    private ListView messagesList;
    /**
     * Id of the conversation partner; for a group chat onCreate copies chatId into it, so both
     * hold the same value there.
     */
    private int uid;
    private String realTitle;

    /**
     * Set once a fetch of older messages throws; after that the loading header is no longer shown,
     * though reaching the top still starts fetches.
     */
    private boolean allMessagesAreLoaded;
    /**
     * Keeps history loads from overlapping: it is set before a fetch starts and cleared when the
     * results are applied or the fetch fails, from the UI thread or a worker thread.
     */
    private boolean isUpdating;

    private TextView title;
    private TextView status;
    private ImageView onlineIndicator;
    private ImageView avatar;
    private Button back;

    private ImageView attachButton;
    private Button sendButton;
    private EditText messageBody;

    private RelativeLayout topPanel;
    private LinearLayout topPanelSelected;
    private Button cancel;
    private Button forward;
    private Button delete;
    /**
     * The localized labels are kept so setSelectedButton can rebuild the button text with a new
     * count each time.
     */
    private String forwardString;
    private String deleteString;

    private ImageView listLoader;
    private RelativeLayout loadingLayout;
    private AnimationDrawable loadingAnimation;

    private RelativeLayout attachMenu;
    private ImageView attachPhotoImg;
    private TextView attachPhotoTxt;
    private ImageView attachGalleryImg;
    private TextView attachGalleryTxt;
    private ImageView attachPlaceImg;
    private TextView attachPlaceTxt;

    private RelativeLayout attachPhoto;
    private RelativeLayout attachGallery;
    private RelativeLayout attachPlace;

    /**
     * Backing list of the adapter; the send path and the update paths lock on it while they search
     * or append.
     */
    private List<ApiMessage> messagesData;

    /**
     * Uri of the file the camera is asked to write; onActivityResult with request code 2 and
     * grabImage read the photo back from it.
     */
    private Uri mImageUri;

    /**
     * The message being composed. The send button replaces it with a new ApiMessage after sending,
     * so older references keep pointing at the message that was sent.
     */
    private ApiMessage currentMessage;
    private HorizontalScrollView attachesScrollView;
    private LinearLayout attaches;
    private FrameLayout.LayoutParams attachParams;

    private Button chatAdmin;
    private int chatId;
    /**
     * Comma-separated participant ids from the intent; its entry count drives the chatAdmin label
     * and the ids are passed to ControllerUser.getUsers.
     */
    private String chatActive;
    private int adminId;
    /**
     * Group chat participants keyed by uid; it stays null for one-to-one dialogs or when loading
     * the users throws.
     */
    public HashMap<Integer, ApiUser> users;

    /**
     * Time in ms of the previous send, or -1 before the first one.
     */
    private long lastSend;
    private String avaUrls;

    /* Time of the last 'user is typing' status update */
    private long lastStatusUpdate;

    // Posts work to the UI thread
    public Handler handler;
    /**
     * Kept so listeners and posted runnables can reach the activity as a Context.
     */
    private Activity thisActivity;

    /**
     * Opens the place picker with request code 1; onActivityResult then reads the "lat" and "long"
     * extras from its result.
     */
    class AttachPlaceOnClick implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            startActivityForResult(
                    new Intent(thisActivity, PlacePickerActivity.class), 1);
            hideAttachMenu();
        }
    }

    /**
     * Asks a system chooser for any image with request code 3; the result carries a content uri
     * that onActivityResult resolves to a file path.
     */
    class AttachGalleryOnClick implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            Intent intent = new Intent();
            intent.setType("image/*");
            intent.setAction(Intent.ACTION_GET_CONTENT);
            startActivityForResult(Intent.createChooser(intent, "Select Picture"), 3);
            hideAttachMenu();
        }
    }

    /**
     * Starts the camera with request code 2 and tells it to write into a fresh file in the
     * temporary folder.
     */
    class AttachPhotoOnClick implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            Intent camera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            File photo = null;
            // The name prefix carries the current image count, e.g. picture2 for the third photo,
            // and createTempFile adds a unique part, so photos of one draft do not share a name.
            try {
                // place where to store camera photo
                photo = DialogActivity.createTemporaryFile("picture"
                        + currentMessage.getImagesToSend(), ".jpg");
                // createTempFile leaves an empty file behind; deleting it keeps only the unique
                // path, which is what the camera receives.
                photo.delete();
            } catch (Exception e) {
                hideAttachMenu();
                return; // no storage for the photo: the camera is not started
            }
            mImageUri = Uri.fromFile(photo);
            camera.putExtra(MediaStore.EXTRA_OUTPUT, mImageUri);
            startActivityForResult(camera, 2);

            hideAttachMenu();
        }
    }

    /**
     * Press feedback for the attach menu rows: ACTION_DOWN shows the highlight drawable and every
     * action other than ACTION_MOVE, such as up or cancel, clears it to transparent. Returning
     * false lets the row's click listener still run.
     */
    private class SelectionHighlight implements View.OnTouchListener {
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                view.setBackgroundDrawable(Globals.drawableCache.get(R.drawable.attach_select));
            } else if (motionEvent.getAction() != MotionEvent.ACTION_MOVE) {
                view.setBackgroundColor(Color.parseColor("#00000000"));
            }
            return false;
        }
    }

    private class BackOnClick implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            finish();
        }
    }

    /**
     * Same press feedback for the back button image; it is attached to the back button, the top
     * panel and the title, so pressing any of them shows the back button as pressed.
     */
    private class BackOnTouch implements View.OnTouchListener {
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                back.setBackgroundDrawable(Globals.drawableCache.get(R.drawable.back_pressed));
            } else if (motionEvent.getAction() != MotionEvent.ACTION_MOVE) {
                back.setBackgroundDrawable(Globals.drawableCache.get(R.drawable.back));
            }
            return false;
        }
    }

    /**
     * Handles the three attach flows: code 1 is the place picker, code 2 the camera and code 3 the
     * gallery. Each adds a 90 dip tile at the front of the attaches strip and sets
     * attachesScrollView to 106 dip high so the strip shows; exceptions in codes 1 and 2 are
     * swallowed.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode,
            Intent data) {
        // when we picked a place
        if (requestCode == 1) {
            try {
                // A draft holds one place: when geo is already set, a new pick is ignored.
                if (currentMessage.getGeo() == null) {
                    String longitude = data.getExtras().getString("long");
                    String latitude = data.getExtras().getString("lat");
                    ApiGeo tmp = new ApiGeo();
                    // Latitude and longitude are stored as one string separated by a space, e.g.
                    // "55.75 37.61".
                    tmp.setCoordinates(latitude + " " + longitude);
                    currentMessage.setGeo(tmp);

                    attaches.setVisibility(View.VISIBLE);

                    // The tile image is a 200x200 static map at zoom 14 centered on the picked
                    // point; LazyLoad.set receives the url, handler and the target view.
                    String url = "http://maps.google.com/maps/api/staticmap?center="
                            + latitude
                            + ","
                            + longitude
                            + "&zoom=14&size=200x200&sensor=false";
                    ImageView imageView = new ImageView(this);

                    LazyLoad.set(url, handler, 1365, null, imageView);

                    // The map tile gets no file and isGeo true, so its delete button clears the
                    // draft's geo rather than deleting a staged file.
                    attaches.addView(getAttach(imageView, null, true), 0);
                    RelativeLayout.LayoutParams tmpParams = new RelativeLayout.LayoutParams(
                            RelativeLayout.LayoutParams.FILL_PARENT,
                            UtilsActions.getDip(106));
                    tmpParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                    attachesScrollView.setLayoutParams(tmpParams);
                }
            } catch (Exception ignored) {
            }
        } else if (requestCode == 2 && resultCode == RESULT_OK) {
            // This branch runs only on RESULT_OK, so a cancelled capture adds nothing.
            try {
                Bitmap bigPhoto = grabImage();

                // The attachment array grows by one: a null array is first replaced by an empty
                // one, then copied into an array one longer, e.g. 2 photos give 3 slots with the
                // new ApiPhoto last.
                if (currentMessage.getAttachments() == null) {
                    currentMessage.setAttachments(new ApiAttachment[0]);
                }
                ApiAttachment[] attachmentsTmp = new ApiAttachment[currentMessage
                        .getAttachments().length + 1];
                System.arraycopy(currentMessage.getAttachments(), 0,
                        attachmentsTmp, 0,
                    currentMessage.getAttachments().length);
                attachmentsTmp[attachmentsTmp.length - 1] = new ApiPhoto();
                // Until upload, both the preview and the full-size source of the new photo are the
                // local file path.
                attachmentsTmp[attachmentsTmp.length - 1].getPhotoObject().setSrc(mImageUri.getPath());
                attachmentsTmp[attachmentsTmp.length - 1].getPhotoObject().setSrcBig(mImageUri.getPath());
                currentMessage.setAttachments(attachmentsTmp);

                // Get square version of image
                int side = Math.min(bigPhoto.getWidth(), bigPhoto.getHeight());

                // Center crop: side is the shorter edge and the offsets split the rest evenly,
                // e.g. a 1632x1224 bitmap gives side 1224, initX 204 and initY 0.
                int initX = (bigPhoto.getWidth() - side) / 2;
                int initY = (bigPhoto.getHeight() - side) / 2;
                Bitmap bigSquarePhoto = Bitmap.createBitmap(bigPhoto, initX,
                        initY, side, side);

                // The square is scaled to 90 dip per side, the tile size, before its corners are
                // rounded.
                Bitmap smallPhoto = LazyLoad
                        .getRoundedCornerBitmap(Bitmap.createScaledBitmap(
                                bigSquarePhoto, UtilsActions.getDip(90),
                                UtilsActions.getDip(90), true));
                ImageView imageView = new ImageView(this);
                imageView.setImageBitmap(smallPhoto);
                attaches.addView(getAttach(imageView,
                                new File(mImageUri.getPath()), false), 0);
                RelativeLayout.LayoutParams tmpParams = new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.FILL_PARENT,
                        UtilsActions.getDip(106));
                tmpParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                attachesScrollView.setLayoutParams(tmpParams);
                // imagesToSend counts the staged photo files; the send button, the camera file
                // name and the tiles' delete buttons all read it.
                currentMessage.setImagesToSend(currentMessage
                        .getImagesToSend() + 1);

                currentMessage.setHaveAttachments(true);
            } catch (Exception ignored) {
            }
        } else if (requestCode == 3) {
            if (null != data) { // checking empty selection
                if (null != data.getData()) { // checking empty selection
                    Uri uri = data.getData();
                    if (uri != null) {
                        // The DATA column gives the file path behind the content uri; the cursor
                        // is closed whether or not a row was found, and a missing path ends the
                        // handling.
                        String[] filePathColumn = { MediaStore.Images.Media.DATA };
                        Cursor cursor = getContentResolver().query(uri,
                                filePathColumn, null, null, null);
                        String imageFilePath = null;
                        if (cursor != null && cursor.moveToFirst())
                            imageFilePath = cursor.getString(0);
                        if (cursor != null)
                            cursor.close();
                        if (imageFilePath == null || imageFilePath.length() == 0)
                            return; // no picture file behind the uri: nothing is attached

                        // The picked image is copied into the temporary folder under a random
                        // numeric name, so the send step moves and uploads the copy and the tile's
                        // delete button removes the copy, not the original.
                        File tempDir = Environment.getExternalStorageDirectory();
                        tempDir = new File(tempDir.getAbsolutePath()
                                + "/.vkmessenger/");
                        File file = null;
                        try {
                            file = File.createTempFile(
                                String.valueOf(new Random().nextInt(100000)),
                                    ".jpg", tempDir);
                            copy(imageFilePath, file.getAbsolutePath());
                        } catch (Exception e) {
                            return; // no storage for the copy: nothing is attached
                        }

                        if (currentMessage.getAttachments() == null)
                            currentMessage.setAttachments(new ApiAttachment[0]);
                        ApiAttachment[] attachmentsTmp = new ApiAttachment[currentMessage
                                .getAttachments().length + 1];
                        System.arraycopy(currentMessage.getAttachments(), 0,
                                attachmentsTmp, 0,
                            currentMessage.getAttachments().length);
                        attachmentsTmp[attachmentsTmp.length - 1] = new ApiPhoto();
                        // The attachment points at the original path, while the tile is bound to
                        // the copy made above.
                        attachmentsTmp[attachmentsTmp.length - 1].getPhotoObject().setSrc(imageFilePath);
                        attachmentsTmp[attachmentsTmp.length - 1].getPhotoObject().setSrcBig(imageFilePath);
                        currentMessage.setAttachments(attachmentsTmp);

                        BitmapFactory.Options options = new BitmapFactory.Options();
                        // inSampleSize 2 decodes at half width and height, a quarter of the
                        // pixels, e.g. 4000x3000 becomes 2000x1500.
                        options.inSampleSize = 2;
                        Bitmap bigPhoto = BitmapFactory.decodeFile(
                                imageFilePath, options);

                        // Get square version of image
                        int side = Math.min(bigPhoto.getWidth(),
                                bigPhoto.getHeight());

                        // Same center crop as the camera path: 2000x1500 gives side 1500, initX
                        // 250 and initY 0.
                        int initX = (bigPhoto.getWidth() - side) / 2;
                        int initY = (bigPhoto.getHeight() - side) / 2;
                        Bitmap bigSquarePhoto = Bitmap.createBitmap(bigPhoto,
                                initX, initY, side, side);

                        Bitmap smallPhoto = LazyLoad
                                .getRoundedCornerBitmap(Bitmap
                                        .createScaledBitmap(bigSquarePhoto,
                                                UtilsActions.getDip(90),
                                                UtilsActions.getDip(90), true));
                        ImageView imageView = new ImageView(this);
                        imageView.setImageBitmap(smallPhoto);
                        attaches.addView(getAttach(imageView, file, false), 0);
                        RelativeLayout.LayoutParams tmpParams = new RelativeLayout.LayoutParams(
                                RelativeLayout.LayoutParams.FILL_PARENT,
                                UtilsActions.getDip(106));
                        tmpParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                        attachesScrollView.setLayoutParams(tmpParams);
                        currentMessage.setImagesToSend(currentMessage
                                .getImagesToSend() + 1);

                        currentMessage.setHaveAttachments(true);
                    }
                }
            }

            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Builds one attachment tile: the preview at 90x90 dip with a delete icon pinned to its
     * top-right corner by 4 dip margins, laid out in the strip with an 8 dip gap to the right.
     * file is the staged file the delete icon removes, and isGeo marks the map tile.
     */
    private FrameLayout getAttach(View view, final File file,
            final boolean isGeo) {
        final FrameLayout frameLayout = new FrameLayout(this);
        FrameLayout.LayoutParams image = new FrameLayout.LayoutParams(
                UtilsActions.getDip(90), UtilsActions.getDip(90));
        view.setLayoutParams(image);
        frameLayout.addView(view);

        ImageView delete = new ImageView(this);
        delete.setImageDrawable(Globals.drawableCache.get(R.drawable.delete_attach));
        FrameLayout.LayoutParams deleteLayuotParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);
        deleteLayuotParams.gravity = Gravity.RIGHT | Gravity.TOP;
        deleteLayuotParams.setMargins(0, UtilsActions.getDip(4),
                UtilsActions.getDip(4), 0);
        delete.setLayoutParams(deleteLayuotParams);
        frameLayout.addView(delete);

        delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((LinearLayout) frameLayout.getParent())
                        .removeView(frameLayout);
                // For the map tile file is null, so file.delete() throws before the count is
                // lowered and the exception is swallowed; only photo tiles decrease imagesToSend.
                try {
                    file.delete();
                    currentMessage.setImagesToSend(currentMessage
                            .getImagesToSend() - 1);
                } catch (Exception ignored) {
                }

                if (isGeo) {
                    currentMessage.setGeo(null);
                }

                // The strip collapses to height 0 once no photos are counted; the control buttons
                // stay in it for the next time it opens.
                if (currentMessage.getImagesToSend() == 0) {
                    RelativeLayout.LayoutParams tmpParams = new RelativeLayout.LayoutParams(
                            RelativeLayout.LayoutParams.FILL_PARENT, 0);
                    tmpParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                    attachesScrollView.setLayoutParams(tmpParams);
                }
            }
        });
        LinearLayout.LayoutParams tmpParams = new LinearLayout.LayoutParams(
                UtilsActions.getDip(90), UtilsActions.getDip(90));
        tmpParams.gravity = Gravity.CENTER_VERTICAL;
        tmpParams.setMargins(0, 0, UtilsActions.getDip(8), 0);
        frameLayout.setLayoutParams(tmpParams);
        return frameLayout;
    }

    /**
     * Wraps one of the add buttons in a tile with the same 90 dip size and 8 dip gap as attachment
     * tiles, but without a delete icon.
     */
    private FrameLayout getAttachControlButton(View view) {
        FrameLayout frameLayout = new FrameLayout(this);
        FrameLayout.LayoutParams image = new FrameLayout.LayoutParams(
                UtilsActions.getDip(90), UtilsActions.getDip(90));
        view.setLayoutParams(image);
        frameLayout.addView(view);

        LinearLayout.LayoutParams tmpParams = new LinearLayout.LayoutParams(
                UtilsActions.getDip(90), UtilsActions.getDip(90));
        tmpParams.gravity = Gravity.CENTER_VERTICAL;
        tmpParams.setMargins(0, 0, UtilsActions.getDip(8), 0);
        frameLayout.setLayoutParams(tmpParams);
        return frameLayout;
    }

    /**
     * Shows the menu and switches the attach button to its pressed image; hideAttachMenu undoes
     * both, and each attach action calls it after starting its activity.
     */
    public void showAttachMenu() {
        attachMenu.setVisibility(View.VISIBLE);
        attachButton.setImageDrawable(Globals.drawableCache.get(R.drawable.attach_pressed));
    }

    public void hideAttachMenu() {
        attachMenu.setVisibility(View.GONE);
        attachButton.setImageDrawable(Globals.drawableCache.get(R.drawable.attach));
    }

    /**
     * Resets the strip for a new draft: height 0 hides it, every tile is removed and the place,
     * gallery and camera buttons are added back. Attachment tiles are inserted at index 0, so they
     * appear left of these buttons, newest first.
     */
    private void reInitAttachesPanel() {
        RelativeLayout.LayoutParams tmp = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.FILL_PARENT, 0);
        tmp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        attachesScrollView.setLayoutParams(tmp);
        attaches.removeAllViews();

        // add geo button
        Button addPlace = new Button(this);
        addPlace.setOnClickListener(new AttachPlaceOnClick());
        addPlace.setBackgroundDrawable(Globals.drawableCache.get(R.drawable.d_attach_place));

        // add attach from gallery button
        Button addGallery = new Button(this);
        addGallery.setOnClickListener(new AttachGalleryOnClick());
        addGallery.setBackgroundDrawable(Globals.drawableCache.get(R.drawable.d_attach_gallery));

        // add attach from camera button
        Button addPhoto = new Button(this);
        addPhoto.setOnClickListener(new AttachPhotoOnClick());
        addPhoto.setBackgroundDrawable(Globals.drawableCache.get(R.drawable.d_attach_photo));

        attaches.addView(getAttachControlButton(addPlace));
        attaches.addView(getAttachControlButton(addGallery));
        attaches.addView(getAttachControlButton(addPhoto));
    }

    /**
     * Rewrites both labels as the localized word followed by the count in a colored font span,
     * e.g. "Delete 3", then shows the selection panel for counts above 0 and the normal top panel
     * at 0.
     */
    public void setSelectedButton(int selectedCount) {
        forward.setText(Html.fromHtml(forwardString
            + "<font color=\"#d2e9ff\"> " + selectedCount + "</font>"));
        delete.setText(Html.fromHtml(deleteString
            + "<font color=\"#d2e9ff\"> " + selectedCount + "</font>"));
        if (selectedCount > 0)
            showSelectedPanel();
        else
            hideSelectedPanel();
    }

    /**
     * The two top panels are exclusive: one is VISIBLE while the other is GONE.
     */
    public void showSelectedPanel() {
        topPanelSelected.setVisibility(View.VISIBLE);
        topPanel.setVisibility(View.GONE);
    }

    public void hideSelectedPanel() {
        topPanelSelected.setVisibility(View.GONE);
        topPanel.setVisibility(View.VISIBLE);
    }

    /**
     * Must run after setContentView and after onCreate has read uid, chatId, chatActive, realTitle
     * and avaUrls. It starts an empty draft, clears the temporary folder, wires views and
     * listeners, starts the first history load and last registers this activity with Globals.lcs.
     */
    private void initComps() {
        // Init some app specific variables
        currentMessage = new ApiMessage();
        // Files left in the temporary folder by earlier drafts are deleted, so the new draft
        // starts with no staged photos.
        clearTemporaryDir();
        lastSend = -1;
        tooOftenCounter = 0;
        allMessagesAreLoaded = false;

        // Created on the UI thread, so runnables posted to it from worker threads run there.
        handler = new Handler();
        thisActivity = this;

        // Init all interface elements
        title = (TextView) findViewById(R.id.dialogTitle);
        back = (Button) findViewById(R.id.dialogBack);
        onlineIndicator = (ImageView) findViewById(R.id.dialogOnlineIndicatorChat);
        avatar = (ImageView) findViewById(R.id.dialogAvatar);

        // Init attachments menu
        attachButton = (ImageView) findViewById(R.id.dialog_attach_button);
        sendButton = (Button) findViewById(R.id.dialog_send_button);
        messageBody = (EditText) findViewById(R.id.dialog_message_body);
        topPanel = (RelativeLayout) findViewById(R.id.dialogTopPanel);

        listLoader = (ImageView) findViewById(R.id.dialog_list_loader);
        attachMenu = (RelativeLayout) findViewById(R.id.dialog_attach_menu);
        attachPhotoImg = (ImageView) findViewById(R.id.dialog_attach_photo_img);
        attachPhotoTxt = (TextView) findViewById(R.id.dialog_attach_photo_txt);
        attachGalleryImg = (ImageView) findViewById(R.id.dialog_attach_gallery_img);
        attachGalleryTxt = (TextView) findViewById(R.id.dialog_attach_gallery_txt);
        attachPlaceImg = (ImageView) findViewById(R.id.dialog_attach_place_img);
        attachPlaceTxt = (TextView) findViewById(R.id.dialog_attach_place_txt);
        attachPhoto = (RelativeLayout) findViewById(R.id.dialog_attach_1);
        attachGallery = (RelativeLayout) findViewById(R.id.dialog_attach_2);
        attachPlace = (RelativeLayout) findViewById(R.id.dialog_attach_3);
        attachesScrollView = (HorizontalScrollView) findViewById(R.id.dialog_attach_scroll);

        // Init chat administrator button (if this is a chat)
        chatAdmin = (Button) findViewById(R.id.dialogChatControl);

        // Init top panel of selected messages
        topPanelSelected = (LinearLayout) findViewById(R.id.dialogTopPanelSelected);
        cancel = (Button) findViewById(R.id.topCancel);
        forward = (Button) findViewById(R.id.topForward);
        delete = (Button) findViewById(R.id.topDelete);

        // Set listeners for top panel of selected messages
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Cancel clears the adapter's selection, swaps the top panels back and redraws the
                // rows.
                adapter.clearSelection();
                hideSelectedPanel();
                adapter.reDraw();
            }
        });

        // Set typefaces
        cancel.setTypeface(Globals.getMyriad());
        forward.setTypeface(Globals.getMyriad());
        delete.setTypeface(Globals.getMyriad());

        // Set localized strings to buttons
        cancel.setText(getResources().getString(R.string.cancel));
        forwardString = getResources().getString(R.string.forward);
        deleteString = getResources().getString(R.string.delete);

        // Configure attachments buttons
        attachPhotoTxt.setTypeface(Globals.getMyriad());
        attachGalleryTxt.setTypeface(Globals.getMyriad());
        attachPlaceTxt.setTypeface(Globals.getMyriad());
        attachPlace.setOnClickListener(new AttachPlaceOnClick());
        attachGallery.setOnClickListener(new AttachGalleryOnClick());
        attachPhoto.setOnClickListener(new AttachPhotoOnClick());
        attachPhoto.setOnTouchListener(new SelectionHighlight());
        attachGallery.setOnTouchListener(new SelectionHighlight());
        attachPlace.setOnTouchListener(new SelectionHighlight());

        // Init layout params for attachments
        attachParams = new FrameLayout.LayoutParams(UtilsActions.getDip(90),
                UtilsActions.getDip(90));
        // attaches is built in code and placed inside attachesScrollView; reInitAttachesPanel then
        // fills it with the three add buttons.
        attaches = new LinearLayout(this);
        attaches.setLayoutParams(new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.FILL_PARENT,
                FrameLayout.LayoutParams.FILL_PARENT));
        attachesScrollView.addView(attaches);
        reInitAttachesPanel();

        // Set listener for attachments panel
        attachButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (attachMenu.getVisibility() != View.VISIBLE)
                    showAttachMenu();
                else
                    hideAttachMenu();
            }
        });

        // Set listeners for back button and title
        back.setOnTouchListener(new BackOnTouch());
        topPanel.setOnTouchListener(new BackOnTouch());
        title.setOnTouchListener(new BackOnTouch());
        back.setOnClickListener(new BackOnClick());
        topPanel.setOnClickListener(new BackOnClick());
        title.setOnClickListener(new BackOnClick());
        messageBody.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                // Each time the message field gains or loses focus, the list jumps to its last row
                // 250 ms later.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        messagesList.setSelection(messagesList.getCount() - 1);
                    }
                }, 250);
            }
        });

        // Init other elements
        if (ControllerUser.isUserOnline(uid))
            onlineIndicator.setVisibility(View.VISIBLE);
        title.setText(realTitle);
        title.setTypeface(Globals.getMyriad());
        try {
            // When the avatar cannot be loaded, the error is logged and the camera placeholder is
            // shown.
            avatar.setImageBitmap(LazyLoad.getUserPic(avaUrls));
        } catch (Exception e) {
            Log.d("vkmdebug", "", e);
            avatar.setImageDrawable(Globals.drawableCache.get(R.drawable.camera_placeholder));
        }
        sendButton.setTypeface(Globals.getMyriad());
        messageBody.setHintTextColor(Color.parseColor("#ababab"));

        // Init message list
        messagesList = (ListView) findViewById(R.id.dialogList);
        messagesList.setItemsCanFocus(false);
        // Stacking from the bottom fills rows from the lower edge, so a short conversation sits
        // next to the input field.
        messagesList.setStackFromBottom(true);

        // Footer row under the last message; refresh puts the typing text into it.
        status = new TextView(this);
        status.setTextColor(Color.parseColor("#707d8c"));
        status.setTypeface(Globals.getHelvetica());
        status.setTextSize(16);
        status.setFocusable(false);
        status.setPadding(UtilsActions.getDip(12), 0, 0, 0);
        messagesList.addFooterView(status);

        // Header row with a 25 dip spinner and 10 dip above and below it, GONE until an older page
        // is fetched. Header and footer are added before setAdapter, which ListView required on
        // older platform versions.
        loadingLayout = new RelativeLayout(this);
        ImageView loading = new ImageView(this);
        // 10 dip converted to pixels with the display metrics, e.g. 20 px at density 2.0.
        int tmpPadding = (int) TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP, 10, getResources()
                .getDisplayMetrics());
        loading.setBackgroundResource(R.drawable.loader_grey);
        loadingAnimation = (AnimationDrawable) loading.getBackground();
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
            UtilsActions.getDip(25), UtilsActions.getDip(25));
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        params.setMargins(0, tmpPadding, 0, tmpPadding);
        loading.setLayoutParams(params);
        loadingLayout.addView(loading);
        loadingLayout.setVisibility(View.GONE);
        messagesList.addHeaderView(loadingLayout);

        messagesData = new ArrayList<ApiMessage>();
        adapter = new MessageDialogListAdapter(this, 0, messagesData,
            messagesList);
        messagesList.setAdapter(adapter);

        // isUpdating is set before the first load so the scroll listener cannot start a page fetch
        // meanwhile. The 50 ms delay lets the loader's AnimationDrawable start once the view is
        // attached, since start() has no effect before that.
        isUpdating = true;
        listLoader.setBackgroundResource(R.drawable.loader_grey);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                AnimationDrawable tmp = (AnimationDrawable) listLoader.getBackground();
                tmp.start();
                new Thread(new Runnable() {

                    @Override
                    public void run() {
                        try {
                            // Fetches the newest 15 messages at offset messagesData.size(), which
                            // is 0 here; the last argument tells the controller whether this is a
                            // group chat.
                            ListData.addMessages(messagesData,
                                    ControllerDialogs.getMessagesInDialog(uid, 15,
                                        messagesData.size(), chatId != 0));

                            // Results apply 150 ms later on the UI thread: the list replaces the
                            // loader and jumps to its last row. On failure only isUpdating is
                            // cleared and the loader keeps running.
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    adapter.notifyDataSetChanged(true);
                                    listLoader.setVisibility(View.GONE);
                                    messagesList
                                            .setVisibility(View.VISIBLE);
                                    messagesList
                                            .setSelection(messagesList
                                                    .getCount() - 1);
                                    isUpdating = false;
                                }
                            }, 150);
                        } catch (Exception e) {
                            Log.d("vkmdebug", "", e);
                            isUpdating = false;
                        }
                    }
                }).start();
            }
        }, 50);

        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Nothing happens unless the draft has text other than whitespace, a staged photo
                // or a place.
                if (messageBody.getText().toString().trim().length() != 0
                        || currentMessage.getImagesToSend() != 0
                        || currentMessage.getGeo() != null) {

                    // A send within 1000 ms of the previous one raises tooOftenCounter, and on its
                    // third raise the toast appears and the counter resets; the message is sent in
                    // every case.
                    if ((System.currentTimeMillis() - ((lastSend == -1) ? (System
                            .currentTimeMillis()) : lastSend)) < 1000) {
                        tooOftenCounter++;
                        // Sending too often
                        if (tooOftenCounter > 2) {
                            Toast.makeText(
                                thisActivity,
                                thisActivity.getResources().getString(
                                        R.string.too_often), Toast.LENGTH_SHORT)
                                    .show();
                            tooOftenCounter = 0;
                        }
                    }
                    lastSend = System.currentTimeMillis();

                    // Random id between 1,000,000,000 and 1,000,999,999 used as both mid and guid;
                    // the guid later lets addNewMessage match the server's echo to this local
                    // copy.
                    final int guid = (new Random()).nextInt(1000000) + 1000000000;

                    currentMessage.setMid(guid);
                    currentMessage.setReadState(0);
                    currentMessage.setBody(messageBody.getText().toString());
                    currentMessage.setDate(System.currentTimeMillis() / 1000);
                    currentMessage.setUid(uid);
                    currentMessage.setChatId(chatId);
                    currentMessage.setOut(1);
                    currentMessage.setGuid(guid);
                    // Sent state 2 marks a message added here and not yet echoed back;
                    // addNewMessage sets 1 when the echo arrives.
                    currentMessage.setSentState(2);

                    if (currentMessage.getImagesToSend() > 0) {
                        final ApiMessage finalCurrentMessage = currentMessage;
                        // This message's files move to a folder of its own, so the next draft's stay
                        final File uploadDir = new File(Environment.getExternalStorageDirectory()
                            .getAbsolutePath() + "/.vkmessenger/" + guid + "/");
                        // Only plain files move, so folders of earlier sends whose uploads are
                        // still running stay where they are.
                        uploadDir.mkdir();
                        for (File draft : uploadDir.getParentFile().listFiles())
                            if (draft.isFile())
                                draft.renameTo(new File(uploadDir, draft.getName()));
                        // Uploads each staged file in turn: it asks the API for an upload url,
                        // posts the file as a multipart "photo" part of type image/jpeg, reads
                        // server, photo and hash from the JSON reply and passes them to the save
                        // request, which returns the saved photo. A failure on one file posts a
                        // network toast and moves on, so the message keeps only the photos that
                        // were saved.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                // Prepare attachments
                                final HttpClient httpclient = new DefaultHttpClient();
                                List<ApiPhoto> photos = new ArrayList<ApiPhoto>();
                                for (File upload : uploadDir.listFiles()) {
                                    try {
                                        String ans = Net
                                            .request(ApiRequestHelper
                                                .buildApiRequest(
                                                    "photos.getMessagesUploadServer",
                                                    null));
                                        // The first 12 characters and the last one are cut off and
                                        // the rest is parsed as a JSON object holding upload_url.
                                        ans = ans.substring(12,
                                            ans.length() - 1);
                                        final LinkedHashMap map = Globals.gson
                                            .fromJson(
                                                ans,
                                                LinkedHashMap.class);
                                        String uploadUrl = (String) map
                                            .get("upload_url");

                                        final HttpPost httppost = new HttpPost(
                                            uploadUrl);
                                        final MultipartEntity mpEntity = new MultipartEntity();
                                        mpEntity.addPart("photo",
                                            new FileBody(upload,
                                                "image/jpeg"));
                                        httppost.setEntity(mpEntity);
                                        final HttpResponse response = httpclient
                                            .execute(httppost);
                                        final byte[] data = IOUtils
                                            .toByteArray(response.getEntity()
                                                .getContent());
                                        String uploadResult = new String(data,
                                            "utf-8");
                                        final LinkedHashMap obj = Globals.gson
                                            .fromJson(
                                                uploadResult,
                                                LinkedHashMap.class);

                                        String server = obj.get("server")
                                            .toString();
                                        // Gson reads untyped numbers as Double, so a server of
                                        // 12345 prints as 12345.0; cutting at the first '.' gives
                                        // 12345 back. Without a dot indexOf returns -1, substring
                                        // throws and the value is kept as is.
                                        try {
                                            server = server.substring(0,
                                                server.indexOf("."));
                                        } catch (Exception ignored) {
                                        }
                                        final String photo = obj.get("photo")
                                            .toString();
                                        final String hash = obj.get("hash")
                                            .toString();

                                        final HashMap<String, String> hm = new HashMap<String, String>();
                                        hm.put("server", server);
                                        hm.put("photo", photo);
                                        hm.put("hash", hash);

                                        String saveResult = Net.request(
                                            ApiRequestHelper.buildApiRequest(
                                                "photos.saveMessagesPhoto",
                                                hm));
                                        final ApiPhoto photoSaved = Globals.gson
                                            .fromJson(
                                                JsonHandler
                                                    .objectToObject(saveResult),
                                                ApiPhoto.class);
                                        photos.add(photoSaved);
                                    } catch (Exception e) {
                                        handler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                Toast.makeText(thisActivity, R.string.network_problem_login,
                                                    Toast.LENGTH_SHORT).show();
                                            }
                                        });
                                    }
                                }

                                // The client is shut down once, after the loop, so one connection
                                // manager serves every upload of this message.
                                httpclient.getConnectionManager().shutdown();

                                // The local file attachments are replaced by the saved photos, and
                                // only after that is the image count set to 0.
                                finalCurrentMessage.setAttachments(photos
                                    .toArray(new ApiAttachment[0]));
                                finalCurrentMessage.setImagesToSend(0);

                                // The staged files and the guid folder are deleted whether or not
                                // their uploads succeeded.
                                for (File upload : uploadDir.listFiles())
                                    upload.delete();
                                uploadDir.delete();
                            }
                        }).start();
                    } else {
                        currentMessage.setImagesToSend(0);
                    }

                    // The list is locked while appending because the update paths search and
                    // append on other threads.
                    synchronized (messagesData) {
                        messagesData.add(currentMessage);
                    }
                    adapter.notifyDataSetChanged(false);
                    Globals.lcs.sendMessage(currentMessage);

                    // A new ApiMessage replaces the draft, so the attach handlers no longer change
                    // the sent object, which the list and the upload thread still hold.
                    currentMessage = new ApiMessage();
                    reInitAttachesPanel();
                    messageBody.setText("");
                    // After 200 ms the list jumps to the new last row and the input field gets
                    // focus back for the next message.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            messagesList
                                .setSelection(messagesList.getCount() - 1);
                            messageBody.requestFocus();
                        }
                    }, 200);
                }
            }
        });

        messagesList.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView
                                                    absListView,
                                            int i) {
            }

            @Override
            public void onScroll(AbsListView absListView,
                    int firstVisibleItem, int visibleItemCount,
                    int totalItemCount) {

                // A page fetch starts when position 0, the loading header, is the first visible
                // row and no load is running; it asks for 30 older messages at offset
                // messagesData.size(), e.g. 15 after the first load.
                if (!isUpdating) {
                    if (firstVisibleItem == 0) {
                        isUpdating = true;
                        if (!allMessagesAreLoaded) {
                            loadingLayout.setVisibility(View.VISIBLE);
                            loadingAnimation.start();
                        }
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    final List<ApiMessage> tmp =
                                            ControllerDialogs.getMessagesInDialog(uid, 30,
                                                messagesData.size(), chatId != 0);
                                    handler.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            ListData.addMessages(
                                                messagesData, tmp);
                                            adapter.notifyDataSetChanged(
                                                true);
                                            // Position tmp.size() + 1 skips the header and the
                                            // fetched rows, e.g. 30 fetched selects 31, keeping
                                            // the former top row in view when the fetched rows are
                                            // placed ahead of it.
                                            messagesList
                                                .setSelection(tmp.size() + 1);
                                            isUpdating = false;
                                            loadingLayout
                                                .setVisibility(View.GONE);
                                        }
                                    }, 400);
                                } catch (Exception e) {
                                    // A failed fetch counts as the end of history:
                                    // allMessagesAreLoaded keeps the spinner hidden for later
                                    // fetches, and isUpdating is cleared so scrolling can try
                                    // again.
                                    Log.d("vkmdebug", "", e);
                                    allMessagesAreLoaded = true;
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            loadingLayout.setVisibility(View.GONE);
                                        }
                                    });
                                    isUpdating = false;
                                }
                            }
                        }).start();
                    }
                }
            }
        });

        // Init administrator button for this chat (if this is a chat)
        if (chatId != 0) {
            // In a group chat the online indicator is hidden and chatAdmin shows the number of
            // entries in chatActive plus one, e.g. "11,22,33" shows 4.
            onlineIndicator.setVisibility(View.GONE);
            chatAdmin.setVisibility(View.VISIBLE);
            chatAdmin.setTypeface(Globals.getMyriad());
            chatAdmin.setTextColor(Color.WHITE);
            try {
                chatAdmin.setText(String.valueOf(chatActive.split(",").length + 1));
            } catch (Exception ignored) {
            }
            try {
                // Participants are fetched by id and mapped by uid; any error leaves users null.
                ApiUser[] tmp = ControllerUser.getUsers(chatActive
                    .split(","));
                users = new HashMap<Integer, ApiUser>();
                for (ApiUser user : tmp)
                    users.put(user.getUid(), user);
            } catch (Exception ignored) {
            }
        } else {
            chatAdmin.setVisibility(View.GONE);
            avatar.setVisibility(View.VISIBLE);
        }

        // Registered last, after the list, adapter and handler exist.
        Globals.lcs.addActivity(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        isInBackground = false;
    }

    @Override
    public void onPause() {
        super.onPause();
        isInBackground = true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // All extras are read before initComps, which depends on them. For a group chat uid takes
        // chatId; with no uid or no title the activity finishes without building its views.
        chatId = this.getIntent().getExtras().getInt("chat_id");
        // a list of people in chat
        chatActive = this.getIntent().getExtras().getString("chat_active");
        adminId = this.getIntent().getExtras().getInt("admin_id");
        if (chatId != 0)
            uid = chatId;
        else
            uid = this.getIntent().getExtras().getInt("uid");
        realTitle = this.getIntent().getExtras().getString("title");
        avaUrls = this.getIntent().getExtras().getString("ava");
        if (uid == 0 || realTitle == null) {
            finish();
        } else {
            setContentView(R.layout.dialog);
            initComps();
        }
    }

    /**
     * Dispatches updates by event code: 3 goes to dropFlags and 61 shows the typing text, each
     * only when the update's uid equals this dialog's uid. 4 goes to addNewMessage when the uid
     * matches or when uid minus 2000000000 equals chatId, e.g. chatId 7 accepts uid 2000000007.
     * Null updates and other codes are ignored.
     */
    @Override
    public void refresh(LongpollUpdate update) {
        if (update != null) {
            switch (update.getEventCode()) {
                case 3: {
                    if (update.getUid() == uid) {
                        dropFlags(update);
                    }
                    break;
                }
                case 4: {
                    if (update.getUid() == uid
                            || (update.getUid() - 2000000000) == chatId) {
                        addNewMessage(update);
                    }
                    break;
                }
                case 61: {
                    if (update.getUid() == uid) {
                        lastStatusUpdate = System.currentTimeMillis();
                        final String statusText = getResources().getString(
                            R.string.typing_message);
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                status.setText(statusText);
                            }
                        });
                        // Each typing event stamps lastStatusUpdate and schedules a clear 6000 ms
                        // later that runs only if no newer event came, e.g. events at 0 s and 4 s
                        // keep the text until 10 s.
                        final long thisLastStatusUpdate = lastStatusUpdate;
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (thisLastStatusUpdate == lastStatusUpdate)
                                    status.setText("");
                            }
                        }, 6000);
                    }
                    break;
                }
            }
        }
    }

    /**
     * Builds the message from the update: with attachments the whole message is fetched through
     * ControllerDialogs.getMessage, otherwise fields are copied, flag 1 set meaning outgoing and
     * flag 0 unset meaning readState 1.
     */
    private void addNewMessage(final LongpollUpdate update) {
        final ApiMessage tmp = new ApiMessage();
        boolean fullLoadRequired = update.getAttachments();
        if (!fullLoadRequired) {
            tmp.setMid(update.getMid());
            tmp.setUid(update.getUid());
            tmp.setBody(UtilsActions.prepareMessageBody(update.getText()));
            tmp.setTitle(update.getSubject());
            tmp.setDate(update.getTimestamp());
            tmp.setOut((update.getFlags()[1]) ? 1 : 0);
            tmp.setReadState((!update.getFlags()[0]) ? 1 : 0);
        } else {
            tmp.update(ControllerDialogs.getMessage(update.getMid()));
        }

        // An outgoing message whose mid is in Globals.sentMessages echoes one sent from here: the
        // list is searched from the end for the local copy with the same guid, which is merged,
        // set to sent state 1, saved and dropped from sentMessages, and no second row is added. If
        // no copy matches, the message is appended like any other.
        if (update.getFlags()[1] && Globals.sentMessages.containsKey(update.getMid())) {
            synchronized (messagesData) { // the UI thread adds messages meanwhile
                ListIterator<ApiMessage> it = messagesData.listIterator(messagesData
                        .size());
                final ApiMessage sendingMessage = Globals.sentMessages
                        .get(update.getMid());
                while (it.hasPrevious()) {
                    final ApiMessage am = it.previous();
                    if (am.getGuid() == sendingMessage.getGuid()) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                am.update(tmp);
                                am.setSentState(1);
                                adapter.notifyDataSetChanged(false);
                                adapter.reDraw();
                                Globals.dbAccessManager.refreshMessage(am);
                                Globals.sentMessages.remove(Integer.valueOf(update.getMid()));
                                messageBody.requestFocus();
                            }
                        });
                        return;
                    }
                }
            }
        }
        // The append runs on the UI thread under the list lock, then the list scrolls to the new
        // last row.
        handler.post(new Runnable() {
            @Override
            public void run() {
                synchronized (messagesData) {
                    messagesData.add(tmp);
                }
                adapter.notifyDataSetChanged(false);
                adapter.reDraw();
                messagesList.requestFocusFromTouch();
                messagesList
                        .setSelection(messagesList.getCount() - 1);
                messageBody.requestFocus();
            }
        });
        // Saved right away on the calling thread, while the row itself is appended later on the UI
        // thread.
        Globals.dbAccessManager.refreshMessage(tmp);
    }

    /**
     * Searches from the end for the row with the update's mid and stops at the first match; with
     * flag 0 set it gets readState 1 and sent state 0, then is redrawn and saved. A mid not in the
     * list is ignored.
     */
    private void dropFlags(final LongpollUpdate update) {
        synchronized (messagesData) { // the UI thread adds messages meanwhile
            ListIterator<ApiMessage> it = messagesData.listIterator(messagesData
                    .size());
            while (it.hasPrevious()) {
                final ApiMessage am = it.previous();
                if (am.getMid() == update.getMid()) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (update.getFlags()[0]) {
                                am.setReadState(1);
                                am.setSentState(0);
                            }
                            adapter.notifyDataSetChanged();
                            adapter.reDraw();
                            Globals.dbAccessManager.refreshMessage(am);
                        }
                    });
                    break;
                }
            }
        }
    }

    // Decodes the captured camera photo at half size
    public Bitmap grabImage() {
        Bitmap bitmap = null;
        ContentResolver resolver = getContentResolver();
        // notifyChange tells observers of mImageUri that its content changed before the file is
        // decoded. Errors are swallowed and null is returned, as decodeFile also does for an
        // unreadable file.
        resolver.notifyChange(mImageUri, null);
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = 2;
            bitmap = BitmapFactory.decodeFile(
                    new File(mImageUri.getPath()).getAbsolutePath(), options);
        } catch (Exception ignored) {
        }

        return bitmap;
    }

    /**
     * Creates the temporary folder when missing, then a new empty file named from the prefix, a
     * unique part and the extension; errors are thrown so the caller can give up.
     */
    public static File createTemporaryFile(String part, String ext)
            throws Exception {
        File tempDir = Environment.getExternalStorageDirectory();
        tempDir = new File(tempDir.getAbsolutePath() + "/.vkmessenger/");
        if (!tempDir.exists()) {
            tempDir.mkdir();
        }
        return File.createTempFile(part, ext, tempDir);
    }

    /**
     * Deletes each entry of the temporary folder, creating the folder first; File.delete does not
     * remove a folder that still holds files. A missing listing or any other error is swallowed.
     */
    public static void clearTemporaryDir() {
        try {
            File tempDir = Environment.getExternalStorageDirectory();
            tempDir = new File(tempDir.getAbsolutePath() + "/.vkmessenger/");
            if (!tempDir.exists()) {
                tempDir.mkdir();
            }
            final File[] files = tempDir.listFiles();
            for (File file : files) {
                file.delete();
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Replaces the target with a copy of the source in 4096-byte chunks; both streams are closed
     * in the finally block even when the copy stops. Every exception is swallowed, so the caller
     * cannot tell a failed copy from a good one.
     */
    public static void copy(String fromFileName, String toFileName) {
        try {
            File fromFile = new File(fromFileName);
            File toFile = new File(toFileName);
            if (toFile.exists()) {
                toFile.delete();
            }

            FileInputStream from = null;
            FileOutputStream to = null;
            try {
                from = new FileInputStream(fromFile);
                to = new FileOutputStream(toFile);
                byte[] buffer = new byte[4096];
                int bytesRead;

                while ((bytesRead = from.read(buffer)) != -1) {
                    to.write(buffer, 0, bytesRead);
                }
            } finally {
                if (from != null) {
                    try {
                        from.close();
                    } catch (IOException ignored) {
                    }
                }
                if (to != null) {
                    try {
                        to.close();
                    } catch (IOException ignored) {
                    }
                }
            }
        } catch (Exception ignored) {
        }
    }
}
