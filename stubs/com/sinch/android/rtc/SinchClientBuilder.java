// Stand-in for the Sinch client builder (see Sinch); the key, secret and host reach no server here.
package com.sinch.android.rtc;

import android.content.Context;

public class SinchClientBuilder {
    private String userId;

    SinchClientBuilder() {
    }

    public SinchClientBuilder context(Context context) {
        return this;
    }

    public SinchClientBuilder userId(String userId) {
        this.userId = userId;
        return this;
    }

    public SinchClientBuilder applicationKey(String key) {
        return this;
    }

    public SinchClientBuilder applicationSecret(String secret) {
        return this;
    }

    public SinchClientBuilder environmentHost(String host) {
        return this;
    }

    public SinchClient build() {
        return new SinchClient(userId);
    }
}
