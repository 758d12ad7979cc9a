package com.dramenia.thread;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One message of a Conversation, read from its JSON object: thread id ("thread_id" or
 * "threadId"), date ("date", epoch seconds or milliseconds) and status ("status", a
 * MessageStatus name or its number; Normal when absent).
 */
public class Message2
{
	public String threadId;
	public Date date;
	public MessageStatus status = MessageStatus.Normal;

	public Message2(JSONObject o) throws JSONException
	{
		this.threadId = o.has("thread_id") ? o.getString("thread_id") : o.optString("threadId", null);
		if (o.has("date"))
		{
			long t = o.getLong("date");
			// Values this small are seconds, not milliseconds.
			this.date = new Date(t < 100000000000L ? t * 1000 : t);
		}
		String s = o.optString("status", "");
		for (MessageStatus m : MessageStatus.values())
		{
			if (m.name().equalsIgnoreCase(s) || String.valueOf(m.ordinal()).equals(s))
			{
				this.status = m;
			}
		}
	}
}
