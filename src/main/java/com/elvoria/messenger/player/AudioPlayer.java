/*
 * Shows an audio attachment as two matching rows, one with black text and one "active" row with
 * white text, each with a play/pause button, artist, title and seek bar, and every change is
 * applied to both. All instances share one static MediaPlayerWithTimeStamp fed through a local
 * StreamProxy, and the player's timestamp records which instance owns it. A tap flips the icons at
 * once, then on a single worker thread either pauses or starts the shared player, or, when another
 * instance owns it, resets the other rows, loads this track, wires the seek bars and starts a
 * once-a-second progress loop. Buffering and completion callbacks keep the seek bars and the
 * shared BufferingObject up to date, and switchToFile swaps in a player over a local file at the
 * same position.
 */
package com.elvoria.messenger.player;

import android.content.Context;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.elvoria.R;
import com.elvoria.messenger.api.entity.ApiAttachment;
import com.elvoria.messenger.gui.tagged_views.Tagged;
import com.elvoria.messenger.util.Globals;
import com.elvoria.messenger.util.UtilsActions;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Implements Tagged by holding an int mid, which setMid also passes down to both layouts.
 */
public class AudioPlayer implements Tagged {
    private static Runnable audioDownloading;
    public static Context context;
    /**
     * Each view below exists twice, one per layout, and every icon, progress or listener change is
     * made to both copies so the two rows never disagree.
     */
    private Button control;
    private Button controlActive;
    private AudioPlayerRelativeLayout layout;
    private AudioPlayerRelativeLayout layoutActive;
    private TextView artist;
    private TextView artistActive;
    private TextView title;
    private TextView titleActive;
    private SeekBar seekBar;
    private SeekBar seekBarActive;
    private ApiAttachment audio;

    /**
     * Flipped on the UI thread by each click before the queued work runs, so the worker reads the
     * new value; setDefaultsControl puts it back to false.
     */
    private boolean isPlaying;

    /**
     * Creation time in milliseconds, moved past the previous player's where both fall in the same
     * millisecond. It identifies this instance against
     * MediaPlayerWithTimeStamp.getCurrentTimestamp().
     */
    private long timestamp;
    /**
     * Last timestamp handed out; with the Math.max in the constructor it makes timestamps strictly
     * increasing, so two players created in one millisecond still differ.
     */
    private static long lastTimestamp;
    /**
     * Gives the anonymous Runnables below a reference to this player, since inside them "this" is
     * the Runnable.
     */
    private AudioPlayer thisPlayer;

    public long getTimestamp() {
        return timestamp;
    }
    /**
     * Every constructed player still in use, used by dropPlayers to reset all the others when one
     * takes over playback. Held weakly, so the players of closed conversations are let go.
     */
    private static Set<AudioPlayer> players;

    /**
     * Runs the taps' player work one at a time, so no two taps reset or replace the player together.
     */
    private static final ExecutorService playerWork = Executors.newSingleThreadExecutor();

    /**
     * Value stored by setMid and handed to both layouts.
     */
    private int mid;

    private static BufferedInputStream in = null;
    private static FileOutputStream fout = null;

    /**
     * Returns whichever player is current at the time of the call; prepareThenPlay and
     * switchToFile replace it, so a reference kept across a track switch can point at a released
     * player.
     */
    public static MediaPlayerWithTimeStamp getMediaPlayer() {
        return mediaPlayer;
    }

    /**
     * Starts with timestamp -1, so no instance owns it and the first tap on any row goes down the
     * track-switch path.
     */
    public static MediaPlayerWithTimeStamp mediaPlayer;

    /**
     * Shared record of the latest buffer percentage and of the instance that last took over
     * playback.
     */
    public static BufferingObject buf = new BufferingObject();

    /**
     * Started once for the class; prepareThenPlay builds each data source URL from its port.
     */
    private static StreamProxy proxy = new StreamProxy();

    /**
     * Created with the no-argument constructor, so it posts to the looper of the thread that first
     * loads this class.
     */
    private static final Handler handler;


    static {
        // The proxy is started here, before any constructor runs, so its port is ready when the
        // first track is loaded.
        proxy.init();
        proxy.start();
        players = Collections.newSetFromMap(new WeakHashMap<AudioPlayer, Boolean>());
        mediaPlayer = new MediaPlayerWithTimeStamp();
        handler = new Handler();
    }

    /**
     * For a null or non-"audio" attachment the constructor returns at once: no views are built,
     * the instance is not added to players, and getLayout returns null.
     */
    public AudioPlayer(Context context, ApiAttachment audio) {
        if (audio == null || !audio.getType().equals("audio")) {
            return;
        }

        thisPlayer = this;
        players.add(this);
        // Static and overwritten by every new player; initControls and initControlsActive read
        // this field, so it must be set before they run.
        AudioPlayer.context = context;
        this.audio = audio;
        layout = new AudioPlayerRelativeLayout(context);
        layoutActive = new AudioPlayerRelativeLayout(context);
        // Only the normal row gets the 4 dp bottom padding.
        layout.setPadding(0, 0, 0, UtilsActions.getDip(4));
        isPlaying = false;
        // Example: two players created at 1000 ms get 1000 and then max(1000, 1001) = 1001.
        timestamp = Math.max(System.currentTimeMillis(), lastTimestamp + 1);
        lastTimestamp = timestamp;

        // Both builders read audio and context, so they must run after those fields are set.
        initControls();
        initControlsActive();
    }


    /**
     * Lays out the normal row: button on the left, artist to its right, title below artist, seek
     * bar below title, all right of the button.
     */
    private void initControls() {
        control = new Button(context);
        artist = new TextView(context);
        title = new TextView(context);
        seekBar = (SeekBar) ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.audio_player_seek_bar, null);

        // Ids come from fixed strings, so every player reuses the same ids; the RelativeLayout
        // rules below only look up siblings inside this one layout.
        control.setId("control".hashCode());
        artist.setId("artist".hashCode());
        title.setId("title".hashCode());
        seekBar.setId("seekBar".hashCode());

        control.setBackgroundDrawable(Globals.drawableCache.get(R.drawable.audio_play));
        // The touch listener shows the pressed icon and, on release, calls performClick, which is
        // what reaches OnControlClick.
        control.setOnTouchListener(new OnControlTouch());
        control.setOnClickListener(new OnControlClick());

        artist.setText(audio.getAudioObject().getArtist());
        title.setText(audio.getAudioObject().getTitle());

        artist.setSingleLine(true);
        title.setSingleLine(true);

        artist.setEllipsize(TextUtils.TruncateAt.END);
        title.setEllipsize(TextUtils.TruncateAt.END);

        RelativeLayout.LayoutParams paramsArtist = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        paramsArtist.addRule(RelativeLayout.RIGHT_OF, control.getId());
        paramsArtist.setMargins(UtilsActions.getDip(6), 0, UtilsActions.getDip(4), 0);
        artist.setLayoutParams(paramsArtist);
        RelativeLayout.LayoutParams paramsTitle = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        paramsTitle.addRule(RelativeLayout.RIGHT_OF, control.getId());
        paramsTitle.addRule(RelativeLayout.BELOW, artist.getId());
        paramsTitle.setMargins(UtilsActions.getDip(6), 0, UtilsActions.getDip(4), 0);
        title.setLayoutParams(paramsTitle);

        artist.setTextColor(Color.parseColor("#000000"));
        title.setTextColor(Color.parseColor("#000000"));

        artist.setTextSize(10);
        title.setTextSize(10);

        artist.setTypeface(Globals.getMyriad());
        title.setTypeface(Globals.getHelvetica());

        RelativeLayout.LayoutParams seekBarParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        seekBarParams.addRule(RelativeLayout.BELOW, title.getId());
        seekBarParams.addRule(RelativeLayout.RIGHT_OF, control.getId());
        seekBarParams.setMargins(UtilsActions.getDip(1), 0, UtilsActions.getDip(1), 0);
        seekBar.setPadding(UtilsActions.getDip(6), 0, UtilsActions.getDip(4), 0);
        seekBar.setLayoutParams(seekBarParams);
        // The thumb offset is in raw pixels, unlike the margins and padding, which go through
        // getDip.
        seekBar.setThumbOffset(4);


        layout.addView(control);
        layout.addView(artist);
        layout.addView(title);
        layout.addView(seekBar);
    }

    /**
     * Same layout as initControls, but with its own ids, white text and no bottom padding.
     */
    private void initControlsActive() {
        controlActive = new Button(context);
        artistActive = new TextView(context);
        titleActive = new TextView(context);
        seekBarActive = (SeekBar) ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.audio_player_seek_bar, null);

        controlActive.setId("controlActive".hashCode());
        artistActive.setId("artistActive".hashCode());
        titleActive.setId("titleActive".hashCode());
        seekBarActive.setId("seekBarActive".hashCode());

        controlActive.setBackgroundDrawable(Globals.drawableCache.get(R.drawable.audio_play));
        controlActive.setOnTouchListener(new OnControlTouch());
        controlActive.setOnClickListener(new OnControlClick());

        artistActive.setText(audio.getAudioObject().getArtist());
        titleActive.setText(audio.getAudioObject().getTitle());

        artistActive.setEllipsize(TextUtils.TruncateAt.END);
        titleActive.setEllipsize(TextUtils.TruncateAt.END);

        artistActive.setSingleLine(true);
        titleActive.setSingleLine(true);

        RelativeLayout.LayoutParams paramsArtist = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        paramsArtist.addRule(RelativeLayout.RIGHT_OF, controlActive.getId());
        paramsArtist.setMargins(UtilsActions.getDip(6), 0, UtilsActions.getDip(4), 0);
        artistActive.setLayoutParams(paramsArtist);

        RelativeLayout.LayoutParams paramsTitle = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        paramsTitle.addRule(RelativeLayout.RIGHT_OF, controlActive.getId());
        paramsTitle.addRule(RelativeLayout.BELOW, artistActive.getId());
        paramsTitle.setMargins(UtilsActions.getDip(6), 0, UtilsActions.getDip(4), 0);
        titleActive.setLayoutParams(paramsTitle);

        artistActive.setTextColor(Color.WHITE);
        titleActive.setTextColor(Color.WHITE);

        artistActive.setTextSize(10);
        titleActive.setTextSize(10);

        artistActive.setTypeface(Globals.getMyriad());
        titleActive.setTypeface(Globals.getHelvetica());

        RelativeLayout.LayoutParams paramsSeekBar = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        paramsSeekBar.addRule(RelativeLayout.BELOW, titleActive.getId());
        paramsSeekBar.addRule(RelativeLayout.RIGHT_OF, controlActive.getId());
        paramsSeekBar.setMargins(UtilsActions.getDip(1), 0, UtilsActions.getDip(1), 0);
        seekBarActive.setPadding(UtilsActions.getDip(6), 0, UtilsActions.getDip(4), 0);
        seekBarActive.setLayoutParams(paramsSeekBar);
        seekBarActive.setThumbOffset(4);


        layoutActive.addView(controlActive);
        layoutActive.addView(artistActive);
        layoutActive.addView(titleActive);
        layoutActive.addView(seekBarActive);
    }

    /**
     * Null when the constructor returned early for a non-audio attachment.
     */
    public RelativeLayout getLayout() {
        return layout;
    }

    public RelativeLayout getLayoutActive() {
        return layoutActive;
    }

    /**
     * Replaces any layout params it is given with full width and a 65 dp height, whatever size the
     * parent asks for.
     */
    private class AudioPlayerRelativeLayout extends RelativeLayout implements Tagged {
        private int mid;

        public AudioPlayerRelativeLayout(Context context) {
            super(context);
        }

        @Override
        public void setLayoutParams(ViewGroup.LayoutParams params) {
            // -1 is the value of MATCH_PARENT.
            params.width = -1;
            params.height = UtilsActions.getDip(65);
            super.setLayoutParams(params);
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
     * Returning true consumes every event, so the Button's own click handling never runs;
     * ACTION_MOVE changes nothing, and the pressed icon stays until up or cancel.
     */
    private class OnControlTouch implements View.OnTouchListener {
        @Override
        public boolean onTouch(View view, MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                if (!isPlaying) {
                    control.setBackgroundDrawable(Globals.drawableCache.get(R.drawable.audio_play_pressed));
                    controlActive.setBackgroundDrawable(Globals.drawableCache.get(R.drawable.audio_play_pressed));
                } else {
                    control.setBackgroundDrawable(Globals.drawableCache.get(R.drawable.audio_pause_pressed));
                    controlActive.setBackgroundDrawable(Globals.drawableCache.get(R.drawable.audio_pause_pressed));
                }
            } else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
                if (!isPlaying) {
                    control.setBackgroundDrawable(Globals.drawableCache.get(R.drawable.audio_play));
                    controlActive.setBackgroundDrawable(Globals.drawableCache.get(R.drawable.audio_play));
                } else {
                    control.setBackgroundDrawable(Globals.drawableCache.get(R.drawable.audio_pause));
                    controlActive.setBackgroundDrawable(Globals.drawableCache.get(R.drawable.audio_pause));
                }
            } else if (event.getAction() == MotionEvent.ACTION_UP) {
                // performClick runs OnControlClick, which swaps the pressed icon for the new play
                // or pause icon.
                view.performClick();
            }
            return true;
        }
    }

    /**
     * Runs only while this instance owns the shared player. Progress is position divided by
     * duration times 100, matching the 0–100 scale that the seek listeners divide by. Example:
     * 30000 ms of 120000 ms gives 0.25, so progress 25. It reposts itself every second; the loop
     * ends once the timestamps differ, and because the repost sits inside the try, any exception
     * ends it too.
     */
    private void startProgressUpdater() {
        if (timestamp == mediaPlayer.getCurrentTimestamp()) {
            try {
                float p = (float) mediaPlayer.getCurrentPosition() / (float) mediaPlayer.getDuration();
                int prog = (int) (100 * p);
                seekBar.setProgress(prog);
                seekBarActive.setProgress(prog);
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        startProgressUpdater();
                    }
                }, 1000);
            } catch (Exception e) {
            }
        }
    }

    /**
     * The icons change at once on the UI thread, and the player work is queued on playerWork.
     */
    private class OnControlClick implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            isPlaying = !isPlaying;
            if (isPlaying) {
                control.setBackgroundDrawable(Globals.drawableCache.get(R.drawable.audio_pause));
                controlActive.setBackgroundDrawable(Globals.drawableCache.get(R.drawable.audio_pause));
            } else {
                control.setBackgroundDrawable(Globals.drawableCache.get(R.drawable.audio_play));
                controlActive.setBackgroundDrawable(Globals.drawableCache.get(R.drawable.audio_play));
            }

            playerWork.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Acts on whatever the shared player holds at the moment, even another
                        // row's track; errors here are ignored, and the ownership test below
                        // decides whether this row's track gets loaded.
                        if (!isPlaying) {
                            mediaPlayer.pause();
                        } else {
                            mediaPlayer.start();
                        }
                    } catch (Exception e) {

                    }

                /**
                 * Switch tracks.
                 */
                    if (mediaPlayer == null || mediaPlayer.getCurrentTimestamp() != timestamp) {
                        // Posted to the handler so the other rows' icons, progress and state are
                        // reset on its thread.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {

                                dropPlayers();
                            }
                        });
                        // Records this instance in buf before loading begins.
                        AudioPlayer.buf.setCurrentPlayer(thisPlayer);
                        // prepare inside this call blocks until the stream is ready, which is why
                        // this runs on the worker thread.
                        prepareThenPlay(audio.getAudioObject().getUrl());
                        initMediaPlayer(mediaPlayer);
                        // Reacts only to user drags and only while this row owns the player.
                        // Example: i = 40 with a 200000 ms duration gives 0.4 × 200000 = 80000 ms.
                        // The seek happens only when i is below the secondary progress, that is
                        // within what has buffered; a drag past that moves the thumb without
                        // seeking.
                        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                            @Override
                            public void onProgressChanged(SeekBar seekBar, int i, boolean fromUser) {
                                if (fromUser) {
                                    if (timestamp == mediaPlayer.getCurrentTimestamp()) {
                                        float percent = (float) i / 100;
                                        int msToSeek = (int) (mediaPlayer.getDuration() * percent);
                                        if (i < seekBar.getSecondaryProgress()) {
                                            mediaPlayer.seekTo(msToSeek);
                                        }
                                    }
                                }
                            }

                            @Override
                            public void onStartTrackingTouch(SeekBar seekBar) {

                            }

                            @Override
                            public void onStopTrackingTouch(SeekBar seekBar) {

                            }
                        });
                        // Same as the listener above, but checked against the active bar's own
                        // secondary progress.
                        seekBarActive.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                            @Override
                            public void onProgressChanged(SeekBar seekBar, int i, boolean fromUser) {
                                if (fromUser) {
                                    if (timestamp == mediaPlayer.getCurrentTimestamp()) {
                                        float percent = (float) i / 100;
                                        int msToSeek = (int) (mediaPlayer.getDuration() * percent);
                                        if (i < seekBarActive.getSecondaryProgress()) {
                                            mediaPlayer.seekTo(msToSeek);
                                        }
                                    }
                                }
                            }

                            @Override
                            public void onStartTrackingTouch(SeekBar seekBar) {

                            }

                            @Override
                            public void onStopTrackingTouch(SeekBar seekBar) {

                            }
                        });
                        // Claims ownership before the progress loop starts, because the loop exits
                        // at once unless the timestamps match. A track that failed to load stays
                        // unclaimed, so the next tap loads it again.
                        if (mediaPlayer.getCurrentTimestamp() != -1)
                            mediaPlayer.setCurrentTimestamp(timestamp);
                        startProgressUpdater();
                    }

                }
            });


        }
    }

    /**
     * AudioPlayer does not override equals, so this skips exactly this instance and resets every
     * other live one.
     */
    private void dropPlayers() {
        for (AudioPlayer player : players) {
            if (!player.equals(this)) {
                player.setDefaultsControl();
            }
        }
    }

    /**
     * The reset is posted, so this can be called from the worker or callback threads and the view
     * changes still run on the handler's thread.
     */
    private void setDefaultsControl() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                control.setBackgroundDrawable(Globals.drawableCache.get(R.drawable.audio_play));
                controlActive.setBackgroundDrawable(Globals.drawableCache.get(R.drawable.audio_play));
                seekBar.setProgress(0);
                seekBarActive.setProgress(0);
                seekBar.setSecondaryProgress(0);
                seekBarActive.setSecondaryProgress(0);
                // Cleared so that the next tap on this row counts as play and goes through the
                // ownership check.
                isPlaying = false;
            }
        });
    }


    /**
     * The old player is reset and released before being replaced, and the shared buffer level goes
     * back to 0 so it does not carry over to the new track. Any failure along the way leaves the
     * player unclaimed and returns this row's controls to the stopped state.
     */
    private void prepareThenPlay(final String url) {
        try {
            if (mediaPlayer != null) {
                mediaPlayer.reset();
                buf.setBufferFilled(0);
                mediaPlayer.release();
            }
            mediaPlayer = new MediaPlayerWithTimeStamp();
            // Claimed before prepare, so the buffering listener set just below is already working
            // for the owning row while data arrives.
            mediaPlayer.setCurrentTimestamp(timestamp);
            initMediaPlayer(mediaPlayer);
            // Stream through the local proxy
            mediaPlayer.setDataSource(String.format("http://127.0.0.1:%d/%s", proxy.getPort(), url));
            mediaPlayer.prepare();
            mediaPlayer.start();
        } catch (Exception e) {
            // If the failure comes before the new player is created, this marks the old player
            // instead, which likewise leaves no row owning it.
            mediaPlayer.setCurrentTimestamp(-1);
            setDefaultsControl();
        }
    }

    /**
     * Builds a player over the local file and copies the current ownership timestamp. It pauses
     * the current player, seeks the new one to the same position, and starts it only if the old
     * one was playing, then releases the old one and puts the new one in its place. Any failure
     * leaves the old player in place.
     */
    public void switchToFile(final File f) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    MediaPlayerWithTimeStamp tmp = new MediaPlayerWithTimeStamp();
                    tmp.setCurrentTimestamp(mediaPlayer.getCurrentTimestamp());
                    FileInputStream fis = new FileInputStream(f);
                    tmp.setDataSource(fis.getFD());
                    fis.close();
                    initMediaPlayer(tmp);
                    tmp.prepare();
                    // Read before the pause, because after pause isPlaying would always be false.
                    boolean started = mediaPlayer.isPlaying();
                    mediaPlayer.pause();
                    tmp.seekTo(mediaPlayer.getCurrentPosition());
                    if (started)
                        tmp.start();
                    mediaPlayer.release();
                    mediaPlayer = tmp;
                    // The whole file is local, so secondary progress goes to max and the seek
                    // listeners allow drags up to just below the end.
                    seekBar.setSecondaryProgress(seekBar.getMax());
                    seekBarActive.setSecondaryProgress(seekBar.getMax());
                } catch (Exception e) {

                }
            }
        });
    }

    /**
     * Wires the listeners on the given player. Buffering percentages go into buf and into both
     * secondary progresses, which the seek listeners use as the seek limit. Completion is posted
     * to the handler, where the player is rewound and this row is reset; errors in either step are
     * ignored.
     */
    private void initMediaPlayer(final MediaPlayer player) {
        player.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {
            @Override
            public void onBufferingUpdate(MediaPlayer mediaPlayer, int i) {
                AudioPlayer.buf.setBufferFilled(i);
                seekBar.setSecondaryProgress(i);
                seekBarActive.setSecondaryProgress(i);
            }
        });


        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {

                        try {
                            // Rewinds the player that finished, so the next start plays from the
                            // beginning.
                            player.seekTo(0);
                        } catch (Exception e) {

                        }
                        try {
                            setDefaultsControl();
                        } catch (Exception e) {

                        }
                    }
                });

            }
        });
    }

    /**
     * Relies on the layouts built by the constructor, which are null for a non-audio attachment.
     */
    @Override
    public void setMid(int mid) {
        this.mid = mid;
        layout.setMid(mid);
        layoutActive.setMid(mid);
    }

    @Override
    public int getMid() {
        return mid;
    }

    /**
     * currentTimestamp is -1 when no instance owns the player and otherwise equals the owning
     * AudioPlayer's timestamp.
     */
    public static class MediaPlayerWithTimeStamp extends MediaPlayer {
        private long currentTimestamp = -1;

        public void setCurrentTimestamp(long currentTimestamp) {
            this.currentTimestamp = currentTimestamp;
        }

        public long getCurrentTimestamp() {
            return currentTimestamp;
        }
    }

    /**
     * Written by prepareThenPlay, the buffering listener and each track switch; it stores values
     * and does no work of its own.
     */
    public static class BufferingObject {
        private int bufferFilled;
        private AudioPlayer currentPlayer;

        public void setCurrentPlayer(AudioPlayer currentPlayer) {
            this.currentPlayer = currentPlayer;
        }

        public void setBufferFilled(int v) {
            bufferFilled = v;
        }

        public AudioPlayer getCurrentPlayer() {
            return currentPlayer;
        }

        public int getBufferFilled() {
            return bufferFilled;
        }
    }
}
