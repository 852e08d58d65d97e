package com.elvoria.messenger.json;

import java.io.Writer;

/**
 * Base of JSONStringer: the writer the text goes to and the mode, 'i' until the text is done
 * ('d').
 */
public class JSONWriter
{
	protected char mode;

	protected Writer writer;

	public JSONWriter(Writer w)
	{
		this.mode = 'i';
		// The writer is kept as given; this class never closes it.
		this.writer = w;
	}
}
