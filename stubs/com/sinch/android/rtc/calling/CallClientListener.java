// Stand-in for the Sinch call client listener (see com.sinch.android.rtc.Sinch).
package com.sinch.android.rtc.calling;

public interface CallClientListener {
    void onIncomingCall(CallClient callClient, Call call);
}
