/*
 * Checks HistoryActivity against rows written straight into the history table. It covers
 * newest-first order, date labels relative to today, a row that reopens its address in
 * MainActivity, deleting a single row, clearing all rows, and the empty field once nothing
 * remains.
 */
package activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.SystemClock;
import android.view.View;

import com.datamob.browser.R;
import com.google.android.material.button.MaterialButton;

import databases.MainDatabase;

import io.reactivex.schedulers.Schedulers;

import models.HistoryModel;

import org.junit.Test;
import org.robolectric.Robolectric;

import utils.HistoryUtil;

public class HistoryActivityTest extends BrowserTestBase {
    private HistoryActivity screen;

    private boolean shown(int id) {
        return screen.findViewById(id).getVisibility() == View.VISIBLE;
    }

    @Test
    public void historyListsNewestFirstWithDatesOpensDeletesAndClears() {
        start(null);
        // The device's clock, which DateUtils reads, shows the real date.
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
        // Ages of three days, one day and zero give the titles Visit 3, Visit 1 and Visit 0. They
        // are inserted oldest first, so the newest-first query puts Visit 0 at row 0 and Visit 3
        // at row 2.
        long day = 24 * 60 * 60 * 1000L;
        for (long age : new long[]{3 * day, day, 0}) {
            HistoryModel model = new HistoryModel();
            model.setDate(System.currentTimeMillis() - age);
            model.setTitle("Visit " + age / day);
            model.setUrl("https://example.com/" + age / day);
            // The database already exists from start, so getInstance ignores the null Context
            // here; blockingAwait waits until the row is written, before the screen reads the
            // table.
            MainDatabase.getInstance(null).historyInterface().insert(model).subscribeOn(Schedulers.single()).blockingAwait();
        }
        screen = Robolectric.buildActivity(HistoryActivity.class).setup().get();

        assertEquals("Visit 0", rowText(screen, 0, R.id.materialTextView2));
        assertEquals("https://example.com/3", rowText(screen, 2, R.id.materialTextView3));
        // The Today and Yesterday prefixes come from comparing each date with the device clock set
        // above; the three-day-old row gets neither.
        assertTrue(rowText(screen, 0, R.id.materialTextView1).startsWith("Today, "));
        assertTrue(rowText(screen, 1, R.id.materialTextView1).startsWith("Yesterday, "));
        assertFalse(rowText(screen, 2, R.id.materialTextView1).startsWith("Yesterday, ") || rowText(screen, 2, R.id.materialTextView1).startsWith("Today, "));
        assertEquals(R.drawable.ic_history, shadowOf(((MaterialButton) row(screen, 0, R.id.materialButton3)).getIcon()).getCreatedFromResId());

        // Clicking the address of Visit 1 starts MainActivity, and passing that intent to the
        // running activity loads its URL.
        row(screen, 1, R.id.materialTextView2).performClick();
        controller.newIntent(shadowOf(screen).getNextStartedActivity());
        assertEquals("https://example.com/1", web().getUrl());

        // Deleting row 1 (Visit 1) moves Visit 3 up to row 1, and the clear button stays because
        // two rows remain.
        row(screen, 1, R.id.materialButton4).performClick();
        assertEquals(2, new HistoryUtil().selectList().size());
        assertEquals("https://example.com/3", rowText(screen, 1, R.id.materialTextView3));
        assertTrue(shown(R.id.materialButton2));

        // Clearing empties the table and hides the list, clear button and divider, leaving only
        // the empty field.
        screen.findViewById(R.id.materialButton2).performClick();
        assertTrue(new HistoryUtil().selectList().isEmpty());
        assertTrue(shown(R.id.textInputEditText));
        for (int id : new int[]{R.id.recyclerView, R.id.materialButton2, R.id.materialDivider2})
            assertFalse(shown(id));
    }

    @Test
    public void lastRowDeletedOrEmptyListLeavesOnlyTheEmptyField() {
        start(null);
        screen = Robolectric.buildActivity(HistoryActivity.class).setup().get();
        assertTrue(shown(R.id.textInputEditText));
        assertFalse(shown(R.id.materialButton2));

        // open records one visit through the page-start callback, so the newly built screen has
        // one row to delete.
        open("https://example.com/");
        screen = Robolectric.buildActivity(HistoryActivity.class).setup().get();
        assertFalse(shown(R.id.textInputEditText));
        row(screen, 0, R.id.materialButton4).performClick();
        assertTrue(shown(R.id.textInputEditText));
        assertFalse(shown(R.id.materialButton2) || shown(R.id.materialDivider2));
    }
}
