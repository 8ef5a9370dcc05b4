/*
 * Lets one refresh run at a time: begin returns 0 while busy, else a new ticket; invalidate
 * advances the revision, so finish with an older ticket returns false.
 */
package ru.dralevio.client;

final class RefreshOwnership {
    private int revision;
    private boolean busy;

    synchronized int begin(){
        if(busy)return 0;
        busy=true;
        return ++revision;
    }

    synchronized boolean current(int ticket){
        return busy&&ticket==revision;
    }

    synchronized boolean finish(int ticket){
        if(!current(ticket))return false;
        busy=false;
        return true;
    }

    synchronized void invalidate(){
        revision++;
        busy=false;
    }
}
