// Stand-in for a Sinch call (see com.sinch.android.rtc.Sinch): one side of a call; events reach the main looper.
package com.sinch.android.rtc.calling;

import android.os.Handler;
import android.os.Looper;

import com.sinch.android.rtc.SinchError;

import java.util.ArrayList;
import java.util.List;

public class Call {
    static final int PROGRESSING = 0, ESTABLISHED = 1, ENDED = 2;
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private final List<CallListener> listeners = new ArrayList<>();
    /** For an incoming call the caller's side, else null. */
    private final Call caller;
    /** For an outgoing call its incoming sides, one per started client of the callee. */
    private final List<Call> legs = new ArrayList<>();
    private final CallDetails details = new CallDetails();
    private boolean established, ended;

    Call(Call caller) {
        this.caller = caller;
        if (caller != null) caller.legs.add(this);
    }

    public void addCallListener(CallListener listener) {
        listeners.add(listener);
    }

    public CallDetails getDetails() {
        return details;
    }

    /** Answers an incoming call: both sides are established, the callee's other clients stop ringing. */
    public void answer() {
        if (caller == null || ended || established) return;
        for (Call leg : new ArrayList<>(caller.legs)) if (leg != this) leg.end(null);
        established = caller.established = true;
        fire(ESTABLISHED);
        caller.fire(ESTABLISHED);
    }

    /** Ends the call on both sides. */
    public void hangup() {
        Call outgoing = caller == null ? this : caller;
        outgoing.end(null);
        for (Call leg : outgoing.legs) leg.end(null);
    }

    void end(String error) {
        if (ended) return;
        ended = true;
        if (error != null) details.error = new SinchError(error);
        fire(ENDED);
    }

    void fire(final int event) {
        post(new Runnable() {
            @Override
            public void run() {
                for (CallListener l : new ArrayList<>(listeners)) {
                    if (event == PROGRESSING) l.onCallProgressing(Call.this);
                    else if (event == ESTABLISHED) l.onCallEstablished(Call.this);
                    else l.onCallEnded(Call.this);
                }
            }
        });
    }

    static void post(Runnable r) {
        MAIN.post(r);
    }
}
