/*
 * Checks SPB in this JVM: with a maximum of 1000, the started bar shows and advances within half a
 * second, and cancelBar hides it.
 */
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.EventQueue;

import org.junit.jupiter.api.Test;

class SPBIT {
    @Test
    void barAdvancesUntilCancelledThenHides() throws Exception {
        SPB spb = new SPB("Working...");
        spb.setMaximum(1000);
        spb.startBar();
        Thread.sleep(500);
        assertTrue(spb.frame.isShowing());
        assertTrue(spb.jpb.getValue() > 0);
        spb.cancelBar();
        // Waits for the event queue to run the hide queued before it.
        EventQueue.invokeAndWait(() -> { });
        assertFalse(spb.frame.isVisible());
    }
}
