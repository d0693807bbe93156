// Replacement of the Firebase Realtime Database client's ServerValue, written for this project:
// a write turns this placeholder, wherever it sits in the value, into the current epoch ms (a Long).
package com.google.firebase.database;

import java.util.Collections;
import java.util.Map;

public class ServerValue {
    public static final Map<String, String> TIMESTAMP = Collections.singletonMap(".sv", "timestamp");
}
