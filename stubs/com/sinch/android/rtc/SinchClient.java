// Stand-in for the Sinch client (see Sinch): once started it is reachable by its user id.
package com.sinch.android.rtc;

import com.sinch.android.rtc.calling.CallClient;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SinchClient {
    private static final Map<String, List<SinchClient>> STARTED = new HashMap<>();
    private final String userId;
    private final CallClient callClient;
    private boolean supportCalling;

    SinchClient(String userId) {
        this.userId = userId;
        this.callClient = new CallClient();
    }

    /** Push needs a server; in one process every started client is reached directly. */
    public void setSupportManagedPush(boolean enabled) {
    }

    public void setSupportCalling(boolean enabled) {
        supportCalling = enabled;
    }

    /** Started clients always listen here. */
    public void startListeningOnActiveConnection() {
    }

    public void start() {
        synchronized (STARTED) {
            List<SinchClient> clients = STARTED.get(userId);
            if (clients == null) STARTED.put(userId, clients = new ArrayList<>());
            if (!clients.contains(this)) clients.add(this);
        }
    }

    /** Listening ends with terminate here. */
    public void stopListeningOnActiveConnection() {
    }

    /** A terminated client is no longer reachable by its user id. */
    public void terminate() {
        synchronized (STARTED) {
            List<SinchClient> clients = STARTED.get(userId);
            if (clients != null) clients.remove(this);
        }
    }

    public CallClient getCallClient() {
        if (!supportCalling) throw new IllegalStateException("Calling is not enabled on this client");
        return callClient;
    }

    /** The call clients of the started clients of a user that take calls. */
    public static List<CallClient> startedCallClients(String userId) {
        List<CallClient> found = new ArrayList<>();
        synchronized (STARTED) {
            List<SinchClient> clients = STARTED.get(userId);
            if (clients != null) for (SinchClient c : clients) if (c.supportCalling) found.add(c.callClient);
        }
        return found;
    }
}
