package com.elvoria.messenger.json;

import java.io.StringWriter;

/**
 * A JSONStringer is an appropriate class to build simple flexible
 * JSON text. It can't produce pretty-printed text, only straight condensed 
 * JSON text.
 * <p>
 * A JSONStringer internally uses a StringWriter and an instance of 
 * JSONWriter to produce text. 
 */
public class JSONStringer extends JSONWriter 
{
	/**
	 * Make a fresh JSONStringer. It can be used to build one JSON text.
	 */
	public JSONStringer() 
	{
		// The StringWriter here is what toString reads back.
		super(new StringWriter());
	}

	/**
	 * Return the JSON text, or null if the text is not yet complete.
	 *
	 * @return The JSON text.
	 */
	@Override
	public String toString() 
	{
		// Only mode 'd' yields the text; any other mode returns null, so partial JSON is never
		// handed out.
		return mode == 'd' ? writer.toString() : null;
	}
}
