// Stand-in for the Sinch calling service: connects the clients of one process by user id.
package com.sinch.android.rtc;

public class Sinch {

    private Sinch() {
    }

    public static SinchClientBuilder getSinchClientBuilder() {
        return new SinchClientBuilder();
    }
}
