package com.dalrivio.publik.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import com.dalrivio.api.IShortVideoInfo;
import com.dalrivio.publik.model.ShortVideoInfoImp;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/**
 * Drafts go into the SQLite draft database and come back from it. (A plain Application: the
 * database needs only a context.)
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DraftDbManagerTest {

    private DraftDbManager db;

    @Before
    public void setUp() {
        db = clearDrafts(RuntimeEnvironment.getApplication());
    }

    /**
     * The draft store is one for the whole run (a singleton): tests that count drafts empty it first.
     */
    public static DraftDbManager clearDrafts(Context context) {
        DraftDbManager db = DraftDbManager.getInstance();
        db.init(context);
        for (int type = 0; type <= 1; type++) {
            for (IShortVideoInfo info : db.queryDrafts(type)) {
                db.deleteDraft(info.getId());
            }
        }
        return db;
    }

    @Test
    public void savingAgainUpdatesTheSameRow() {
        ShortVideoInfoImp draft = new ShortVideoInfoImp(1700000000000L, 3f);
        db.saveDraft(draft);
        int id = draft.getId();
        draft.setDuration(8f);
        db.saveDraft(draft);

        List<IShortVideoInfo> list = db.queryDrafts(0);
        assertEquals(1, list.size());
        assertEquals(id, list.get(0).getId());
        assertEquals(8f, list.get(0).getDuration(), 0.0001f);
    }
}
