package com.elvoria.messenger.longpoll;

import android.util.Log;

import com.google.gson.annotations.SerializedName;
import com.elvoria.messenger.util.Globals;

/**
 * Gson target for one long poll answer; each update row is read as a loose Object[] by index.
 */
public class LongpollAnswer 
{
    @SerializedName("ts")
    private int ts;
    @SerializedName("failed")
    private int failed;
    @SerializedName("updates")
    private Object[][] updates;

    
    public void setFailed(int failed) {
		this.failed = failed;
	}
    
    public int getFailed() {
		return failed;
	}
	
	public int getTs() {
	    return ts;
	}

	public Object[][] getUpdates() {
        return updates;
    }

	/**
	 * Convert JSON object to LongpollAnswer object
	 * 
	 * @param json JSON text of a long poll answer
	 * 
	 * @return LongpollAnswer
	 */
    public static LongpollAnswer fromJson(String json) 
    {
        // Fields absent from the JSON stay 0 or null; a null input gives a null result.
        return Globals.gson.fromJson(json, LongpollAnswer.class);
    }
    
	/**
	 * Convert Object[] to LongpollUpdate object. Used when update is a new message.
	 * 
	 * @param fields Object array representation
	 * 
	 * @return LongPollUpdate
	 */
    public static LongpollUpdate newMessageUpdate(Object[] fields) 
    {
    	// A bad cast or short array is logged and the partly filled update is still returned, so
    	// flags may stay null.
    	LongpollUpdate tmp = new LongpollUpdate();
    	
    	try 
    	{
	    	tmp.setEventCode(4);
	    	// Gson reads untyped JSON numbers as Double, so each is unboxed and then narrowed;
	    	// index 0 holds the event code.
	    	tmp.setMid((int)((double)((Double)fields[1])));
	    	tmp.setFlags((int)((double)((Double)fields[2])));
	    	tmp.setUid((int)((double)((Double)fields[3])));
	    	tmp.setTimestamp((long)((double)((Double)fields[4])));
	    	tmp.setSubject((String)fields[5]);
	    	tmp.setText((String)fields[6]);
	    	// Any element past index 6 only marks that attachments exist; their content is not
	    	// read.
	    	if (fields.length > 7)
	    		tmp.setAttachments(true);
    	} 
    	catch (Exception e) 
    	{
			Log.d("vkmdebug", "", e);
		}
    	
    	return tmp;
    }
    
	/**
	 * Convert Object[] to LongpollUpdate object. Used when message flags are changed.
	 * 
	 * @param fields Object array representation
	 * 
	 * @return LongPollUpdate
	 */
    public static LongpollUpdate dropFlagsUpdate(Object[] fields) 
    {
    	LongpollUpdate tmp = new LongpollUpdate();
    	
    	try 
    	{
	    	tmp.setEventCode(3); //3 is a DROP_FLAGS event code
	    	tmp.setMid((int)((double)((Double)fields[1])));
	    	tmp.setFlags((int)((double)((Double)fields[2])));
	    	tmp.setUid((int)((double)((Double)fields[3])));
    	} catch (Exception e) 
    	{
			Log.d("vkmdebug", "", e);
		}
    	
    	return tmp;
    }
    
	/**
	 * Convert Object[] to LongpollUpdate object. Used when a user begins entering text.
	 * 
	 * @param fields Object array representation
	 * 
	 * @return LongPollUpdate
	 */
    public static LongpollUpdate textEnterBegin(Object[] fields) 
    {
    	LongpollUpdate tmp = new LongpollUpdate();
    	
    	try 
    	{
	    	// Here index 1 is the uid and index 2 is stored as self, unlike the message events
	    	// where index 1 is the mid.
	    	tmp.setEventCode(61);
	    	tmp.setUid((int)((double)((Double)fields[1])));
	    	tmp.setSelf((int)((double)((Double)fields[2])));
    	} catch (Exception e) 
    	{
			Log.d("vkmdebug", "", e);
		}
    	
    	return tmp;
    }
    
    @Override
    public String toString() 
    {
    	StringBuilder sb = new StringBuilder();
    	sb.append("LongpollAnswer: \n");
    	sb.append("ts: "); sb.append(ts); sb.append("\n"); 
    	sb.append("updates: \n");
    	// Requires updates to be non-null.
    	for (Object[] row : updates) 
    	{
    		sb.append("[\n");
    		sb.append("\t[");
    		for (int j=0; j<row.length; j++) 
    		{
    			Object x = row[j];
    			sb.append(x);
    			if (j!=row.length-1)
    				sb.append(", ");
    			else
    				sb.append("]\n");
    		}
    	}
    	sb.append("]\n");
    	
    	return sb.toString();
    }
}
