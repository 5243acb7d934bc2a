/*
 * Drives the bookmark flow on Robolectric: the menu's bookmark button saves and removes the open
 * page, and BookmarkActivity lists stored bookmarks, opens one back in MainActivity, deletes rows
 * and shows its empty field. Each test starts MainActivity first, so the database belongs to the
 * current application. It then checks the screen against rows read back through BookmarkUtil.
 */
package activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;

import com.datamob.browser.R;
import com.google.android.material.button.MaterialButton;

import enums.ExtraEnum;

import java.util.List;

import models.BookmarkModel;

import org.junit.Test;
import org.robolectric.Robolectric;

import utils.BookmarkUtil;

public class BookmarkActivityTest extends BrowserTestBase {
    private BookmarkActivity screen;

    /**
     * Titles of every stored bookmark in uid order, as the DAO sorts them; the deletion checks
     * compare against this list.
     */
    private List<String> stored() {
        return new BookmarkUtil().selectList().stream().map(BookmarkModel::getTitle).collect(java.util.stream.Collectors.toList());
    }

    @Test
    public void favoriteButtonAddsThePageThenRemovesIt() {
        start(null);
        open("https://example.com/");
        // Handing the page a title and an icon through the chrome client means the saved bookmark
        // gets both.
        chrome().onReceivedTitle(web(), "Example");
        chrome().onReceivedIcon(web(), Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888));

        // The menu must be opened before the bookmark button is clicked; it is opened again below
        // to see the button's changed state.
        touch(view(R.id.materialButton10), 0, 0);
        view(R.id.materialButton14).performClick();
        BookmarkModel saved = new BookmarkUtil().selectBookmark("https://example.com/");
        assertEquals("Example", saved.getTitle());
        assertNotNull(saved.getIcon());

        touch(view(R.id.materialButton10), 0, 0);
        // Once the page is stored, the button turns blue and shows the favourite icon, and a
        // second click deletes the row.
        assertEquals(color(R.color.blue_500), tint(R.id.materialButton14));
        assertEquals(R.drawable.ic_favorite, shadowOf(((MaterialButton) view(R.id.materialButton14)).getIcon()).getCreatedFromResId());
        view(R.id.materialButton14).performClick();
        assertNull(new BookmarkUtil().selectBookmark("https://example.com/"));
    }

    @Test
    public void bookmarksListOpensAndDeletesRows() {
        start(null);
        // Inserted in the order A to D, so uids rise and position 1 holds B, position 2 holds C.
        for (String name : new String[]{"A", "B", "C", "D"}) {
            BookmarkModel model = new BookmarkModel();
            model.setTitle(name);
            model.setUrl("https://" + name.toLowerCase() + ".example/");
            new BookmarkUtil().insertBookmark(model);
        }
        screen = Robolectric.buildActivity(BookmarkActivity.class).setup().get();

        assertEquals("B", rowText(screen, 1, R.id.materialTextView1));
        assertEquals("https://b.example/", rowText(screen, 1, R.id.materialTextView2));
        assertEquals(R.drawable.ic_favorite, shadowOf(((MaterialButton) row(screen, 1, R.id.materialButton2)).getIcon()).getCreatedFromResId());

        // Clicking a row's address starts MainActivity with the address in the extra; handing that
        // intent to the running activity loads it.
        row(screen, 2, R.id.materialTextView2).performClick();
        Intent opened = shadowOf(screen).getNextStartedActivity();
        assertEquals("https://c.example/", opened.getStringExtra(ExtraEnum.EXTRA.toString()));
        controller.newIntent(opened);
        assertEquals("https://c.example/", web().getUrl());

        // A middle row goes; the rows after it are rebound with their new positions.
        row(screen, 1, R.id.materialButton3).performClick();
        // Position 1 was B, so A, C and D remain; the same position now holds C, and deleting it
        // leaves A and D.
        assertEquals(List.of("A", "C", "D"), stored());
        row(screen, 1, R.id.materialButton3).performClick();
        assertEquals(List.of("A", "D"), stored());
        // With two rows left, the empty field stays hidden.
        assertFalse(screen.findViewById(R.id.textInputEditText).getVisibility() == View.VISIBLE);

        // Deleting position 1 before position 0 leaves the last row at 0 for the second click, and
        // only then does the empty field show.
        row(screen, 1, R.id.materialButton3).performClick();
        row(screen, 0, R.id.materialButton3).performClick();
        assertTrue(stored().isEmpty());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.textInputEditText).getVisibility());
    }

    @Test
    public void emptyListShowsTheEmptyFieldAndCloseReturns() {
        start(null);
        screen = Robolectric.buildActivity(BookmarkActivity.class).setup().get();

        // With no rows, the empty field is visible and the list is INVISIBLE, not GONE.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.textInputEditText).getVisibility());
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.recyclerView).getVisibility());

        // The close button starts MainActivity and finishes this screen.
        screen.findViewById(R.id.materialButton1).performClick();
        assertEquals(MainActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }
}
