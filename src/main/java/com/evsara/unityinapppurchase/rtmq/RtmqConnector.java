/*
 * Holds, for the whole process, the context, API token, udk and listener that RtmqService reads.
 * initialize must run once before getInstance. It builds the instance and starts the service at
 * once. Receivers call start again later to relaunch the service.
 */
package com.evsara.unityinapppurchase.rtmq;

import android.content.Context;
import android.content.Intent;

public class RtmqConnector {

    /**
     * Set only by initialize. getInstance throws while it is null.
     */
    private static RtmqConnector instance;

    private Context context;
    private String apiToken;
    private String udk;
    private RtmqListener listener;

    public RtmqConnector(Context context, String apiToken, String udk, RtmqListener listener) {
        this.context = context;
        this.apiToken = apiToken;
        this.udk = udk;
        this.listener = listener;
    }

    public static RtmqConnector getInstance() {
        if (instance == null)
            throw new RuntimeException("rtmq connector has not been initialized yet");

        return instance;
    }

    public static void initialize(Context context, String apiToken, String udk, RtmqListener listener) {
        if (instance != null)
            throw new RuntimeException("rtmq connector has already been initialized");

        instance = new RtmqConnector(context, apiToken, udk, listener);
        instance.start();
    }

    public Context getContext() {
        return context;
    }

    public String getApiToken() {
        return apiToken;
    }

    public String getUdk() {
        return udk;
    }

    public RtmqListener getListener() {
        return listener;
    }

    public void start() {
        Intent serviceIntent = new Intent(context, RtmqService.class);
        // If the service is already running, this only delivers another onStartCommand, which
        // connects only when not connected or connecting.
        context.startService(serviceIntent);
    }

}
