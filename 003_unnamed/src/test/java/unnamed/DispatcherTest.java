package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.DataInput;
import java.io.DataOutput;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Part 003's request dispatcher against the map server stand-in, both in this JVM: the MIDlet
 * starts headless with its JAD's properties (ServerURL pointed at the stand-in's port), so
 * GoogleNav.run creates, starts and prepares the dispatcher as on a phone; then a search goes
 * through it and its own reader takes the reply.
 */
public class DispatcherTest {

    @BeforeClass
    public static void startServerAndMidlet() throws Exception {
        // Another test of this JVM may have started the MIDlet already: wait for a new dispatcher.
        final AppState before = AppState.getCurrent();
        RunningApp.startServerAndMidlet();

        // GoogleNav.run creates the dispatcher, then the UiHelper searches are measured with.
        long end = System.currentTimeMillis() + 10000;
        while ((AppState.getCurrent() == before || !hasUiHelper())
                && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        assertTrue("GoogleNav.run created no dispatcher", AppState.getCurrent() != before);
        assertTrue("GoogleNav.run set no UiHelper", hasUiHelper());
    }

    private static boolean hasUiHelper() {
        try {
            return UiHelper.getInstance() != null;
        } catch (IllegalStateException notYet) {
            return false;
        }
    }

    @AfterClass
    public static void stop() {
        RunningApp.stop();
    }

    /** A search as Controller.sendRequest builds it, for the view around a point. */
    private static UiHelper search(String query, Coordinate centre) {
        return new UiHelper(query, new Codec(centre, 15), 3000, 2000, 0, 0);
    }

    /** Waits until the search's reader has taken a reply (it sets at least one place). */
    private static Place awaitFirstPlace(UiHelper search, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (search.getItem(0) == null && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        return (Place) search.getItem(0);
    }

    @Test
    public void searchGoesOutAndItsReaderTakesThePlace() throws Exception {
        Coordinate centre = new Coordinate(51500000, -120000);
        UiHelper search = search("coffee", centre);
        AppState.getCurrent().dispatchRequest(search);

        Place place = awaitFirstPlace(search, 5000);
        assertNotNull("no place read from the reply", place);
        assertEquals("coffee", place.getTitle());
        assertEquals(centre.latitude, place.getLocation().latitude);
        assertEquals(centre.longitude, place.getLocation().longitude);
        assertTrue("no session id from the handshake", AppState.getCurrent().getSessionId() != -1);
    }

    /** A search the server refuses: its payload is not the framed message the server reads. */
    private static final class RefusedSearch implements Storable {
        volatile boolean written;
        volatile boolean read;

        public void writeTo(DataOutput out) {
            written = true;
        }

        public boolean readFrom(DataInput in) {
            read = true;
            return true;
        }

        public boolean isVisible() {
            return true;
        }

        public boolean isEnabled() {
            return true;
        }

        public boolean isActive() {
            return true;
        }

        public int getKind() {
            return 30;
        }
    }

    @Test
    public void aRefusedBatchIsDroppedAndTheNextRequestIsAnswered() throws Exception {
        RefusedSearch refused = new RefusedSearch();
        AppState.getCurrent().dispatchRequest(refused);
        long end = System.currentTimeMillis() + 5000;
        while (!refused.written && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertTrue("the refused request was not sent", refused.written);

        // The worker sends one batch at a time: once this later search is answered, the refused
        // batch (HTTP 400) is over.
        UiHelper next = search("tea", new Coordinate(48850000, 2350000));
        AppState.getCurrent().dispatchRequest(next);
        Place place = awaitFirstPlace(next, 5000);
        assertNotNull("the dispatcher stopped after the refused batch", place);
        assertEquals("tea", place.getTitle());
        assertTrue("a refused batch's request was handed a reply", !refused.read);
    }
}
