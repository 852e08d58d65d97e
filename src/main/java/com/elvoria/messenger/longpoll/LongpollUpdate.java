/*
 * Holds one parsed long poll event: the event code plus message id, user id, flags, time, subject,
 * text, an attachment marker and the self value, with setFlags turning the numeric flag mask into
 * an array of booleans.
 */
package com.elvoria.messenger.longpoll;

import java.util.Arrays;

public class LongpollUpdate 
{
	private int eventCode;
	private int mid;
	private int uid;
	private boolean[] flags;
	private long timestamp;
	private String subject;
	private String text;
	private boolean haveAttachments;
	private int self;

	public void setSelf(int self) {
		this.self = self;
	}
	
	public int getSelf() {
		return self;
	}
	
	public void setEventCode(int eventCode) {
		this.eventCode = eventCode;
	}

	public void setMid(int mid) {
		this.mid = mid;
	}
	
	public void setUid(int uid) {
		this.uid = uid;
	}
	
	public void setAttachments(boolean attachments) {
		this.haveAttachments = attachments;
	}
	
	public boolean getAttachments() {
		return haveAttachments;
	}

	public void setFlags(int flags) 
	{
		// Strip the high flag bits, then decode the remaining ten bits
		if (flags >= 16384)
			flags -= 16384;
		if (flags >= 8192)
			flags -= 8192;
		if (flags >= 4096)
			flags -= 4096;
		if (flags >= 2048)
			flags -= 2048;
		if (flags >= 1024)
			flags -= 1024;

		// Replaced by a new ten-element array on each call; getFlags returns this array itself,
		// not a copy.
		this.flags = new boolean[10];

		// flags[j] is the bit worth 2 to the power j: for 17 the loop sets flags[4] and flags[0]
		// and leaves the rest false, and a negative input leaves all ten false.
		for (int i=512, j=9; i>=1; i /= 2, j--)
		{
			if (flags - i >= 0) 
			{
				this.flags[j] = true;
				flags -= i;
			}
			else 
			{
				this.flags[j] = false;
			}
		}

	}

	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	public void setText(String text) {
		this.text = text;
	}
	
	public int getEventCode() {
		return eventCode;
	}

	public int getMid() {
		return mid;
	}
	
	public int getUid() {
		return uid;
	}
	
	public boolean[] getFlags() {
		return flags;
	}

	public long getTimestamp() {
		return timestamp;
	}

	public String getSubject() {
		return subject;
	}
	
	public String getText() {
		return text;
	}

	@Override
	public String toString() {
		return "LongpollUpdate{" +
				"eventCode=" + eventCode +
				", mid=" + mid +
				", uid=" + uid +
				", flags=" + Arrays.toString(flags) +
				", timestamp=" + timestamp +
				", subject='" + subject + '\'' +
				", text='" + text + '\'' +
				", haveAttachments=" + haveAttachments +
				", self=" + self +
				'}';
	}
}
