/*
 * Map screen for picking a point. It centres on the device's last known network location when
 * there is one, lets a tap (not a drag) drop a single marker, and keeps the tapped latitude and
 * longitude in degrees. The choose button returns them as strings under "long" and "lat" with
 * result code 11; the back button and the title just close the screen. Double.MIN_VALUE in lat and
 * lon marks that nothing has been picked yet.
 */
package com.elvoria.messenger.gui.activities;

import android.app.Activity;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.OverlayItem;
import com.elvoria.R;
import com.elvoria.messenger.gui.utils.Marker;
import com.elvoria.messenger.util.Globals;
import com.elvoria.messenger.util.UtilsActions;

public class PlacePickerActivity extends MapActivity{

	private MapView mapView;
	private MapController mapController;
	
	private Activity thisActivity;
	
	private TextView title;
	private Button back;
	private Button choose;
	
	private double lon;
	private double lat;
	
	private int currentX;
	private int currentY;
	
	private Marker marker;
	
	private Handler handler = new Handler();
	
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		thisActivity = this;
		lon = Double.MIN_VALUE;
		lat = Double.MIN_VALUE;
		setContentView(R.layout.place_picker);
		mapView = (MapView)findViewById(R.id.map_view);
		mapController = mapView.getController();
		
		title = (TextView)findViewById(R.id.title);
		back = (Button)findViewById(R.id.back);
		choose = (Button)findViewById(R.id.choose_button);
		
		back.setOnClickListener(new BackOnClick());
		title.setOnClickListener(new BackOnClick());
		
		back.setOnTouchListener(new BackOnTouch());
		title.setOnTouchListener(new BackOnTouch());
		
		title.setTypeface(Globals.getMyriad());
		choose.setTypeface(Globals.getMyriad());
		
		choose.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				// While lat still holds its Double.MIN_VALUE start value nothing has been picked,
				// so the click does nothing and the screen stays open.
				if (lat != Double.MIN_VALUE && lon != Double.MAX_VALUE){
					Intent tmp = new Intent();
					tmp.putExtra("long", String.valueOf(lon));
					tmp.putExtra("lat", String.valueOf(lat));
					thisActivity.setResult(11, tmp);
					thisActivity.finish();
				}
			}
		});
		
		
		LocationManager locationManager = (LocationManager)getSystemService(LOCATION_SERVICE);
		marker = new Marker(Globals.drawableCache.get(R.drawable.map_location));
		try{
			// getLastKnownLocation can return null. The exception that follows is caught and
			// logged, which leaves the map at its default view with no marker.
			Location location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
			// GeoPoint takes whole microdegrees, so 12.5 degrees becomes 12500000.
			GeoPoint point = new GeoPoint((int)(location.getLatitude()*1E6), (int)(location.getLongitude()*1E6));
			mapController.setCenter(point);
			mapController.setZoom(14);
			redrawMarkerWithPosotion(point);
		} catch (Exception e){
			Log.d("vkm-loc", "", e);
		}
		
		mapView.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View view, MotionEvent event) {
				if (event.getAction()==MotionEvent.ACTION_DOWN){
					// The down and up positions get the same 48 dp subtraction, so their
					// difference is unchanged. The shifted down position is the one fromPixels
					// turns into a map point.
					currentX = (int) event.getRawX();
					currentY = (int) event.getRawY() - UtilsActions.getDip(48);
				} else
					if (event.getAction()==MotionEvent.ACTION_UP){
						int dx = (int) event.getRawX();
						int dy = (int) event.getRawY() - UtilsActions.getDip(48);
						// a tap (not a drag) places the marker
						if (Math.abs(currentX - dx) < 15 && Math.abs(currentY - dy) <15){
							GeoPoint tmp = mapView.getProjection().fromPixels(currentX, currentY);
							redrawMarkerWithPosotion(tmp);
						}
					}
				// Returning false leaves the event to the MapView, so panning and zooming still
				// work.
				return false;
			}
		});
	}
	
	/**
	 * Converts the point back to degrees (12500000 becomes 12.5) and keeps only this one item in
	 * the marker overlay. The overlay is removed and then added again so the map's list holds it
	 * exactly once before the redraw.
	 */
	public void redrawMarkerWithPosotion(GeoPoint point){
		lon = point.getLongitudeE6()/1E6;
		lat = point.getLatitudeE6()/1E6;
		marker.dropOverlay();	
		marker.addOverlay(new OverlayItem(point, null, null));
		mapView.getOverlays().remove(marker);
		mapView.getOverlays().add(marker);
		mapView.invalidate();
	}
	
	/**
	 * Required by MapActivity; this screen never shows a route.
	 */
	protected boolean isRouteDisplayed(){
		return false;
	}
	
	private class BackOnClick implements View.OnClickListener{
		@Override
		public void onClick(View v) {
			finish();
		}
	}
	
	/**
	 * Gives the back button its pressed look, and is also attached to the title. Down shows the
	 * pressed drawable, moves change nothing, and up or cancel restore the normal one. Returning
	 * false lets BackOnClick still receive the click.
	 */
	private class BackOnTouch implements View.OnTouchListener{

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			if (event.getAction()==MotionEvent.ACTION_DOWN){
				back.setBackgroundDrawable(Globals.drawableCache.get(R.drawable.back_pressed));
			} else 
				if (event.getAction()!=MotionEvent.ACTION_MOVE) {
					back.setBackgroundDrawable(Globals.drawableCache.get(R.drawable.back));
				}
			return false;
		}
	}
}
