/*
 * Lets callers ask an activity whether it is currently paused.
 */
package com.dranonia.carfaxforpolice;

public interface PausableActivity {
    boolean isPaused();
}
