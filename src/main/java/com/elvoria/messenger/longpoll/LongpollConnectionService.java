/*
 * Runs one background thread that alternates between sending the head of a message queue through
 * the messages.send API call and waiting on a long poll server for updates. Each update is parsed
 * into a LongpollUpdate and handed to every registered Refreshable, and an incoming message can
 * also raise a system notification while both activities are in the background. Callers queue
 * messages with sendMessage, which cuts the current poll short, and stop the loop with kill.
 */
package com.elvoria.messenger.longpoll;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.elvoria.R;
import com.elvoria.messenger.api.ApiRequestHelper;
import com.elvoria.messenger.api.entity.ApiAttachment;
import com.elvoria.messenger.api.entity.ApiMessage;
import com.elvoria.messenger.gui.activities.DialogActivity;
import com.elvoria.messenger.gui.activities.WorkActivity;
import com.elvoria.messenger.util.Globals;
import com.elvoria.messenger.util.Net;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.LinkedBlockingQueue;

public class LongpollConnectionService 
{
	/** Thread that sends queued messages and polls the long poll server. */
	public Thread VKCThread = null;
	/**
	 * Listeners for each update; a copy-on-write set, so adding from other threads and removing
	 * during the loop in sendUpdate do not conflict.
	 */
	private Set<Refreshable> activities;
	private Context context;
	/**
	 * Messages waiting to be sent; the head is taken off only once the server has answered, so a
	 * request that throws leaves it to be tried again.
	 */
	private BlockingQueue<ApiMessage> sendQueue;
	/**
	 * Volatile because kill writes it from another thread while run reads it at the top of every
	 * pass.
	 */
	private volatile boolean isThreadKilled = false;
	private NotificationManager mNM;

	
	/**
	 * Keeps the open poll connection and its streams in fields so interrupt, called from another
	 * thread, can close them.
	 */
	class VKCommunicator extends Thread
	{
	    private HttpURLConnection urlConnection;
	    private InputStream inStream;
	    private BufferedReader inReader;
	    /**
	     * Starts at -1 so the first send never waits: the current time minus -1 is far above 2000.
	     */
	    private long lastMessageSent = -1;
	    
	    @Override
	    public void interrupt() 
	    {
	    	if (sendQueue.size() == 1) // Only break the current poll for the first queued message
	    	{		
	    		try
	    		{
	    			// Closing the connection makes the blocking readLine in run fail, and
	    			// super.interrupt also breaks a Thread.sleep, so the loop moves on to the send
	    			// step.
	    			urlConnection.disconnect();
	    			inStream.close();
	    			inReader.close();
	    		} catch (Exception e) { }
	    		
	    		super.interrupt(); //Interrupt thread
	    	}
	    }
	    
	    public VKCommunicator() 
	    {
			super();
			
			// Starts the thread inside the constructor, so the outer fields it reads must already
			// be set when it is created.
			start();
		}
	    
		private LongpollServer getLongpollServer() 
		{
			LongpollServer lps = null;

			try 
			{
				String lpServer = Net.request(ApiRequestHelper.buildApiRequest("messages.getLongPollServer", null));
				// Drops the first twelve characters and the last one of the response before
				// parsing; any failure, including a network error or a too-short response, leaves
				// null, and run fetches again on a later pass.
				lps = LongpollServer.fromJson(lpServer.substring(12, lpServer.length()-1));
			} catch (Exception e) { }

			return lps;
		}
		
	    @Override
	    public void run() 
	    {
	        LongpollServer lps = getLongpollServer();
	        
	        while (!isThreadKilled) 
	        {
	        	//Sending message
	        	try
	        	{
	        		// peek leaves the message at the head, so an exception before the poll below
	        		// keeps it queued for the next pass.
	        		ApiMessage am = sendQueue.peek();
	        		if (am != null)
	        		{
	        			// If the previous send was under 2000 ms ago it sleeps a full 2000 ms, not
	        			// just the remainder.
	        			if (System.currentTimeMillis() - lastMessageSent < 2000)
	        				Thread.sleep(2000);
	        			
	        			HashMap<String, String> hm = new HashMap<String, String>();
	        			
	        			// A chat id of 0 sends to a single user by uid; any other value sends to
	        			// that chat.
	        			if (am.getChatId() == 0)
	        				hm.put("uid", String.valueOf(am.getUid()));
	        			else
	        				hm.put("chat_id", String.valueOf(am.getChatId()));
	        			
	        			hm.put("message", am.getBody());
	        			hm.put("guid", String.valueOf(am.getGuid()));
	        			if (am.getGeo() != null)
	        			{
	        				hm.put("lat", String.valueOf(am.getGeo().getLatitude()));
	        				hm.put("long", String.valueOf(am.getGeo().getLongitude()));
	        			}

	        			if (am.isHaveAttachments()) 
	        			{
	        				// While images are still pending (count not 0) nothing is sent and the
	        				// message stays at the head, checked again on the next pass.
	        				if (am.getImagesToSend() == 0) 
	        				{
	        					if (am.getAttachments() != null && am.getAttachments().length > 0) 
	        					{
	        						StringBuilder sb = new StringBuilder();
	        						// Builds a comma-separated list, e.g. owner 5 with photos 7
	        						// and 8 gives "photo5_7,photo5_8" once the trailing comma is
	        						// removed.
	        						for (ApiAttachment attachment : am.getAttachments()) 
	        						{
	        							sb.append("photo");
	        							sb.append(attachment.getPhotoObject().getOwnerId());
	        							sb.append("_");
	        							sb.append(attachment.getPhotoObject().getPid());
	        							sb.append(",");
	        						}
	        						sb.replace(sb.length()-1, sb.length(), "");
	        						hm.put("attachment", sb.toString());
	        					}

	        					String tmp;
	        					tmp = Net.request(ApiRequestHelper.buildApiRequest("messages.send", hm));
	        					sendQueue.poll(); // answered: a refused message is not sent again
	        					// If parsing fails here the message is already off the queue but
	        					// is not recorded in sentMessages.
	        					int mid = Integer.parseInt(tmp.substring(12, tmp.length()-1)); // cause it is only mid number.
	        					Globals.sentMessages.put(mid, am);
	        					lastMessageSent = System.currentTimeMillis();
	        				}
	        			} 
	        			else 
	        			{
	        				String tmp;
	        				tmp = Net.request(ApiRequestHelper.buildApiRequest("messages.send", hm));
	        				Log.d("vkm-chat",tmp);
	        				sendQueue.poll(); // answered: a refused message is not sent again
	        				int mid = Integer.parseInt(tmp.substring(12, tmp.length()-1)); // cause it is only mid number.
	        				Globals.sentMessages.put(mid, am);
	        				lastMessageSent = System.currentTimeMillis();
	        			}
	        		}

	        	} catch (Exception e) {}

	        	LongpollAnswer lpa = null;
	        	try 
	        	{
	        		if (lps == null) // the first fetch failed, e.g. with no network: fetch it again
	        			lps = getLongpollServer();
	        		URL url = null;
	        		try 
	        		{
	        			// The last argument is 25 with an empty queue and 1 when messages wait; if
	        			// lps is still null, the exception leaves url null.
	        			url = new URL(ApiRequestHelper.buildLongPollRequest(lps.getKey(), lps.getServer(), lps.getTs(), (sendQueue.size() == 0 ? 25 : 1)));
	        		} catch (Exception e) { }
	        	
	        		String lpaString = null;
	        		try
	        		{
	        			// Assigned to fields, not locals, so interrupt can close them while
	        			// readLine blocks.
	        			urlConnection = (HttpURLConnection) url.openConnection();
	        			inStream = new BufferedInputStream(urlConnection.getInputStream());
	        			inReader = new BufferedReader(new InputStreamReader(inStream));
	        			StringBuilder sb = new StringBuilder();
	        			String inputLine;
	        			while ((inputLine = inReader.readLine()) != null)
	        				sb.append(inputLine);
	        			lpaString = sb.toString();
	        			Log.d("vkmdebug", lpaString);
	        		} catch (Exception e1)
	        		{
	        			// Also reached when the url could not be built; wait before the next attempt
	        			Thread.sleep(5000);
	        		} finally 
	        		{
	        			try
	        			{
	        				if (inReader != null)
	        					inReader.close();
	        				urlConnection.disconnect();
	        				inStream.close();
	        			} catch (Exception e2) {  }
	        		}

	        		// After a failed read lpaString is null, Gson returns null, and the exception
	        		// from getFailed is swallowed by the outer catch, so the loop just runs again.
	        		lpa = LongpollAnswer.fromJson(lpaString);
	        		// A failed answer fetches a fresh server and, through continue, skips the ts
	        		// update.
	        		if (lpa.getFailed() > 0)
	        		{
	        			lps = getLongpollServer();
	        			continue;
	        		}
	        		for (Object[] update : lpa.getUpdates()) 
	        		{
	        			// Gson reads untyped JSON numbers as Double, hence the cast through double
	        			// to get the event code.
	        			int uc = (int) ((double)((Double)update[0]));

	        			switch(uc) 
	        			{
	        			case 3: //DROP_FLAGS
	        				sendUpdate(LongpollAnswer.dropFlagsUpdate(update));
	        				break;
	        			case 4: //NEW MESSAGE
	        				// Checks flags[1], the bit worth 2: only a message with that bit clear
	        				// raises a notification; the update is parsed a second time for
	        				// dispatch.
	        				if (!LongpollAnswer.newMessageUpdate(update).getFlags()[1])
	        					showNewMessageNotification(); 
	        				sendUpdate(LongpollAnswer.newMessageUpdate(update));
	        				break;
	        			case 61: // User begin enter text on keyboard.
	        				sendUpdate(LongpollAnswer.textEnterBegin(update));
	        				break;
	        			default:
	        				break;
	        			}
	        		}

	        		// Stores the returned ts so the next request is built with the latest value.
	        		lps.setTs(lpa.getTs()); //store last version

	        	} catch (Exception e) 
	        	{
	        	}

	        }
	    }
	}
	
	//This method can send update to all activity, that we watching for.
	private void sendUpdate(LongpollUpdate lpu) 
	{
		// Runs on the poll thread, not the UI thread; null entries are removed, which the
		// copy-on-write set allows during iteration.
		for (Refreshable a : activities) 
		{
			if (a == null)
			{
				activities.remove(a);
				continue;
			}
			a.refresh(lpu);
		}
	}
	
	/** This show notification */
	private void showNewMessageNotification() 
	{
		// Notifies only when both activities report being in the background.
		if (WorkActivity.isInBackground && DialogActivity.isInBackground) 
		{
			NotificationManager mNotificationManager =
					(NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);


			Notification notification = new Notification(R.drawable.icon, context.getString(R.string.new_messages), System.currentTimeMillis());

			notification.defaults |= Notification.DEFAULT_VIBRATE;
			notification.defaults |= Notification.DEFAULT_SOUND;

			notification.ledARGB = android.graphics.Color.RED;
			notification.ledOnMS = 1000;
			notification.ledOffMS = 1000;
			notification.flags |= Notification.FLAG_SHOW_LIGHTS;


			Intent notifyIntent = new Intent(context, WorkActivity.class);		
			PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notifyIntent, 0);
			notification.setLatestEventInfo(context, context.getString(R.string.app_name), context.getString(R.string.new_messages), contentIntent);

			// A fixed id, so each new notification replaces the previous one instead of adding
			// another.
			mNotificationManager.notify(98765678, notification);
		}
	}

	public LongpollConnectionService(Context context) 
	{
		this.context = context;
		this.activities = new CopyOnWriteArraySet<Refreshable>();
		this.sendQueue = new LinkedBlockingQueue<ApiMessage>();
		// Created last because its constructor starts the thread, which reads activities and
		// sendQueue at once.
		this.VKCThread = new VKCommunicator();
	}

	public void addActivity(Refreshable act) 
	{
		this.activities.add(act);
	}

	public void removeActivity(Refreshable act) 
	{
		this.activities.remove(act);
	}

	public void sendMessage(ApiMessage apiMessage) 
	{
		this.sendQueue.add(apiMessage);
		// Every call reaches interrupt, which only breaks the poll when this message is the single
		// one queued.
		VKCThread.interrupt();
	}

	public String printQueue() 
	{
		// With "hi" and "ok" queued the result is "[hi;ok;]".
		Iterator<ApiMessage> it = sendQueue.iterator();
		StringBuilder sb = new StringBuilder();
		sb.append("[");
		while (it.hasNext()) 
		{
			ApiMessage tmp = it.next();
			sb.append(tmp.getBody());
			sb.append(";");
		}
		sb.append("]");

		return sb.toString();
	}
	
	public void kill() 
	{
		// The loop checks the flag only at the top of each pass, so the thread ends after its
		// current send and poll finish.
		isThreadKilled = true;
	}
}
