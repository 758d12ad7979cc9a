/*
 * Declares the four states a conversation can take, in fixed order.
 */
package com.dramenia.thread;

public enum ConversationStatus
{
	Normal, HasFail, PureFail, PureSending
}
