/*
 * Serializes a Tracker with one Gson kept for the sender's lifetime, and writes the text to the
 * debug log.
 */
package com.kakao.ad.adid;

import com.google.gson.Gson;
import com.kakao.ad.common.json.Tracker;
import com.kakao.ad.log.AdLog;

/**
 * Sends tracker messages. The ad server is not part of this build (an ad service), so a message is only
 * turned into its JSON and logged.
 */
public final class EventSender {
    private final Gson gson = new Gson();

    public void send(Tracker tracker) {
        AdLog.debug$default(AdLog.INSTANCE, "Event: " + gson.toJson(tracker), null, 2, null);
    }
}
