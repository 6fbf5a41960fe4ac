/*
 * Drives SortListModel against a catalogue server started once for the class, and checks the
 * parsed sort list, the filters of one sort, and two failure paths. Each test builds a fresh
 * Recorder as the callback and calls one load method. It then polls with waitFor until the
 * recorder holds a result, because the model reports through the main looper. Every URL given to
 * the model is the server's base address, then PATH, then an endpoint name.
 */
package com.dalrivio.publik.filtersort;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.dalrivio.publik.model.FilterItem;
import com.dalrivio.publik.model.ISortApi;
import com.ve.stub.CatalogueServer;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Catalogue replies from the stand-in server, read by SortListModel; failed replies (a non-zero
 * code, the server down) reach onFailed. (A plain Application: the models need no app set-up.)
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CatalogueTest {

    /**
     * The shared prefix is joined to the endpoint names typeData and appData in every constructor
     * call.
     */
    private static final String PATH = "/filemanage2/public/filemanage/file/";
    private static String base;

    @BeforeClass
    public static void startServer() throws IOException {
        // Port 0 lets the server take any free port, and the base address it returns is kept for
        // all tests.
        base = CatalogueServer.start(0);
    }

    /**
     * Records what the model reports.
     */
    private static class Recorder implements SortListModel.SortListCallback {
        /**
         * Each field keeps the last value its callback delivered; failed counts calls to onFailed.
         */
        ArrayList<ISortApi> sorts;
        List items;
        String itemsSortId;
        int failed;

        @Override
        public void onFailed() {
            failed++;
        }

        @Override
        public void onSuccess(List list) {
        }

        @Override
        public void onSortsLoaded(ArrayList<ISortApi> sortList) {
            sorts = sortList;
        }

        @Override
        public void onItemsLoaded(List itemsList, String sortId) {
            items = itemsList;
            itemsSortId = sortId;
        }

        /**
         * Only the three callbacks that carry an outcome end the wait; a call to onSuccess alone
         * leaves done false, so waitFor runs until its timeout.
         */
        boolean done() {
            return sorts != null || items != null || failed > 0;
        }
    }

    /**
     * The models work on pool threads and post to the main looper.
     */
    private static void waitFor(Recorder recorder) throws InterruptedException {
        // The 10-second cap makes a model that never calls back fail the assertions instead of
        // hanging the run.
        long end = System.currentTimeMillis() + 10000;
        while (!recorder.done() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            // Idling the main looper runs the callbacks the model posted there; without it done
            // would stay false until the timeout.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void sortListAndFiltersAreParsed() throws InterruptedException {
        Recorder sortRecorder = new Recorder();
        SortListModel model = new SortListModel(sortRecorder, base + PATH + "typeData",
                base + PATH + "appData", "filter2");
        model.loadSorts();
        waitFor(sortRecorder);
        assertNotNull("no sort list", sortRecorder.sorts);
        assertEquals(2, sortRecorder.sorts.size());
        ISortApi first = sortRecorder.sorts.get(0);
        assertEquals("10", first.getId());
        assertTrue(first.getIconChecked().endsWith("/files/filter_cover1.png"));

        // A new recorder and model are needed because the first recorder already holds sorts,
        // which would make waitFor return at once.
        Recorder itemRecorder = new Recorder();
        model = new SortListModel(itemRecorder, base + PATH + "typeData", base + PATH + "appData", "filter2");
        model.loadFilters(first.getId(), first.getName());
        waitFor(itemRecorder);
        assertEquals(0, itemRecorder.failed);
        assertNotNull("no filters", itemRecorder.items);
        // The sort id given to loadFilters must come back with the items, here "10" from the first
        // sort.
        assertEquals("10", itemRecorder.itemsSortId);
        assertEquals(2, itemRecorder.items.size());
        FilterItem filter = (FilterItem) itemRecorder.items.get(0);
        // The filter URL is expected as the server's own base plus the file path, while the cover
        // is checked only by its ending.
        assertEquals(base + "/files/filter1.png", filter.getUrl());
        assertTrue(filter.getCover().endsWith("/files/filter_cover1.png"));
    }

    @Test
    public void nonZeroCodeReachesOnFailed() throws InterruptedException {
        Recorder recorder = new Recorder();
        SortListModel model = new SortListModel(recorder, base + PATH + "typeData", base + PATH + "appData", "filter2");
        // The catalogue has no sort 999: it answers code 1.
        model.loadFilters("999", "none");
        waitFor(recorder);
        // Exactly one failure and no items: a code-1 reply must not also deliver an empty list.
        assertEquals(1, recorder.failed);
        assertEquals(null, recorder.items);
    }

    @Test
    public void serverDownReachesOnFailed() throws InterruptedException {
        Recorder recorder = new Recorder();
        // Nothing listens on port 1.
        SortListModel model = new SortListModel(recorder, "http://127.0.0.1:1" + PATH + "typeData",
                "http://127.0.0.1:1" + PATH + "appData", "filter2");
        model.loadSorts();
        waitFor(recorder);
        // An unreachable server gives one onFailed call and leaves sorts unset.
        assertEquals(1, recorder.failed);
        assertEquals(null, recorder.sorts);
    }
}
