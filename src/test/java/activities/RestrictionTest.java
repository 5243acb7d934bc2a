/*
 * Robolectric tests of how the browser activity stores device-owner restrictions and applies them:
 * a block list, an allow list that sends other addresses to a block page, and a category filter
 * answered by a local FilterServer. restrict puts the restriction bundle on the shadow
 * RestrictionsManager, and the app picks it up at start, on resume or after broadcast. The filter
 * test sets the filter.service.url property before start, and stopFilter stops the server and
 * clears the property after every test.
 */
package activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.RestrictionsManager;
import android.os.Bundle;
import android.os.Parcelable;

import com.datamob.browser.R;

import filter.FilterServer;

import java.nio.file.Paths;
import java.util.List;

import models.BookmarkModel;
import models.RestrictionModel;

import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import utils.BookmarkUtil;
import utils.HistoryUtil;
import utils.RestrictionUtil;

public class RestrictionTest extends BrowserTestBase {
    private FilterServer filter;

    @After
    public void stopFilter() {
        // Only the category test creates a server, so filter is null after the other tests.
        if (filter != null) filter.stop();
        System.clearProperty("filter.service.url");
    }

    /**
     * Builds one bookmark entry for BOOKMARK_CONFIGURATION_LIST; url may be null, as the first
     * test uses to check that such an entry is not stored.
     */
    private static Bundle entry(String url, String title) {
        Bundle bundle = new Bundle();
        bundle.putString("URL", url);
        bundle.putString("TITLE", title);
        return bundle;
    }

    /** Sets the device owner's restrictions. */
    private void restrict(String list, boolean allowList, String blockPage, String categories, Parcelable... bookmarks) {
        Bundle bundle = new Bundle();
        bundle.putString("URLLIST", list);
        // The allowList flag goes under BLOCKTOTAL; when it is true, the tests expect only the
        // listed addresses to open.
        bundle.putBoolean("BLOCKTOTAL", allowList);
        bundle.putString("URL_BLOCK_SCREEN", blockPage);
        bundle.putString("SUBCATEGORIES", categories);
        bundle.putParcelableArray("BOOKMARK_CONFIGURATION_LIST", bookmarks);
        shadowOf((RestrictionsManager) RuntimeEnvironment.getApplication().getSystemService(Context.RESTRICTIONS_SERVICE)).setApplicationRestrictions(bundle);
    }

    private void broadcast() {
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_APPLICATION_RESTRICTIONS_CHANGED));
        idle();
    }

    private boolean blockedWithMessage(int message) {
        // Blocking means the page is about:blank, the message field is shown, the refresh layout
        // is hidden and the field holds the given string resource.
        return "about:blank".equals(web().getUrl()) && visible(R.id.textInputEditText3) && !visible(R.id.swipeRefreshLayout)
                && main.getString(message).equals(text(R.id.textInputEditText3));
    }

    /** Opens an address that the filter is asked about, waits for its answer's reload, and restarts the page. */
    private void openFiltered(String url) throws InterruptedException {
        // The filter's answer comes from another thread and causes one reload, so the reload count
        // before opening is the baseline.
        int reloads = shadowOf(web()).getReloadInvocations();
        open(url);
        // Polls at most 200 times with 50 ms sleeps, about 10 seconds, and idles the looper each
        // time so the posted answer can run.
        for (int i = 0; i < 200 && shadowOf(web()).getReloadInvocations() == reloads; i++) {
            Thread.sleep(50);
            idle();
        }
        // Exactly one reload must follow the answer, and the progress indicator must carry no tag
        // afterwards.
        assertEquals(reloads + 1, shadowOf(web()).getReloadInvocations());
        assertNull(view(R.id.linearProgressIndicator).getTag());
        // onPageStarted is called by hand so the client handles the reloaded address.
        client().onPageStarted(web(), web().getUrl(), null);
        idle();
    }

    @Test
    public void restrictionsAreStoredOnResumeAndOnBroadcast() {
        start(null);
        BookmarkModel old = new BookmarkModel();
        old.setTitle("Old");
        old.setUrl("https://wiki.example/");
        new BookmarkUtil().insertBookmark(old);

        // Of the three entries, the assertions expect only two stored: the one without an address
        // is dropped and the earlier bookmark is gone, with Wiki listed first.
        restrict("[\"blocked.example\"]", false, "https://block.example/", "[\"social\"]",
                entry("https://intranet.example/", "Intranet"), entry(null, "No address"), entry("https://wiki.example/", "Wiki"));
        broadcast();

        RestrictionModel stored = new RestrictionUtil().selectRestriction(main);
        assertEquals("[\"blocked.example\"]", stored.getUrl());
        assertFalse(stored.getBlock());
        assertEquals("https://block.example/", stored.getRedirect());
        assertEquals("[\"social\"]", stored.getCategory());
        List<BookmarkModel> bookmarks = new BookmarkUtil().selectList();
        assertEquals(2, bookmarks.size());
        assertEquals("Wiki", bookmarks.get(0).getTitle());
        assertEquals("https://intranet.example/", bookmarks.get(1).getUrl());

        // The empty list, block page and categories are expected to be stored as null. They are
        // applied by pause and resume alone, without a broadcast.
        restrict("[]", true, "", "[]");
        controller.pause().resume();
        stored = new RestrictionUtil().selectRestriction(main);
        assertTrue(stored.getBlock());
        assertNull(stored.getUrl());
        assertNull(stored.getRedirect());
        assertNull(stored.getCategory());
    }

    @Test
    public void blockListBlocksListedAddressesAndQueryEntriesWithTheMessage() {
        // "bad site" matches the query value q=bad%20site once it is decoded.
        restrict("[\"blocked.example\", \"bad site\"]", false, "", "[]");
        start(null);

        open("https://blocked.example/page");
        assertTrue(blockedWithMessage(R.string.prompt_category));
        // The address bar keeps the blocked address.
        assertEquals("https://blocked.example/page", text(R.id.textInputEditText2));

        open("https://search.example/?q=bad%20site");
        assertTrue(blockedWithMessage(R.string.prompt_category));

        open("https://fine.example/");
        assertEquals("https://fine.example/", web().getUrl());
        assertFalse(visible(R.id.textInputEditText3));
        // One history entry: blocked opens are not recorded.
        assertEquals(1, new HistoryUtil().selectList().size());
    }

    @Test
    public void allowListSendsOtherAddressesToTheBlockPage() {
        restrict("[\"fine.example\"]", true, "https://block.example/", "[]");
        start(null);

        open("https://other.example/");
        assertEquals("https://block.example/", web().getUrl());
        // Called by hand so the address bar shows the block page.
        client().onPageStarted(web(), web().getUrl(), null);
        assertEquals("https://block.example/", text(R.id.textInputEditText2));
        assertTrue(new HistoryUtil().selectList().isEmpty());

        open("https://fine.example/");
        assertEquals("https://fine.example/", new HistoryUtil().selectList().get(0).getUrl());
    }

    @Test
    public void categoryFilterBlocksAllowsOrReportsItsError() throws Exception {
        // Port 0 lets the system pick a free port.
        filter = new FilterServer(0, Paths.get("stubs/filter/categories.txt"));
        System.setProperty("filter.service.url", "http://127.0.0.1:" + filter.getPort() + "/v2/nightcrawler");
        // A null list leaves only the category filter in effect.
        restrict(null, false, "", "[\"social\"]");
        start(null);

        openFiltered("https://www.facebook.com/");
        assertTrue(blockedWithMessage(R.string.prompt_category));

        openFiltered("https://example.com/");
        assertEquals("https://example.com/", web().getUrl());
        assertEquals("https://example.com/", new HistoryUtil().selectList().get(0).getUrl());

        // With the server stopped the request fails, yet the reload still comes, and the error
        // message is shown.
        filter.stop();
        openFiltered("https://news.example/");
        assertTrue(blockedWithMessage(R.string.prompt_error));
    }
}
