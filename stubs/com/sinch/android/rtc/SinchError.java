// Stand-in for a Sinch error (see Sinch): why a call ended.
package com.sinch.android.rtc;

public class SinchError {
    private final String message;

    public SinchError(String message) {
        this.message = message;
    }

    @Override
    public String toString() {
        return message;
    }
}
