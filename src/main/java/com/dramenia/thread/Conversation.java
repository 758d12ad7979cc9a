/*
 * Builds one message thread from a JSON array by parsing each element into a Message2 and skipping
 * any element that throws JSONException. The first and last parsed messages and the thread id are
 * taken from the ends of the list, and the thread status comes from the parsed messages' statuses.
 * Sorting with compareTo puts the thread with the newest last message first.
 */
package com.dramenia.thread;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class Conversation implements Comparable
{
	public String className = Conversation.class.getSimpleName();

	/**
	 * Copied from the first parsed message and left null when no element parses.
	 */
	public String threadId; // 给自己看的
	public Message2 first;
	public Message2 last;
	public List messages = new ArrayList();
	public ConversationStatus status = ConversationStatus.Normal;

	public Conversation(JSONArray data) throws Exception
	{
		for (int i = 0; i < data.length(); i++)
		{
			try
			{
				Message2 msg = new Message2(data.getJSONObject(i));
				// One failed message is enough to mark the whole thread HasFail, even if it is not
				// the last one.
				if (msg.status == MessageStatus.Fail)
				{
					// 只要其中的任意一条消息异常，整个会话就标记为异常
					this.status = ConversationStatus.HasFail;
				}
				this.messages.add(msg);
			}
			catch (JSONException ex)
			{
				ex.printStackTrace();
			}
		}

		// first, last and threadId stay null when every element failed to parse, and compareDate
		// reads last.
		if (!messages.isEmpty())
		{
			this.first = (Message2) messages.get(0);
			this.last = (Message2) messages.get(messages.size() - 1);
			this.threadId = this.first.threadId;

			// 针对一条消息的首尾会话进行特殊处理
			if (messages.size() == 1)
			{
				// A lone message replaces HasFail with PureFail, or sets PureSending; any other
				// status on a lone message leaves the status as set above.
				if (((Message2) (messages.get(0))).status == MessageStatus.Fail)
				{
					this.status = ConversationStatus.PureFail;
				}
				else if (((Message2) (messages.get(0))).status == MessageStatus.Sending)
				{
					this.status = ConversationStatus.PureSending;
				}
			}
		}
	}

	public int compareDate(Conversation other)
	{
		Date myLast = this.last.date;
		Date hisLast = other.last.date;

		// A null date on either side makes the two threads compare as equal.
		if (hisLast != null && myLast != null)
		{
			if (!myLast.equals(hisLast))
			{
				// The later date sorts first: if this thread's last message is newer, -1 puts it
				// ahead of the other one.
				return myLast.after(hisLast) ? -1 : 1;
			}
			else
			{
				return 0;
			}
		}
		else
		{
			return 0;
		}
	}

	@Override
	public int compareTo(Object another)
	{
		Conversation other = (Conversation) another;
		return this.compareDate(other);
	}

	public Message2 getMessage(int position)
	{
		// Out-of-range positions, including any position on an empty list, return null instead of
		// throwing.
		if (position < 0 || position > messages.size() - 1)
		{
			return null;
		}
		else
		{
			return (Message2) messages.get(position);
		}
	}

	public void removeMessage(int position)
	{
		if (position < 0 || position > messages.size() - 1)
		{
			return;
		}
		else
		{
			this.messages.remove(position);
		}
	}
}
