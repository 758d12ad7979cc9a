/*
 * Three message states; Message2 matches them by name or by ordinal, so their order matters.
 */
package com.dramenia.thread;

public enum MessageStatus
{
	Normal, Sending, Fail
}
