// Stand-in for a Sinch push payload (see Sinch); no push is sent in one process.
package com.sinch.android.rtc;

public interface PushPair {
}
