/*
 * Plays a video full-screen from up to four quality-specific URLs passed as intent extras keyed
 * "240", "360", "480" and "720". Non-empty URLs are gathered in ascending quality. A single one
 * plays straight away, while several produce a dialog listing the qualities, and the chosen one
 * plays. A playback error, or any exception while reading the extras, closes the activity.
 */
package com.elvoria.messenger.gui.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;
import android.widget.MediaController;
import android.widget.Toast;
import android.widget.VideoView;

import com.elvoria.R;

import java.util.ArrayList;
import java.util.List;

public class VideoPlayerActivity extends Activity {
	private VideoView videoView;
	
    /**
     * These URLs are read from the intent extras, where null or empty means that quality is
     * unavailable.
     */
    private String url240;
    private String url360;
    private String url480;
    private String url720;
		
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
    	
    	requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
    	
    	setContentView(R.layout.videoplayer);
    	
    	videoView = (VideoView) findViewById(R.id.videoplayer_videoview);
    	
    	MediaController mc = new MediaController(this);
    	videoView.setMediaController(mc);
    	// On a playback error the activity finishes and a short toast reports the failure.
    	videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			@Override
			public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
				finish();
                Toast.makeText(getApplicationContext(), getApplicationContext().getResources().getString(R.string.video_play_failed), Toast.LENGTH_SHORT).show();   
				return false;
			}
		});
    	
		try {
			// If the intent carries no extras this throws, and the catch below logs it and
			// finishes the activity.
			url240 = getIntent().getExtras().getString("240");
			url360 = getIntent().getExtras().getString("360");
			url480 = getIntent().getExtras().getString("480");
			url720 = getIntent().getExtras().getString("720");
		
			// The two lists are filled in step, so a title's index always matches its URL at the
			// same index in videos.
			final List<String> videos = new ArrayList<String>();
	    	final List<String> videosTitles = new ArrayList<String>();
	    	
	    	if (url240 != null && url240.length() > 0) {
	    		videos.add(url240);
	    		videosTitles.add("240");
	    	}
	    	
	    	if (url360 != null && url360.length() > 0) {
	    		videos.add(url360);
	    		videosTitles.add("360");
	    	}
	    		    	
	    	if (url480 != null && url480.length() > 0) {
	    		videos.add(url480);
	    		videosTitles.add("480");
	    	}
	    	
	    	if (url720 != null && url720.length() > 0) {
	    		videos.add(url720);
	    		videosTitles.add("720");
	    	}
	    			    	
	    	// With exactly one entry only one of these checks passes, so playVideo runs once. With
	    	// none, neither branch runs and nothing plays.
	    	if (videos.size() == 1) {
	    		if (url240 != null && url240.length() > 0)
	    			playVideo(url240);
	    		
	    		if (url360 != null && url360.length() > 0)
	    			playVideo(url360);
	    		
	    		if (url480 != null && url480.length() > 0)
	    			playVideo(url480);
	    		     		
	    		if (url720 != null && url720.length() > 0)
	    			playVideo(url720);
	    	} else if (videos.size() != 0) {
	    		String[] items = videosTitles.toArray(new String[0]);
	    		
	    		AlertDialog.Builder builder = new AlertDialog.Builder(VideoPlayerActivity.this);
                builder.setTitle(getApplicationContext().getResources().getString(R.string.choose_quality));
                builder.setItems(items, new DialogInterface.OnClickListener() {
                	@Override
                	public void onClick(DialogInterface dialog, int item) {
                        // The item is the index in the titles list. With only 360 and 720 given,
                        // the titles are "360" and "720", and tapping item 1 plays the 720 URL.
                        playVideo(videos.get(item));
                    }
                });
                AlertDialog alert = builder.create();
                alert.show();
	    	}
		} catch (Exception e) {
			Log.d("vkmdebug", "", e);
			finish();
		}    	
	}

	/**
	 * Sets the source URI, takes focus and starts playback in the shared VideoView.
	 */
	private void playVideo(String url) {
        videoView.setVideoURI(Uri.parse(url));
        videoView.requestFocus();
		videoView.start();
	}
}
