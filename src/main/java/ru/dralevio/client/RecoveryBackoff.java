/*
 * Tracks one pending retry time, with Long.MAX_VALUE meaning none is scheduled; defer sets it,
 * takeDue consumes it once reached, and reset clears it and the failure count.
 */
package ru.dralevio.client;

final class RecoveryBackoff {
    private int failures;
    private long next=Long.MAX_VALUE;

    synchronized void reset(){
        failures=0;
        next=Long.MAX_VALUE;
    }

    // Delay doubles from 30 s up to 120 s; ignored while a retry is already scheduled
    synchronized void defer(long nowMillis){
        if(next!=Long.MAX_VALUE)return;
        long delay=30_000L<<Math.min(failures,2);
        // Capped at 3 so the shift above stays at most 2.
        failures=Math.min(failures+1,3);
        next=nowMillis+delay;
    }

    synchronized boolean takeDue(long nowMillis){
        if(next==Long.MAX_VALUE||nowMillis<next)return false;
        next=Long.MAX_VALUE;
        return true;
    }

    synchronized long delayRemaining(long nowMillis){
        return next==Long.MAX_VALUE?0:Math.max(0,next-nowMillis);
    }
}
