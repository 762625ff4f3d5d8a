// Stand-in for the carrier's handset API (com.sprintpcs.util), which no registry serves.
// Parts that watch the handset's state implement it; the stand-in never fires events.
package com.sprintpcs.util;

public interface SystemEventListener {
    void systemEvent(String key, String value);
}
