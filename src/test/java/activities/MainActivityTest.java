/*
 * Exercises MainActivity as a user would, feeding the WebView's client callbacks by hand. It
 * covers the home screen and its field, the address bar, shortcuts, history written to the
 * database and to another app's content provider, the menu and its button states, back and
 * forward, incoming links, downloads behind the storage permission, pop-up windows, links for
 * other apps, and the crash-report tag kept in preferences. Two nested helpers stand in for the
 * platform: a WebView shadow that keeps the download listener, and a provider that records each
 * address it receives.
 */
package activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.pm.Signature;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.KeyEvent;
import android.webkit.DownloadListener;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.datamob.browser.R;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputLayout;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import models.HistoryModel;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import utils.HistoryUtil;

public class MainActivityTest extends BrowserTestBase {
    /** Keeps the download listener, which the WebView hands to its engine. */
    @Implements(WebView.class)
    public static class ShadowDownloadWebView extends ShadowWebView {
        /**
         * Filled when the activity sets its listener; the download test calls it directly to start
         * downloads.
         */
        DownloadListener listener;

        @Implementation
        protected void setDownloadListener(DownloadListener listener) {
            this.listener = listener;
        }
    }

    @Test
    public void startShowsTheHomeScreen() {
        start(null);

        // The first set makes up the home screen, and the second set stays hidden until a page
        // opens.
        for (int id : new int[]{R.id.shapeableImageView, R.id.textInputLayout1, R.id.materialButton1, R.id.materialButton8, R.id.materialTextView1, R.id.materialTextView8})
            assertTrue(visible(id));
        for (int id : new int[]{R.id.textInputLayout2, R.id.materialDivider2, R.id.linearProgressIndicator, R.id.swipeRefreshLayout, R.id.textInputEditText3})
            assertFalse(visible(id));
        // The first shortcut carries its address as its content description, and nothing has
        // loaded yet, so the web view's address is empty.
        assertEquals("https://www.google.com", view(R.id.materialButton1).getContentDescription());
        assertEquals("GitHub", text(R.id.materialTextView8));
        assertEquals("", web().getUrl());
    }

    @Test
    public void homeFieldOpensAddressesSearchesWordsAndIgnoresNothing() {
        start(null);

        ((TextView) view(R.id.textInputEditText1)).setText("example.com");
        ((TextInputLayout) view(R.id.textInputLayout1)).findViewById(com.google.android.material.R.id.text_input_start_icon).performClick();
        assertEquals("http://example.com/", web().getUrl());
        assertEquals("http://example.com/", text(R.id.textInputEditText2));
        assertTrue(visible(R.id.swipeRefreshLayout));
        assertFalse(visible(R.id.shapeableImageView));

        // materialButton9 goes home between tries; words go to a search URL, with spaces sent as +
        // and & as %26.
        view(R.id.materialButton9).performClick();
        type(R.id.textInputEditText1, "managed browser & more");
        assertEquals("https://www.google.com/search?q=managed+browser+%26+more", web().getUrl());

        // A field of only spaces loads nothing and leaves the home screen showing.
        view(R.id.materialButton9).performClick();
        type(R.id.textInputEditText1, "   ");
        assertNull(shadowOf(web()).getLastLoadedUrl());
        assertTrue(visible(R.id.shapeableImageView));
    }

    @Test
    public void addressBarLoadsTheEditedAddress() {
        start("https://example.com/");

        // Text typed into the address bar and submitted with go is loaded as typed.
        type(R.id.textInputEditText2, "https://example.org/next");

        assertEquals("https://example.org/next", web().getUrl());
    }

    @Test
    public void shortcutLoadsItsAddress() {
        start(null);

        // A shortcut loads its address and swaps the home screen for the page container.
        view(R.id.materialButton3).performClick();

        assertEquals("https://www.wikipedia.org", web().getUrl());
        assertTrue(visible(R.id.swipeRefreshLayout));
    }

    @Test
    public void pageStartRecordsHistoryTitleIconAndProgress() throws Exception {
        start(null);
        ShadowContentResolver resolver = shadowOf(main.getContentResolver());

        // Rounded down to the whole second because the provider's timestamp has no milliseconds: a
        // visit at 12:00:00.700 is written as 12:00:00 and parses to .000, which is still not
        // before this bound.
        long before = System.currentTimeMillis() / 1000 * 1000;
        open("https://example.com/");
        long after = System.currentTimeMillis();
        // The title and icon go to the newest history row, the one the page start inserted.
        // Progress at 50 shows the progress bar and gives materialButton12 the clear icon.
        chrome().onReceivedTitle(web(), "Example");
        chrome().onReceivedIcon(web(), Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888));
        chrome().onProgressChanged(web(), 50);

        List<HistoryModel> history = new HistoryUtil().selectList();
        assertEquals(1, history.size());
        assertEquals("https://example.com/", history.get(0).getUrl());
        assertEquals("Example", history.get(0).getTitle());
        assertNotNull(history.get(0).getIcon());
        // The same visit also reaches the content resolver as one insert carrying the URL and a
        // yyyy-MM-dd HH:mm:ss timestamp.
        ShadowContentResolver.InsertStatement insert = resolver.getInsertStatements().get(0);
        assertEquals("content://br.net.datamob.enterprise.browserprovider/history", insert.getUri().toString());
        assertEquals("https://example.com/", insert.getContentValues().getAsString("HISTORY_ITEM_URL"));
        long visited = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(insert.getContentValues().getAsString("HISTORY_ITEM_TIMESTAMP")).getTime();
        assertTrue(before <= visited && visited <= after);
        assertTrue(visible(R.id.linearProgressIndicator));
        assertEquals(R.drawable.ic_clear, shadowOf(((MaterialButton) view(R.id.materialButton12)).getIcon()).getCreatedFromResId());
    }

    /** A companion app's history provider; it keeps each address that it is handed, under its own authority. */
    public static class HistoryProvider extends ContentProvider {
        /**
         * Static and shared across instances, so the test that reads it clears it first; each
         * entry is the authority, a space, then the URL.
         */
        static final List<String> visits = new ArrayList<>();

        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) { return null; }
        @Override public String getType(Uri uri) { return null; }
        @Override public int delete(Uri uri, String selection, String[] selectionArgs) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) { return 0; }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            visits.add(uri.getAuthority() + " " + values.getAsString("HISTORY_ITEM_URL"));
            return uri;
        }
    }

    @Test
    public void historyGoesOnlyToAProviderOfTheSameSigner() {
        HistoryProvider.visits.clear();
        PackageManager manager = RuntimeEnvironment.getApplication().getPackageManager();
        // This app is signed 01. An app signed 02 owns the default authority, and an app signed 01
        // declares its own, so only the provider of the matching signer should receive the visit.
        shadowOf(manager).getInternalMutablePackageInfo(RuntimeEnvironment.getApplication().getPackageName()).signatures = new Signature[]{new Signature("01")};
        install("com.example.another", "02", "br.net.datamob.enterprise.browserprovider");
        install("com.example.companion", "01", "com.example.companion.browserprovider");

        start(null);
        open("https://example.com/");
        assertEquals(List.of("com.example.companion.browserprovider https://example.com/"), HistoryProvider.visits);

        // Without the companion, the default authority belongs to the other signer's app.
        shadowOf(manager).deletePackage("com.example.companion");
        // The activity is recreated after the uninstall, and the new visit reaches no provider, so
        // the count stays at one.
        controller.recreate();
        main = controller.get();
        open("https://example.org/");
        assertEquals(1, HistoryProvider.visits.size());
    }

    /** Installs another app, signed with the given signature, that declares a history provider. */
    private static void install(String packageName, String signature, String authority) {
        // The provider's class is HistoryProvider, so any insert under this authority is added to
        // visits.
        ProviderInfo provider = new ProviderInfo();
        provider.authority = authority;
        provider.name = HistoryProvider.class.getName();
        provider.packageName = packageName;
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.providers = new ProviderInfo[]{provider};
        info.signatures = new Signature[]{new Signature(signature)};
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    @Test
    public void menuOpensWithItsStatesAndCloses() {
        start(null);
        // On the blank home screen, forward (11), refresh (12) and bookmark (14) are disabled and
        // grey.
        touch(view(R.id.materialButton10), 0, 0);
        assertTrue(visible(R.id.materialCardView));
        for (int id : new int[]{R.id.materialButton11, R.id.materialButton12, R.id.materialButton14}) {
            assertFalse(view(id).isEnabled());
            assertEquals(color(R.color.gray_500), tint(id));
        }

        // After a page loads, the menu hides its own button. Forward stays disabled with no later
        // page, while refresh and bookmark become enabled and dark.
        open("https://example.com/");
        touch(view(R.id.materialButton10), 0, 0);
        assertTrue(visible(R.id.materialCardView));
        assertFalse(visible(R.id.materialButton10));
        assertFalse(view(R.id.materialButton11).isEnabled());
        for (int id : new int[]{R.id.materialButton12, R.id.materialButton14}) {
            assertTrue(view(id).isEnabled());
            assertEquals(color(R.color.gray_900), tint(id));
        }
        assertEquals(R.drawable.ic_bookmark, shadowOf(((MaterialButton) view(R.id.materialButton14)).getIcon()).getCreatedFromResId());

        // A touch near the bottom-left, outside the card, closes the menu and brings its button
        // back.
        touch(null, 1, main.getWindow().getDecorView().getHeight() - 1);
        assertFalse(visible(R.id.materialCardView));
        assertTrue(visible(R.id.materialButton10));

        touch(view(R.id.materialButton10), 0, 0);
        // Back closes an open menu instead of going back, so the page stays where it was.
        main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertFalse(visible(R.id.materialCardView));
        assertEquals("https://example.com/", web().getUrl());
    }

    @Test
    public void navigationGoesBackForwardRefreshesAndHome() {
        start(null);
        open("https://example.com/a");
        open("https://example.com/b");

        // The shadow history holds a and b, so back returns to a and forward becomes possible.
        main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals("https://example.com/a", web().getUrl());

        touch(view(R.id.materialButton10), 0, 0);
        assertTrue(view(R.id.materialButton11).isEnabled());
        view(R.id.materialButton11).performClick();
        assertEquals("https://example.com/b", web().getUrl());
        assertFalse(visible(R.id.materialCardView));

        view(R.id.materialButton12).performClick();
        // One refresh from the menu and one from the swipe listener make two reloads.
        ReflectionHelpers.<SwipeRefreshLayout.OnRefreshListener>getField(view(R.id.swipeRefreshLayout), "mListener").onRefresh();
        assertEquals(2, shadowOf(web()).getReloadInvocations());

        // Going home empties the web view's address and shows the logo again.
        view(R.id.materialButton9).performClick();
        assertEquals("", web().getUrl());
        assertTrue(visible(R.id.shapeableImageView));
    }

    @Test
    public void linksOpenAtStartAndWhileRunning() {
        start("https://example.com/link");
        assertEquals("https://example.com/link", web().getUrl());

        // A VIEW intent arriving while the activity runs loads its address and writes it into the
        // address bar.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.org/other")));

        assertEquals("https://example.org/other", web().getUrl());
        assertEquals("https://example.org/other", text(R.id.textInputEditText2));
    }

    @Test
    @Config(shadows = ShadowDownloadWebView.class)
    public void downloadAsksPermissionThenQueuesTheFile() {
        start(null);
        open("https://example.com/files");
        // The listener is read from the shadow above, which kept what the activity set.
        DownloadListener listener = ((ShadowDownloadWebView) Shadow.extract(web())).listener;

        // Without the storage permission, the first download only requests it and queues nothing.
        listener.onDownloadStart("https://example.com/files/report.pdf", "agent", "attachment; filename=report.pdf", "application/pdf", 10);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(main).getLastRequestedPermission().requestedPermissions[0]);
        assertEquals(0, shadowOf((DownloadManager) main.getSystemService(Context.DOWNLOAD_SERVICE)).getRequestCount());

        // After the permission is granted, the simulated page load adds a second history row, and
        // the permission result leaves the page address unchanged.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        shadowOf(web()).performSuccessfulPageLoadClientCallbacks();
        main.onRequestPermissionsResult(100, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED});
        idle();
        assertEquals(2, new HistoryUtil().selectList().size());
        assertEquals("https://example.com/files", web().getUrl());

        // With the permission held, the same download is queued at once, and the toast takes the
        // file name from the content disposition.
        listener.onDownloadStart("https://example.com/files/report.pdf", "agent", "attachment; filename=report.pdf", "application/pdf", 10);
        assertEquals(1, shadowOf((DownloadManager) main.getSystemService(Context.DOWNLOAD_SERVICE)).getRequestCount());
        assertEquals("Downloading report.pdf", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void popUpWindowShowsADialogThatThePageCloses() {
        start("https://example.com/");
        WebView.WebViewTransport transport = web().new WebViewTransport();

        // Returning true means the activity took the window: the transport now holds the new web
        // view, which is shown in a dialog.
        assertTrue(chrome().onCreateWindow(web(), false, true, Message.obtain(new Handler(Looper.getMainLooper()), 0, transport)));
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(dialog.isShowing());

        // The page inside the dialog closing its own window dismisses the dialog.
        shadowOf(transport.getWebView()).getWebChromeClient().onCloseWindow(transport.getWebView());
        assertFalse(dialog.isShowing());
    }

    @Test
    public void otherLinksUseTheirFallbackOrAnApp() {
        start("https://example.com/");

        // An ordinary https link stays in the web view and updates the address bar.
        assertFalse(client().shouldOverrideUrlLoading(web(), request("https://example.com/next")));
        assertEquals("https://example.com/next", text(R.id.textInputEditText2));

        assertTrue(client().shouldOverrideUrlLoading(web(), request("intent://scan/#Intent;scheme=zxing;S.browser_fallback_url=https%3A%2F%2Fexample.org%2Fapp;end")));
        assertEquals("https://example.org/app", web().getUrl());

        // A market link that no app handles is consumed without starting anything; once an
        // activity filters VIEW for that scheme, the same link starts it with the link as its
        // data.
        assertTrue(client().shouldOverrideUrlLoading(web(), request("market://details?id=app")));
        assertNull(shadowOf(main).getNextStartedActivity());

        ComponentName store = new ComponentName("store.app", "store.app.Main");
        shadowOf(main.getPackageManager()).addActivityIfNotPresent(store);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("market");
        shadowOf(main.getPackageManager()).addIntentFilterForActivity(store, filter);
        assertTrue(client().shouldOverrideUrlLoading(web(), request("market://details?id=app")));
        assertEquals(Uri.parse("market://details?id=app"), shadowOf(main).getNextStartedActivity().getData());
    }

    @Test
    public void crashReportTagIsKeptAndSet() throws Exception {
        start(null);
        // The first start stores a tag in preferences named firebase. The second start reuses it,
        // and both logs under FirebaseCrashlytics carry it, two in all.
        String tag = main.getSharedPreferences("firebase", 0).getString("tag", null);
        assertNotNull(tag);

        start(null);
        assertEquals(tag, main.getSharedPreferences("firebase", 0).getString("tag", null));
        assertTrue(ShadowLog.getLogsForTag("FirebaseCrashlytics").stream().allMatch(log -> log.msg.equals("tag=" + tag)));
        assertEquals(2, ShadowLog.getLogsForTag("FirebaseCrashlytics").size());
    }
}
