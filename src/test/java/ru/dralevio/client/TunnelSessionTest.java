/*
 * Tests two pieces of client state under Robolectric: TunnelSession's static hand-off slot and
 * published state, and TransportStore's stored transport choices and per-endpoint failure memory.
 * TunnelSession state is static and outlives each test, so the @After hook empties the slot and
 * publishes STOPPED.
 */
package ru.dralevio.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.util.Collections;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TunnelSessionTest {
    @After
    public void reset() {
        TunnelSession.clearPending();
        // The state loop below leaves whichever enum value it published last, so this puts the
        // session back to STOPPED with nothing attached.
        TunnelSession.publish(TunnelSession.State.STOPPED, "", null);
    }

    @Test
    public void requestIsTakenOnceAndStatesTellActivity() {
        TunnelSession.Request request = new TunnelSession.Request("source", "", RoutingPolicy.full(),
                false, ConnectionMode.AUTO);
        TunnelSession.offer(request);
        // take() hands out an offered request once and leaves the slot empty, and clearPending
        // drops an offered request that nobody has taken.
        assertSame(request, TunnelSession.take());
        assertNull(TunnelSession.take());
        TunnelSession.offer(request);
        TunnelSession.clearPending();
        assertNull(TunnelSession.take());

        for (TunnelSession.State state : TunnelSession.State.values()) {
            TunnelSession.publish(state, state.name(), null);
            // Only STOPPED and ERROR count as inactive; every other value of the enum must report
            // active().
            assertEquals(state != TunnelSession.State.STOPPED && state != TunnelSession.State.ERROR,
                    TunnelSession.current().active());
        }
    }

    @Test
    public void transportChoicesAndEndpointMemorySurviveAndPrune() {
        Context context = RuntimeEnvironment.getApplication();
        TransportStore store = new TransportStore(context);
        assertFalse(store.compatibility());
        assertEquals(ConnectionMode.AUTO, store.mode());
        assertTrue(store.save(true));
        assertTrue(store.mode(ConnectionMode.RESERVE));
        store.failures().put("a", 1L);
        store.failed("a", 1L);
        store.failed("b", 2L);
        store.good("b");

        // A fresh store on the same Context reads back what the first one saved; good("b") made b
        // the last good endpoint without dropping its failure time of 2.
        TransportStore reopened = new TransportStore(context);
        assertTrue(reopened.compatibility());
        assertEquals(ConnectionMode.RESERVE, reopened.mode());
        assertEquals(Long.valueOf(2L), reopened.failures().get("b"));
        assertEquals("b", reopened.lastGood());

        // Keeping only "a" drops b's failure and clears lastGood, which pointed at b, and a third
        // store sees that change as well.
        reopened.prune(Collections.singleton("a"));
        assertEquals(Collections.singleton("a"), reopened.failures().keySet());
        assertNull(reopened.lastGood());
        assertEquals(Collections.singleton("a"), new TransportStore(context).failures().keySet());
    }
}
