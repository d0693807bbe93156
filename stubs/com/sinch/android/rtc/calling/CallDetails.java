// Stand-in for the details of a Sinch call (see com.sinch.android.rtc.Sinch): the error that ended it, if any.
package com.sinch.android.rtc.calling;

import com.sinch.android.rtc.SinchError;

public class CallDetails {
    SinchError error;

    CallDetails() {
    }

    public SinchError getError() {
        return error;
    }
}
