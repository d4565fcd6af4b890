/*
 * Stand-in for the Awareness API's fence state, which no registry serves: read from the extras of
 * the intent that a fence sends. An intent that carries no fence gives a null key.
 */
package com.google.android.gms.awareness.fence;

import android.content.Intent;

public class FenceState {
    // 0 unknown, 1 false, 2 true
    private final int currentState;
    private final long lastFenceUpdateTimeMillis;
    private final String fenceKey;

    private FenceState(int currentState, long lastFenceUpdateTimeMillis, String fenceKey) {
        this.currentState = currentState;
        this.lastFenceUpdateTimeMillis = lastFenceUpdateTimeMillis;
        this.fenceKey = fenceKey;
    }

    public static FenceState extract(Intent intent) {
        return new FenceState(intent.getIntExtra("fence_state", 0),
                intent.getLongExtra("fence_update_time", 0), intent.getStringExtra("fence_key"));
    }

    public int getCurrentState() {
        return currentState;
    }

    public long getLastFenceUpdateTimeMillis() {
        return lastFenceUpdateTimeMillis;
    }

    public String getFenceKey() {
        return fenceKey;
    }
}
