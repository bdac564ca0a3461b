/*
 * Receives the unicast, broadcast and inbox messages that RtmqService forwards from the RTMQ
 * client.
 */
package com.evsara.unityinapppurchase.rtmq;

import ir.quavilin.rtmq.connector.model.RtmqMessage;

import java.util.List;

public interface RtmqListener {
    void onRtmqUnicastEvent(RtmqMessage message);
    void onRtmqBroadcastEvent(RtmqMessage message);
    void onRtmqGotInboxEvent(List<RtmqMessage> inbox);
}
