/*
 * Message model whose id and notification are mapped by Gson, plus an int isRead flag. equals,
 * hashCode and toString all use the same three fields, and Intrinsics.areEqual gives null-safe
 * field comparison in equals.
 */
package app.model;
import com.google.gson.annotations.SerializedName;

import com.google.gson.annotations.SerializedName;

import kotlin.jvm.internal.Intrinsics;

public final class MessageData {
	@SerializedName("id")
	private String messageId;
	
	@SerializedName("notification")
	private Notification notification;
	
	public int isRead;
	
	public MessageData()
	{
		this.messageId = null;
		// Starts with a non-null Notification, so getNotification returns null only after
		// setNotification(null).
		this.notification = new Notification(null, null, null, 7);
		this.isRead = 0;
	}

	public final String getMessageId() {
		return messageId;
	}

	public final Notification getNotification() {
		return notification;
	}

	public final void setMessageId(String messageId) {
		this.messageId = messageId;
	}

	public final void setNotification(Notification notification) {
		this.notification = notification;
	}

	@Override
	public boolean equals(Object other) {
		if(this == other) return true;
		if(!(other instanceof MessageData)) return false;
		MessageData rhs = (MessageData)other;
		if(!Intrinsics.areEqual(this.messageId, rhs.messageId))
			return false;
		if(!Intrinsics.areEqual(this.notification, rhs.notification))
			return false;
		if(this.isRead != rhs.isRead)
			return false;
		return true;
	}

	@Override
	public int hashCode() {
		int result = 0;
		// Combines the same fields equals compares, with a multiplier of 31 and 0 for null; for
		// example, a null id and null notification with isRead 1 give a hash of 1.
		result = 31 * result + (messageId == null ? 0 : messageId.hashCode());
		result = 31 * result + (notification == null ? 0 : notification.hashCode());
		result = 31 * result + isRead;
		return result;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("MessageData(id=");
		sb.append(this.messageId);
		sb.append(", notification=");
		sb.append(this.notification);
		sb.append(", isRead=");
		sb.append(this.isRead);
		sb.append(')');
		return sb.toString();
	}
}
