// Stand-in for the Sinch call client (see com.sinch.android.rtc.Sinch): places calls by user id.
package com.sinch.android.rtc.calling;

import com.sinch.android.rtc.SinchClient;

import java.util.ArrayList;
import java.util.List;

public class CallClient {
    private final List<CallClientListener> listeners = new ArrayList<>();

    public void addCallClientListener(CallClientListener listener) {
        listeners.add(listener);
    }

    /** Rings every started client of the callee; with none the call ends with an error. */
    public Call callUser(String calleeId) {
        final Call call = new Call(null);
        List<CallClient> callees = SinchClient.startedCallClients(calleeId);
        if (callees.isEmpty()) {
            call.end("User " + calleeId + " is not available");
            return call;
        }
        for (final CallClient callee : callees) {
            final Call leg = new Call(call);
            Call.post(new Runnable() {
                @Override
                public void run() {
                    for (CallClientListener l : new ArrayList<>(callee.listeners)) l.onIncomingCall(callee, leg);
                }
            });
        }
        call.fire(Call.PROGRESSING);
        return call;
    }
}
