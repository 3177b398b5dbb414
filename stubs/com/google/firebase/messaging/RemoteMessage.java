// Stand-in for Firebase (a push, link and analytics service, not rebuilt): no token, message or link arrives here.
package com.google.firebase.messaging;

import java.util.HashMap;
import java.util.Map;

/** A push message: its data, id and notification. */
public class RemoteMessage {
    private final Map<String, String> data;
    private final String messageId;
    private final Notification notification;

    public RemoteMessage(Map<String, String> data, String messageId, Notification notification) {
        this.data = data == null ? new HashMap<String, String>() : data;
        this.messageId = messageId;
        this.notification = notification;
    }

    public Map<String, String> getData() {
        return data;
    }

    public String getMessageId() {
        return messageId;
    }

    public Notification getNotification() {
        return notification;
    }

    public static class Notification {
        private final String title;
        private final String body;

        public Notification(String title, String body) {
            this.title = title;
            this.body = body;
        }

        public String getTitle() {
            return title;
        }

        public String getBody() {
            return body;
        }
    }
}
