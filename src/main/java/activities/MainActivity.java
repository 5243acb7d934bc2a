/*
 * Runs the browser's main screen: a WebView with address and search fields, a popup menu, eight
 * shortcut tiles and a blocked-page message, all switched by showHome and driven by loadUrl.
 * Managed app restrictions are merged into a RestrictionModel by saveRestriction, stored through
 * RestrictionUtil and read back by loadRestriction. On every page start the WebViewClient uses
 * them to allow, block, redirect or defer a URL. Deferred URLs go to a remote filter by POST;
 * toResponse stores the verdict and reloads, and the next page start uses that verdict once and
 * removes it. Allowed pages are written to local history and to a companion content provider
 * signed with the app's own key. Restrictions are refreshed on resume and on the
 * restrictions-changed broadcast.
 */
package activities;

import android.Manifest;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.RestrictionsManager;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Message;
import android.os.Parcelable;
import android.util.Log;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieManager;
import android.webkit.URLUtil;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.core.splashscreen.SplashScreen;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.toolbox.JsonObjectRequest;
import com.datamob.browser.R;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.divider.MaterialDivider;
import com.google.android.material.imageview.ShapeableImageView;
import com.google.android.material.progressindicator.LinearProgressIndicator;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.google.android.material.textview.MaterialTextView;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import enums.BookmarkEnum;
import enums.ExtraEnum;
import enums.HistoryEnum;
import enums.RequestEnum;
import enums.ResponseEnum;
import enums.RestrictionEnum;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.UUID;
import java.util.regex.Pattern;

import models.BookmarkModel;
import models.HistoryModel;
import models.RestrictionModel;

import networks.MainNetwork;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import utils.BookmarkUtil;
import utils.HistoryUtil;
import utils.RestrictionUtil;

public class MainActivity extends AppCompatActivity {

    /**
     * Content URI of the companion provider's history table; set once by selectCompanionProvider
     * in onCreate and used by toUri for every allowed page.
     */
    private Uri historyUri = null;

    /**
     * Kept in a field so onDestroy can unregister the same instance that onCreate registered.
     */
    private BroadcastReceiver restrictionReceiver = null;

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // While the menu card is visible, a touch outside its bounds closes the menu instead of
        // being dispatched, so views under the finger do not receive it; all other touches go
        // through super.
        return isVisible(getMenu()) && isLocation(getMenu(), ev, new int[2]) ? showMenu(false) : super.dispatchTouchEvent(ev);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        SplashScreen.installSplashScreen(this);

        setContentView(R.layout.activity_main);

        // The search field's start icon submits its text the same way the keyboard action does.
        getInput(getSearch()).setStartIconOnClickListener(v -> loadUrl(getSearch()));

        getSwipe().setColorSchemeResources(R.color.blue_500);

        // Pull-to-refresh cannot start when the WebView is scrolled down, or when the current
        // URL's authority equals the string built here with the same construction as getDefault.
        getSwipe().setOnChildScrollUpCallback((parent, child) -> new String(new byte[]{}, StandardCharsets.UTF_8).equals(Uri.parse(getWeb().getUrl()).getAuthority()) || child.getScrollY() > 0);

        // A swipe goes through loadUrl's swipe branch, which reloads, or reloads the stored URL
        // when loading was stopped.
        getSwipe().setOnRefreshListener(() -> loadUrl(getSwipe()));

        getSwipe().setProgressBackgroundColorSchemeResource(R.color.cyan_50);

        getWeb().setDownloadListener((url, userAgent, contentDisposition, mimeType, contentLength) -> {
            // A download replaces navigation, so progress is hidden and the address field falls
            // back to the page that started it.
            getProgress().setVisibility(View.INVISIBLE);

            getUrl().setText(getWeb().getOriginalUrl());

            showHome(String.valueOf(getUrl().getText()));

            // The permission check and the enqueue both sit inside this API 23+ branch.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    // Request code 100; onRequestPermissionsResult reloads the page on a grant, so
                    // the user has to start the download again.
                    requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 100);
                } else {
                    DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));

                    request.setMimeType(mimeType);

                    // Forwards the WebView's cookies for this URL so downloads behind a login
                    // carry the same session.
                    request.addRequestHeader("cookie", CookieManager.getInstance().getCookie(url));

                    request.addRequestHeader("User-Agent", userAgent);

                    request.setDescription("Downloading content...");

                    // The file name is guessed from the URL, Content-Disposition and MIME type;
                    // the same call is repeated for the destination and the toast, so all three
                    // match.
                    request.setTitle(URLUtil.guessFileName(url, contentDisposition, mimeType));

                    request.allowScanningByMediaScanner();

                    request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);

                    // Saves into the public Downloads directory, which is why
                    // WRITE_EXTERNAL_STORAGE is requested above.
                    request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, URLUtil.guessFileName(url, contentDisposition, mimeType));

                    ((DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE)).enqueue(request);

                    Toast.makeText(getApplicationContext(), getString(R.string.prompt_download, URLUtil.guessFileName(url, contentDisposition, mimeType)), Toast.LENGTH_LONG).show();
                }
            }
        });

        // JavaScript and DOM storage are enabled for normal sites; file and content access are
        // allowed, but file URLs may not reach other files or other origins.
        getWeb().getSettings().setJavaScriptEnabled(true);
        getWeb().getSettings().setBlockNetworkLoads(false);
        getWeb().getSettings().setAllowFileAccess(true);
        getWeb().getSettings().setAllowContentAccess(true);
        getWeb().getSettings().setAllowFileAccessFromFileURLs(false);
        getWeb().getSettings().setAllowUniversalAccessFromFileURLs(false);
        getWeb().getSettings().setDomStorageEnabled(true);
        // The user agent is the value of a JVM system property whose name is built from a byte
        // array; the popup WebView below uses the same value.
        getWeb().getSettings().setUserAgentString(System.getProperty(new String(new byte[]{104, 116, 116, 112, 46, 97, 103, 101, 110, 116}, StandardCharsets.UTF_8)));

        // Without multiple-window support the WebView never calls onCreateWindow, and window.open
        // requests would not produce popups.
        getWeb().getSettings().setSupportMultipleWindows(true);

        getWeb().setWebChromeClient(new WebChromeClient() {
            // Hold the most recent popup only; a second popup replaces these references.
            private AlertDialog alertDialog;
            private WebView webView;

            @Override
            public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
                // The popup WebView reports itself as a text editor so the soft keyboard can open
                // for its inputs while it sits inside a dialog.
                webView = new WebView(getApplicationContext()) {
                    @Override
                    public boolean onCheckIsTextEditor() {
                        return true;
                    }
                };

                webView.getSettings().setJavaScriptEnabled(true);
                webView.getSettings().setUserAgentString(System.getProperty(new String(new byte[]{104, 116, 116, 112, 46, 97, 103, 101, 110, 116}, StandardCharsets.UTF_8)));
                webView.setWebChromeClient(new WebChromeClient() {
                    @Override
                    public void onCloseWindow(WebView window) {
                        // Closing from script destroys the WebView and dismisses the dialog; the
                        // dismiss listener then calls destroy a second time.
                        webView.destroy();

                        alertDialog.dismiss();
                    }
                });
                webView.setWebViewClient(new WebViewClient() {
                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, String url) {
                        // Returning false keeps every link clicked in the popup inside the popup.
                        return false;
                    }
                });

                alertDialog = new AlertDialog.Builder(MainActivity.this, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT).setView(webView).setOnDismissListener(dialog -> webView.destroy()).create();

                alertDialog.show();

                ((WebView.WebViewTransport) resultMsg.obj).setWebView(webView);

                resultMsg.sendToTarget();

                return true;
            }

            @Override
            public void onProgressChanged(WebView webView, int newProgress) {
                // While a filter request is pending (progress tag set), progress stays at 25.
                // Otherwise the sum of the view's progress and newProgress is checked: 100 + 100 =
                // 200 means loading has finished, so progress resets to 0 and isProgress becomes
                // false. Any other value is shown as is.
                getProgress().setProgress(getProgress().getTag() != null ? 25 : webView.getProgress() + newProgress == 200 ? 0 : newProgress);

                // Visible while a filter request is pending; otherwise only while progress is
                // above zero and the home logo is hidden.
                getProgress().setVisibility(getProgress().getTag() != null ? View.VISIBLE : isProgress() && !isVisible(getLogo()) ? View.VISIBLE : View.INVISIBLE);

                // The refresh button acts as stop while progress shows, so its icon switches to
                // match what loadUrl will do.
                getRefresh().setIcon(ContextCompat.getDrawable(getApplicationContext(), isVisible(getProgress()) ? R.drawable.ic_clear : R.drawable.ic_refresh));
            }

            @Override
            public void onReceivedIcon(WebView webView, Bitmap bitmap) {
                // The favicon is stored only when the first entry from selectList has this exact
                // URL, which ties it to the row inserted in onPageStarted.
                if (isSave(new HistoryUtil().selectList(), webView.getUrl())) {
                    // The bitmap is stored as PNG bytes; saveHistory sends any non-String value to
                    // the byte[] update.
                    saveHistory(HistoryEnum.UPDATE, toBytes(new ByteArrayOutputStream(), bitmap));
                }
            }

            @Override
            public void onReceivedTitle(WebView webView, String title) {
                // Titles equal to the default string are not saved, so blank titles do not
                // overwrite history.
                if (!isDefault(title)) {
                    if (isSave(new HistoryUtil().selectList(), webView.getUrl())) {
                        saveHistory(HistoryEnum.UPDATE, title);
                    }
                }
            }
        });

        getWeb().setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView webView, String url, Bitmap bitmap) {
                // Pages whose URL is the default string skip all restriction and history handling.
                if (!isDefault(url)) {
                    // Checks the global restriction and also the one-shot verdict stored for this
                    // URL by toResponse.
                    if (isBlock(url, loadRestriction(), loadRestriction(url))) {
                        // Arriving at the block screen itself only updates the address field;
                        // redirecting again here would loop.
                        if (String.valueOf(loadRestriction().getRedirect()).equals(url)) {
                            getUrl().setText(url);
                        } else {
                            if (isRedirect(true)) {
                                // Stops the blocked page before it renders, then opens the
                                // configured block screen.
                                getWeb().stopLoading();

                                getWeb().loadUrl(loadRestriction().getRedirect());

                                // Stores a blocked record whose URL and category are the redirect
                                // address. A null bundle means no managed values are merged into
                                // it.
                                saveRestriction(new RestrictionModel() {
                                    {
                                        setBlock(true);
                                        setCategory(loadRestriction().getRedirect());
                                        setUrl(loadRestriction().getRedirect());
                                    }
                                }, null);
                            } else {
                                // With no block screen configured, loadUrl with the message field
                                // is used: it stops a load in progress and resets the fields, so
                                // showHome shows the blocked message.
                                loadUrl(getMessage());
                            }
                        }

                        // A stored verdict is used once, so a later visit to the same URL is
                        // checked again.
                        removeRestriction(url);
                    } else {
                        // Categories are configured and no verdict is stored for this URL yet, so
                        // the page is held until the filter service answers.
                        if (isCategory(url)) {
                            toPost(url);
                        } else {
                            // Allowed page: it is recorded in local history, any old verdict is
                            // dropped, and it is sent to the companion provider.
                            saveHistory(HistoryEnum.INSERT, url);

                            removeRestriction(url);

                            toUri(new ContentValues(), url);
                        }
                    }
                }
            }

            @Override
            public void doUpdateVisitedHistory(WebView webView, String url, boolean recreate) {
                // Catches URL changes that do not start a new page load. For example, a script
                // moves from /a to /y while the field still shows /a. Fragment-only changes and
                // default-authority URLs are ignored. In the other cases the field is updated and
                // the page reloaded, so onPageStarted, and with it the restriction check, runs for
                // the new URL.
                if (!recreate
                        && Uri.parse(url).getFragment() == null
                        && Uri.parse(String.valueOf(getUrl().getText())).getFragment() == null
                        && !String.valueOf(getUrl().getText()).equals(url)
                        && !new String(new byte[]{}, StandardCharsets.UTF_8).equals(Uri.parse(url).getAuthority())) {
                    getUrl().setText(url);

                    getWeb().reload();
                }

                super.doUpdateVisitedHistory(webView, url, recreate);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView webView, WebResourceRequest request) {
                // http and https links are loaded by the WebView itself; only the address field is
                // updated first.
                if (URLUtil.isNetworkUrl(request.getUrl().toString())) {
                    getUrl().setText(request.getUrl().toString());

                    return super.shouldOverrideUrlLoading(webView, request);
                }

                if (request.getUrl().getScheme() != null) {
                    // An intent: link that carries the fallback-URL extra (its name is built from
                    // bytes) is opened as that fallback URL inside the WebView rather than handed
                    // to another app.
                    if (request.getUrl().getScheme().equalsIgnoreCase("Intent")
                            && getIntent(request.getUrl().toString()).hasExtra(new String(new byte[]{98, 114, 111, 119, 115, 101, 114, 95, 102, 97, 108, 108, 98, 97, 99, 107, 95, 117, 114, 108}, StandardCharsets.UTF_8))) {
                        getUrl().setText(getIntent(request.getUrl().toString()).getStringExtra(new String(new byte[]{98, 114, 111, 119, 115, 101, 114, 95, 102, 97, 108, 108, 98, 97, 99, 107, 95, 117, 114, 108}, StandardCharsets.UTF_8)));

                        webView.loadUrl(String.valueOf(getUrl().getText()));
                    } else {
                        // Other schemes are offered to an external app, and only if some activity
                        // can handle them. If none can, the link is silently ignored.
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(request.getUrl().toString()));

                        if (intent.resolveActivity(getPackageManager()) != null) {
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(request.getUrl().toString())));
                        }
                    }
                }

                // Every non-network URL is consumed here, so the WebView never tries to load a
                // scheme it cannot handle.
                return true;
            }
        });

        // Re-reads the managed configuration whenever an administrator changes it while the
        // activity is alive.
        registerReceiver(restrictionReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                saveRestriction(getRestriction(), getBundle());
            }
        }, new IntentFilter(Intent.ACTION_APPLICATION_RESTRICTIONS_CHANGED));

        selectCompanionProvider();

        setupFirebaseTags();

        // Pass j = 0 wires the eight shortcut tiles; pass j = 1 wires the menu buttons.
        for (int j = 0; j < 2; j++) {
            for (View view : j == 0 ? getShortcuts() : new View[]{getBookmark(), getFavorite(), getForward(), getHistory(), getHome(), getRefresh()}) {
                // Shortcuts and Home go straight to loadUrl, where shortcuts load their content
                // description and Home loads the default string. The other menu buttons close the
                // menu first.
                view.setOnClickListener(j == 0 || isView(view, getHome()) ? this::loadUrl : v -> {
                    showMenu(false);

                    if (isView(v, getBookmark(), getHistory())) {
                        startActivity(new Intent(getApplicationContext(), isView(v, getBookmark()) ? BookmarkActivity.class : HistoryActivity.class));
                    } else {
                        if (isView(v, getForward(), getRefresh())) {
                            loadUrl(v);
                        } else {
                            // The favorite button toggles: it deletes the bookmark for the current
                            // page if one exists, otherwise inserts one.
                            saveBookmark(!isBookmark() ? BookmarkEnum.INSERT : BookmarkEnum.DELETE);
                        }
                    }
                });
            }
        }

        for (TextInputEditText textInputEditText : new TextInputEditText[]{getSearch(), getUrl()}) {
            // Key-up events return true without loading, so one hardware Enter does not load
            // twice. A null event (IME action) or a key-down runs loadUrl.
            textInputEditText.setOnEditorActionListener((v, actionId, event) -> event != null && event.getAction() != KeyEvent.ACTION_DOWN || loadUrl(v));
        }

        // On ACTION_DOWN, touching the More button opens the menu and touching the layout or logo
        // closes it. Returning false lets the touch continue normally.
        for (View view : new View[]{getLayout(), getLogo(), getMore()}) {
            view.setOnTouchListener((v, event) -> {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    showMenu(isView(v, getMore()));

                    // The menu's button states are recomputed each time the menu opens, because
                    // back/forward history, bookmark and loading state change between openings.
                    for (MaterialButton materialButton : isView(v, getMore()) ? new MaterialButton[]{getFavorite(), getForward(), getRefresh()} : new MaterialButton[]{}) {
                        // Forward is enabled when the WebView can go forward. Refresh is enabled
                        // when the address is not default and the logo is hidden. Favorite is
                        // enabled whenever the logo is hidden.
                        materialButton.setEnabled(isView(materialButton, getForward()) && getWeb().canGoForward() || ((isView(materialButton, getRefresh()) && !isDefault(String.valueOf(getUrl().getText()))) || isView(materialButton, getFavorite())) && !isVisible(getLogo()));

                        // Enabled buttons are dark gray, and Favorite is blue when the page is
                        // bookmarked; disabled buttons are light gray.
                        materialButton.setIconTintResource(materialButton.isEnabled() ? (isView(materialButton, getFavorite()) && isBookmark() ? R.color.blue_500 : R.color.gray_900) : R.color.gray_500);

                        // Forward keeps its icon. Favorite shows filled or outline by bookmark
                        // state, and Refresh shows stop or refresh by progress visibility.
                        materialButton.setIcon(!isView(materialButton, getForward()) ? ContextCompat.getDrawable(getApplicationContext(), isView(materialButton, getFavorite()) ? (isBookmark() ? R.drawable.ic_favorite : R.drawable.ic_bookmark) : (isVisible(getProgress()) ? R.drawable.ic_clear : R.drawable.ic_refresh)) : materialButton.getIcon());
                    }
                }

                return false;
            });
        }

        // Sixteen byte strings: showLink uses entries 0 to 7 as the shortcut targets and entries 8
        // to 15 as their labels, in tile order.
        showLink(getIntent(), Arrays.asList(new byte[][]{
                {104, 116, 116, 112, 115, 58, 47, 47, 119, 119, 119, 46, 103, 111, 111, 103, 108, 101, 46, 99, 111, 109},
                {104, 116, 116, 112, 115, 58, 47, 47, 119, 119, 119, 46, 121, 111, 117, 116, 117, 98, 101, 46, 99, 111, 109},
                {104, 116, 116, 112, 115, 58, 47, 47, 119, 119, 119, 46, 119, 105, 107, 105, 112, 101, 100, 105, 97, 46, 111, 114, 103},
                {104, 116, 116, 112, 115, 58, 47, 47, 119, 119, 119, 46, 97, 109, 97, 122, 111, 110, 46, 99, 111, 109},
                {104, 116, 116, 112, 115, 58, 47, 47, 119, 119, 119, 46, 114, 101, 100, 100, 105, 116, 46, 99, 111, 109},
                {104, 116, 116, 112, 115, 58, 47, 47, 119, 119, 119, 46, 108, 105, 110, 107, 101, 100, 105, 110, 46, 99, 111, 109},
                {104, 116, 116, 112, 115, 58, 47, 47, 119, 119, 119, 46, 98, 98, 99, 46, 99, 111, 109},
                {104, 116, 116, 112, 115, 58, 47, 47, 103, 105, 116, 104, 117, 98, 46, 99, 111, 109},
                {71, 111, 111, 103, 108, 101},
                {89, 111, 117, 84, 117, 98, 101},
                {87, 105, 107, 105, 112, 101, 100, 105, 97},
                {65, 109, 97, 122, 111, 110},
                {82, 101, 100, 100, 105, 116},
                {76, 105, 110, 107, 101, 100, 73, 110},
                {66, 66, 67},
                {71, 105, 116, 72, 117, 98}
        }), getTexts());
    }

    /**
     * Gives each install one stable random identifier and attaches it to Crashlytics reports under
     * the key "tag".
     */
    private void setupFirebaseTags() {
        SharedPreferences preferences = getSharedPreferences("firebase", Context.MODE_PRIVATE);

        String tag = preferences.getString("tag", null);

        // Created only on first run; later launches reuse the stored value, so reports from one
        // install can be grouped.
        if (tag == null) {
            tag = UUID.randomUUID().toString();

            preferences.edit().putString("tag", tag).apply();
        }

        FirebaseCrashlytics.getInstance().setCustomKey("tag", tag);

        Log.d("", "Tag: " + tag);
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Runs at most once per activity instance because historyUri is cached.
     */
    private void selectCompanionProvider() {
        if (historyUri == null) {
            // Looks for an installed package that exposes a provider whose authority contains
            // "browserprovider" and that is signed with this app's key.
            ProviderInfo info = findProvider(getPackageManager().getInstalledPackages(PackageManager.GET_PROVIDERS), "browserprovider");

            // With no match a fixed authority is used; toUri still checks that authority's signer
            // before writing.
            historyUri = Uri.parse("content://" + (info != null ? info.authority : "br.net.datamob.enterprise.browserprovider") + "/history");
        }
    }

    /**
     * Returns the first match in the order getInstalledPackages lists packages. Packages without
     * providers and providers without an authority are skipped.
     */
    private ProviderInfo findProvider(List<PackageInfo> packages, String authority) {
        if (authority == null) return null;

        for (PackageInfo info : packages) {
            if (info.providers != null) {
                for (ProviderInfo provider : info.providers) {
                    if (provider.authority != null && provider.authority.contains(authority) && isSigner(info.packageName)) {
                        return provider;
                    }
                }
            }
        }

        return null;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back closes an open menu first, then goes back in WebView history through loadUrl(null).
        // Only when neither applies does it reach the default handling.
        return isBack(keyCode) && isVisible(getMenu()) ? showMenu(false) : isBack(keyCode) && getWeb().canGoBack() ? loadUrl(null) : super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onNewIntent(@NonNull Intent intent) {
        // A new intent with the text extra or data is put into the search field and loaded as if
        // typed; other intents are ignored.
        if (intent.hasExtra(ExtraEnum.EXTRA.toString()) || intent.getData() != null) {
            loadUrl(getExtra(intent));
        }

        super.onNewIntent(intent);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Reloads the page for each granted result; with the single permission requested above
        // this happens at most once.
        for (int grantResult : grantResults) {
            if (grantResult == PackageManager.PERMISSION_GRANTED) {
                // requireNonNull throws if the WebView has no current URL at that moment.
                getWeb().loadUrl(Objects.requireNonNull(getWeb().getUrl()));
            }
        }

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(restrictionReceiver);

        super.onDestroy();
    }

    @Override
    protected void onResume() {
        // Managed configuration can change while the app is paused, so it is merged and stored
        // again before the screen resumes.
        saveRestriction(getRestriction(), getBundle());

        super.onResume();
    }

    /**
     * Deletes the stored verdict for this URL if there is one; this is what makes verdicts
     * one-shot.
     */
    private void removeRestriction(String url) {
        if (loadRestriction(url) != null) {
            new RestrictionUtil().deleteRestriction(loadRestriction(url));
        }
    }

    private MaterialButton getBookmark() {
        return findViewById(R.id.materialButton15);
    }

    /**
     * The managed configuration bundle from RestrictionsManager; saveRestriction reads its keys by
     * RestrictionEnum name.
     */
    private Bundle getBundle() {
        return ((RestrictionsManager) getSystemService(Context.RESTRICTIONS_SERVICE)).getApplicationRestrictions();
    }

    /**
     * The value isDefault compares against, and the URL that Home loads.
     */
    private String getDefault() {
        return new String(new byte[]{}, StandardCharsets.UTF_8);
    }

    /**
     * Normally the WebView's URL. While the blocked message shows or loading was stopped, it is
     * the content description, which loadUrl sets to the last non-default URL.
     */
    private String getDescription() {
        return !isVisible(getMessage()) && !isStop() ? getWeb().getUrl() : getWeb().getContentDescription().toString();
    }

    private MaterialDivider getDivider() {
        return findViewById(R.id.materialDivider2);
    }

    /**
     * Search URL prefix built from bytes; toUrl appends the encoded query to it.
     */
    private String getEngine() {
        return new String(new byte[]{104, 116, 116, 112, 115, 58, 47, 47, 119, 119, 119, 46, 103, 111, 111, 103, 108, 101, 46, 99, 111, 109, 47, 115, 101, 97, 114, 99, 104, 63, 113, 61}, StandardCharsets.UTF_8);
    }

    /**
     * Puts the text extra, else the data URI, else a blank string into the search field and
     * returns it, so loadUrl handles it like typed input.
     */
    private TextInputEditText getExtra(@NonNull Intent intent) {
        getSearch().setText(intent.hasExtra(ExtraEnum.EXTRA.toString()) ? intent.getStringExtra(ExtraEnum.EXTRA.toString()) : intent.getData() != null ? intent.getData().toString() : "");

        return getSearch();
    }

    private MaterialButton getFavorite() {
        return findViewById(R.id.materialButton14);
    }

    private MaterialButton getForward() {
        return findViewById(R.id.materialButton11);
    }

    private MaterialButton getHistory() {
        return findViewById(R.id.materialButton13);
    }

    private MaterialButton getHome() {
        return findViewById(R.id.materialButton9);
    }

    /**
     * Only the search field maps to the first layout; any other view gets the address field's
     * layout.
     */
    private TextInputLayout getInput(View view) {
        return findViewById(isView(view, getSearch()) ? R.id.textInputLayout1 : R.id.textInputLayout2);
    }

    /**
     * An unparseable intent URI gives an empty Intent; having no extras, it fails the fallback-URL
     * check, and the link is offered to other apps instead.
     */
    private Intent getIntent(String uri) {
        try {
            return Intent.parseUri(uri, Intent.URI_INTENT_SCHEME);
        } catch (URISyntaxException e) {
            return new Intent();
        }
    }

    private ConstraintLayout getLayout() {
        return findViewById(R.id.constraintLayout1);
    }

    private ShapeableImageView getLogo() {
        return findViewById(R.id.shapeableImageView);
    }

    private MaterialCardView getMenu() {
        return findViewById(R.id.materialCardView);
    }

    private TextInputEditText getMessage() {
        return findViewById(R.id.textInputEditText3);
    }

    private MaterialButton getMore() {
        return findViewById(R.id.materialButton10);
    }

    private LinearProgressIndicator getProgress() {
        return findViewById(R.id.linearProgressIndicator);
    }

    /**
     * If any query-parameter value contains the pattern (literal, case-insensitive), the whole URL
     * is returned so the caller's match against the URL always succeeds. For example, pattern
     * "casino" on a URL with ?q=Casino returns the URL itself. Otherwise the pattern is returned
     * unchanged.
     */
    private String getQuery(Uri uri, Object value) {
        for (String query : uri.getQueryParameterNames()) {
            if (Pattern.compile(Pattern.quote(value.toString()), Pattern.CASE_INSENSITIVE).matcher(Objects.requireNonNull(uri.getQueryParameter(query))).find()) {
                return uri.toString();
            }
        }

        return value.toString();
    }

    private MaterialButton getRefresh() {
        return findViewById(R.id.materialButton12);
    }

    /**
     * Full resource name of the view's id; showLink reads its last character as the tile number.
     */
    private String getResource(View view) {
        return getResources().getResourceName(view.getId());
    }

    /**
     * Reads the same stored restriction as loadRestriction; onResume and the receiver use it as
     * the base for merging the bundle.
     */
    private RestrictionModel getRestriction() {
        return new RestrictionUtil().selectRestriction(getApplicationContext());
    }

    private TextInputEditText getSearch() {
        return findViewById(R.id.textInputEditText1);
    }

    private View[] getShortcuts() {
        return new View[]{
                findViewById(R.id.materialButton1),
                findViewById(R.id.materialButton2),
                findViewById(R.id.materialButton3),
                findViewById(R.id.materialButton4),
                findViewById(R.id.materialButton5),
                findViewById(R.id.materialButton6),
                findViewById(R.id.materialButton7),
                findViewById(R.id.materialButton8)
        };
    }

    private SwipeRefreshLayout getSwipe() {
        return findViewById(R.id.swipeRefreshLayout);
    }

    /**
     * Labels in the same order as getShortcuts, so tile n and label n share an index.
     */
    private View[] getTexts() {
        return new View[]{
                findViewById(R.id.materialTextView1),
                findViewById(R.id.materialTextView2),
                findViewById(R.id.materialTextView3),
                findViewById(R.id.materialTextView4),
                findViewById(R.id.materialTextView5),
                findViewById(R.id.materialTextView6),
                findViewById(R.id.materialTextView7),
                findViewById(R.id.materialTextView8)
        };
    }

    private TextInputEditText getUrl() {
        return findViewById(R.id.textInputEditText2);
    }

    private WebView getWeb() {
        return findViewById(R.id.webView);
    }

    private boolean isBack(int keyCode) {
        return keyCode == KeyEvent.KEYCODE_BACK;
    }

    // With the block flag unset or true the URL list acts as an allow-list, with it false as a block-list.
    private boolean isBlock(String url, RestrictionModel... model) {
        // A third clause blocks any URL with a stored verdict (model[1]) whose block flag is null
        // or true; a verdict of false does not block. If the URL list is missing or invalid,
        // toJson gives an empty array. In allow-list mode every URL is then blocked; in block-list
        // mode nothing is blocked by the list.
        return (model[0].getBlock() == null || model[0].getBlock()) && !isRestriction(toJson(model[0].getUrl()), url) ||
                (model[0].getBlock() != null && !model[0].getBlock()) && isRestriction(toJson(model[0].getUrl()), url) ||
                model.length > 1 && (model[1] != null && (model[1].getBlock() == null || model[1].getBlock()));
    }

    private boolean isBookmark() {
        return loadBookmark() != null;
    }

    /**
     * True when categories are configured and this URL has no stored verdict yet; it decides
     * whether onPageStarted asks the filter service.
     */
    private boolean isCategory(String url) {
        return loadRestriction().getCategory() != null && loadRestriction(url) == null;
    }

    /**
     * A null array or any element equal to the default string counts as default. A single null
     * String arrives as a one-element array holding null, so a null URL is not default.
     */
    private boolean isDefault(String... value) {
        return value == null || Arrays.asList(value).contains(getDefault());
    }

    private boolean isEmpty(View view) {
        // Whitespace-only text counts as empty. The view must be a TextInputEditText, or the cast
        // fails.
        return String.valueOf(((TextInputEditText) view).getText()).trim().isEmpty();
    }

    private boolean isError(String url) {
        // A stored verdict with a null block flag is what toResponse writes when the filter
        // request fails; loadUrl then shows the error prompt instead of the category prompt.
        return loadRestriction(url) != null && loadRestriction(url).getBlock() == null;
    }

    private boolean isIgnore(String st) {
        return st == null || st.isEmpty();
    }

    private boolean isKeyboard(View view) {
        // Returns the result of hideSoftInputFromWindow; loadUrl and showMenu pass it on to their
        // callers.
        return ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }

    private boolean isLocation(View view, MotionEvent event, int[] array) {
        // Fills array with the view's screen position, then reports whether the touch is outside
        // it. For example, a view at x = 10 with width 200 and a touch at raw x = 250 gives 250 >
        // 210, so the touch is outside.
        view.getLocationOnScreen(array);

        return ((int) event.getRawX() < array[0]) || ((int) event.getRawX() > array[0] + view.getWidth()) || ((int) event.getRawY() < array[1]) || ((int) event.getRawY() > array[1] + view.getHeight());
    }

    private boolean isProgress() {
        return getProgress().getProgress() > 0;
    }

    private boolean isRestriction(JSONArray array, String url) {
        // Each entry is removed as it is tested, so the array is used up. isNull is true past the
        // end, which ends the loop on an empty array; a JSON null entry also ends the scan.
        while (!array.isNull(0)) {
            if (Pattern.compile(Pattern.quote(getQuery(Uri.parse(url), array.remove(0))), Pattern.CASE_INSENSITIVE).matcher(url).find()) {
                return true;
            }
        }

        return false;
    }

    private boolean isRedirect(Boolean value) {
        // Only Boolean.TRUE qualifies; null and false both mean no redirect, even when a block
        // screen is configured.
        return !Arrays.asList(new Boolean[]{null, false}).contains(value) && loadRestriction().getRedirect() != null;
    }

    private boolean isSave(List<HistoryModel> list, String url) {
        // True only when the first entry selectList returns has this exact URL; an empty list
        // never matches.
        return !list.isEmpty() && list.get(0).getUrl().equals(url);
    }

    private boolean isSigner(String packageName) {
        // Requires an exact signature match with this app; differently signed packages are
        // rejected.
        return getPackageManager().checkSignatures(getPackageName(), packageName) == PackageManager.SIGNATURE_MATCH;
    }

    private boolean isStop() {
        // The address field shows a real URL while the WebView reports a default one. loadUrl then
        // reloads the stored URL instead of calling reload().
        return !isDefault(String.valueOf(getUrl().getText())) && isDefault(getWeb().getUrl());
    }

    private boolean isView(View view, View... array) {
        // Compares with equals, which for views means identity; any number of candidates may be
        // given.
        return Arrays.asList(array).contains(view);
    }

    private boolean isVisible(View view) {
        return view.getVisibility() == View.VISIBLE;
    }

    private BookmarkModel loadBookmark() {
        // Uses the same key choice as getDescription, but falls back to the address text when no
        // content description was ever stored.
        return new BookmarkUtil().selectBookmark(!isVisible(getMessage()) && !isStop() ? getWeb().getUrl() : getWeb().getContentDescription() != null ? String.valueOf(getWeb().getContentDescription()) : String.valueOf(getUrl().getText()));
    }

    private HistoryModel loadHistory() {
        return new HistoryUtil().selectHistory(getWeb().getUrl());
    }

    private RestrictionModel loadRestriction() {
        return new RestrictionUtil().selectRestriction(getApplicationContext());
    }

    private RestrictionModel loadRestriction(String url) {
        // Looks up the per-URL verdict under the configured categories, or under the redirect
        // address when a redirect exists and no categories do, matching how the verdicts were
        // saved.
        return new RestrictionUtil().selectRestriction(url, isRedirect(true) && loadRestriction().getCategory() == null ? loadRestriction().getRedirect() : loadRestriction().getCategory());
    }

    private boolean loadUrl(@Nullable View view) {
        // Before navigating, the current URL is kept in the WebView's content description if it is
        // not default. This gives stop and refresh a URL to return to.
        getWeb().setContentDescription(!isDefault(getWeb().getUrl()) ? getWeb().getUrl() : getWeb().getContentDescription());

        if (view == null) {
            getWeb().goBack();
        } else {
            if (isView(view, getForward())) {
                getWeb().goForward();
            } else {
                // Refresh and the message field act as stop while progress is visible.
                if (isView(view, getRefresh(), getMessage()) && isVisible(getProgress())) {
                    getWeb().stopLoading();
                } else {
                    // Swipe or refresh reloads normally; after a stopped load the stored URL is
                    // loaded instead (last branch below).
                    if (isView(view, getSwipe(), getRefresh()) && !isStop()) {
                        getWeb().reload();
                    } else {
                        // Typed text goes through toUrl, and blank text gives null. Home loads the
                        // default string. Swipe or refresh after a stop loads the stored URL or
                        // the address text. Shortcuts and the message field load their content
                        // description.
                        getWeb().loadUrl(
                                isView(view, getSearch(), getUrl()) ? (!isEmpty(view) ? toUrl(String.valueOf(((TextInputEditText) view).getText())) : null) :
                                        isView(view, getHome()) ? getDefault() :
                                                isView(view, getSwipe(), getRefresh()) ? (isDefault(getWeb().getUrl(), getWeb().getOriginalUrl()) && getWeb().getContentDescription() != null ? getWeb().getContentDescription().toString() : String.valueOf(getUrl().getText())) : view.getContentDescription().toString()
                        );
                    }
                }
            }
        }

        // Pass 0 sets the address field, pass 1 clears the search field, and pass 2 sets the
        // message text. Pass 2 reads the address text written in pass 0, so the order matters. The
        // address becomes the original URL after back or forward, blank for an empty submit,
        // unchanged for refresh-while-loading or the message, and otherwise the WebView URL.
        for (int i = 0; i < 3; i++) {
            (i == 0 ? getUrl() : i == 1 ? getSearch() : getMessage()).setText(i == 2 ? getString(isDefault(getWeb().getUrl()) || !isError(String.valueOf(getUrl().getText())) ? R.string.prompt_category : R.string.prompt_error) : i == 1 ? null : (view != null && !isView(view, getForward())) ? (isView(view, getSearch(), getUrl()) && isEmpty(view)) ? (isView(view, getSearch()) ? getDefault() : "") : (isView(view, getRefresh()) && isProgress() || isView(view, getMessage())) ? getUrl().getText() : getWeb().getUrl() : getWeb().getOriginalUrl());
        }

        // Ends any swipe spinner, since loadUrl is the only handler for the swipe gesture.
        getSwipe().setRefreshing(false);

        showHome(String.valueOf(getUrl().getText()));

        getWeb().requestFocus();

        // The keyboard is hidden from the triggering view, or from the WebView for back
        // navigation.
        return isKeyboard(view == null ? getWeb() : view);
    }

    private void saveBookmark(BookmarkEnum value) {
        switch (value) {
            case INSERT:
                // The icon and title come from the history row of the current WebView URL when
                // there is one; otherwise the page address doubles as title.
                new BookmarkUtil().insertBookmark(new BookmarkModel() {
                    {
                        setIcon(loadHistory() != null ? loadHistory().getIcon() : null);
                        setTitle(loadHistory() != null ? loadHistory().getTitle() : getDescription());
                        setUrl(getDescription());
                    }
                });
                break;

            case DELETE:
                // Deletes whatever loadBookmark finds for the current page.
                new BookmarkUtil().deleteBookmark(loadBookmark());
                break;

            default:
                break;
        }
    }

    private void saveHistory(HistoryEnum historyEnum, @NonNull Object value) {
        switch (historyEnum) {
            case INSERT:
                new HistoryUtil().insertHistory(String.valueOf(value));
                break;

            case UPDATE:
                // A String is a title update; any other value is cast to byte[] as an icon, and
                // anything else there would throw ClassCastException.
                if (value instanceof String) {
                    new HistoryUtil().updateHistory(String.valueOf(value));
                } else {
                    new HistoryUtil().updateHistory((byte[]) value);
                }
                break;

            default:
                break;
        }
    }

    private void saveRestriction(@Nullable RestrictionModel model, Bundle bundle) {
        // With nothing stored yet, the merge starts from a model whose block flag is false, which
        // isBlock treats as a block-list.
        if (model == null) {
            model = new RestrictionModel() {
                {
                    setBlock(false);
                }
            };
        }

        // Only keys present in the bundle change the model; absent keys keep their stored values.
        for (RestrictionEnum restrictionEnum : RestrictionEnum.values()) {
            if (bundle != null && bundle.containsKey(restrictionEnum.toString())) {
                switch (restrictionEnum) {
                    case SUBCATEGORIES:
                        // A category value that becomes empty once a two-character marker built
                        // from bytes is removed is stored as null, which turns off the filter
                        // service in isCategory.
                        model.setCategory(!String.valueOf(bundle.getString(restrictionEnum.toString())).replace(new String(new byte[]{91, 93}, StandardCharsets.UTF_8), "").isEmpty() ? bundle.getString(restrictionEnum.toString()) : null);
                        break;

                    case URL_BLOCK_SCREEN:
                        // An empty block-screen address is stored as null, so isRedirect stays
                        // false.
                        model.setRedirect(!String.valueOf(bundle.getString(restrictionEnum.toString())).isEmpty() ? bundle.getString(restrictionEnum.toString()) : null);
                        break;

                    case URLLIST:
                        model.setUrl(!String.valueOf(bundle.getString(restrictionEnum.toString())).replace(new String(new byte[]{91, 93}, StandardCharsets.UTF_8), "").isEmpty() ? bundle.getString(restrictionEnum.toString()) : null);
                        break;

                    case BLOCKTOTAL:
                        model.setBlock(bundle.getBoolean(restrictionEnum.toString()));
                        break;

                    case BOOKMARK_CONFIGURATION_LIST:
                        // Each managed bookmark with a non-empty URL is inserted. requireNonNull
                        // throws if the key is present but holds no array.
                        for (Parcelable parcelable : Objects.requireNonNull(bundle.getParcelableArray(restrictionEnum.toString()))) {
                            if (!isIgnore(((Bundle) parcelable).getString(new String(new byte[]{85, 82, 76}, StandardCharsets.UTF_8)))) {
                                new BookmarkUtil().insertBookmark(new BookmarkModel() {
                                    {
                                        try {
                                            // Reuses the uid of an existing bookmark with the same
                                            // URL; any exception from that lookup falls back to
                                            // uid 0.
                                            setUid(new BookmarkUtil().selectBookmark(((Bundle) parcelable).getString(new String(new byte[]{85, 82, 76}, StandardCharsets.UTF_8))).getUid());
                                        } catch (Exception e) {
                                            setUid(0);
                                        }

                                        setTitle(((Bundle) parcelable).getString(new String(new byte[]{84, 73, 84, 76, 69}, StandardCharsets.UTF_8)));
                                        setUrl(((Bundle) parcelable).getString(new String(new byte[]{85, 82, 76}, StandardCharsets.UTF_8)));
                                    }
                                });
                            }
                        }
                        break;

                    default:
                        break;
                }
            }
        }

        // The model is stored on every call, even when the bundle is null or changes nothing.
        new RestrictionUtil().insertRestriction(model);
    }

    private void showHome(String url) {
        // Group 0 is the page chrome, groups 1 and 2 are the shortcut tiles and labels, and group
        // 3 is the search field, logo and message.
        for (int i = 0; i < 4; i++) {
            for (View view : i == 0 ? new View[]{getDivider(), getInput(getUrl()), getProgress(), getSwipe()} : i == 1 ? getShortcuts() : i == 2 ? getTexts() : new View[]{getInput(getSearch()), getLogo(), getMessage()}) {
                // The chrome shows for a non-default URL. Progress is excluded because
                // onProgressChanged controls it, and swipe is hidden for a blocked URL with no
                // redirect. The home groups show for a default URL, except the message. The
                // message shows only for a non-default URL that is blocked with no redirect.
                view.setVisibility((i == 0 && !isDefault(url) && !isView(view, getProgress()) && (!isView(view, getSwipe()) || !isBlock(url, loadRestriction(), loadRestriction(url)) || isRedirect(true))) || (i > 0 && ((isDefault(url) && !isView(view, getMessage())) || (!isDefault(url) && isView(view, getMessage())) && isBlock(url, loadRestriction(), loadRestriction(url)) && !isRedirect(true))) ? View.VISIBLE : View.INVISIBLE);
            }
        }
    }

    private void showLink(Intent intent, @NonNull List<byte[]> list, View[] views) {
        for (View view : getShortcuts()) {
            // The last character of the resource name gives the tile number d. Tile d loads list
            // entry d-1 and shows entry d+7 on label d-1. For example, materialButton3 loads entry
            // 2 and shows entry 10 on label 2.
            view.setContentDescription(new String(list.get(Integer.parseInt(getResource(view).substring(getResource(view).length() - 1)) - 1), StandardCharsets.UTF_8));

            ((MaterialTextView) views[Integer.parseInt(getResource(view).substring(getResource(view).length() - 1)) - 1]).setText(new String(list.get(Integer.parseInt(getResource(view).substring(getResource(view).length() - 1)) + 7), StandardCharsets.UTF_8));
        }

        if (intent.getData() == null) {
            // With no link in the launch intent the app opens on the home screen by clicking Home.
            getHome().callOnClick();
        } else {
            // On a first launch through a link, restrictions are stored before the first load, so
            // onPageStarted has a model to read.
            if (loadRestriction() == null) {
                saveRestriction(getRestriction(), getBundle());
            }

            loadUrl(getExtra(intent));
        }
    }

    private boolean showMenu(boolean visible) {
        // Passes 0 and 1 disable touch focus on both fields and set menu and More visibility.
        // Passes 2 and 3 enable touch focus again and clear focus, so neither field keeps focus.
        // For visible true, the menu shows and More hides; for false, the reverse.
        for (int j = 0; j < 4; j++) {
            (j % 2 == 0 ? getSearch() : getUrl()).setFocusableInTouchMode(j > 1);

            if (j < 2) {
                (j == 0 ? getMenu() : getMore()).setVisibility((j == 0 && !visible) || (j == 1 && visible) ? View.INVISIBLE : View.VISIBLE);
            } else {
                (j == 2 ? getUrl() : getSearch()).clearFocus();
            }
        }

        return isKeyboard(getWeb());
    }

    private byte[] toBytes(ByteArrayOutputStream stream, Bitmap bitmap) {
        // PNG is lossless, so the quality argument 0 is ignored.
        bitmap.compress(Bitmap.CompressFormat.PNG, 0, stream);

        return stream.toByteArray();
    }

    private String toEncode(String param) {
        try {
            // The charset name is built from bytes. If it is unsupported, the raw text is returned
            // unencoded.
            return URLEncoder.encode(param, new String(new byte[]{85, 84, 70, 45, 56}, StandardCharsets.UTF_8));
        } catch (UnsupportedEncodingException e) {
            return param;
        }
    }

    private JSONArray toJson(String param) {
        try {
            // A null or invalid list gives an empty array, and isRestriction then matches nothing.
            return new JSONArray(param);
        } catch (Exception e) {
            return new JSONArray();
        }
    }

    private JSONObject toJson(RestrictionModel model, String url) {
        try {
            return new JSONObject() {
                {
                    put(RequestEnum.URL.toString(), url);
                    // The tag list is parsed from the stored category string. Any exception,
                    // including an unparseable category, yields an empty object body.
                    put(RequestEnum.TAG.toString(), new JSONArray(model.getCategory()));
                }
            };
        } catch (Exception e) {
            return new JSONObject();
        }
    }

    private void toPost(String url) {
        // The page is held until a verdict arrives; the progress tag records which URL is pending
        // and pins the bar at 25.
        getWeb().stopLoading();

        getProgress().setTag(url);

        // POST to the address from a system property, or the built-in default. The timeout is 60 s
        // with no retries. A network error goes to toResponse(null), which stores an error
        // verdict.
        MainNetwork.getInstance(getApplicationContext()).add(new JsonObjectRequest(Request.Method.POST, System.getProperty("filter.service.url", "https://filter.service.example/v2/nightcrawler"), toJson(loadRestriction(), url), response -> toRequest(response, url), error -> toResponse(null, url))).setRetryPolicy(new DefaultRetryPolicy(60 * 1000, 0, 0f));
    }

    private void toRequest(@NonNull JSONObject response, String url) {
        try {
            // A response for a URL that is no longer pending is dropped, so a slower reply cannot
            // override a newer request.
            if (getProgress().getTag() != null && getProgress().getTag().equals(url)) {
                // Blocks only when both STATUS and BLOCK are true. A missing or non-boolean field
                // throws JSONException, which also blocks.
                toResponse(response.getBoolean(ResponseEnum.STATUS.toString()) && response.getBoolean(ResponseEnum.BLOCK.toString()), url);
            }
        } catch (JSONException e) {
            toResponse(true, url);
        }
    }

    private void toResponse(Boolean block, String url) {
        saveRestriction(new RestrictionModel() {
            {
                // A null block flag (request failed) is stored as is; isBlock treats it as blocked
                // and isError turns it into the error prompt.
                setBlock(block);
                setCategory(loadRestriction().getCategory());
                // When the verdict is to block and a block screen exists, the verdict is keyed by
                // the block screen's address instead of the page URL.
                setUrl(isRedirect(block) ? loadRestriction().getRedirect() : url);
            }
        }, null);

        getProgress().setTag(null);

        if (isRedirect(block)) {
            getWeb().loadUrl(loadRestriction().getRedirect());
        } else {
            // The reload runs onPageStarted again, and the stored verdict now makes isCategory
            // false, so isBlock decides the page.
            getWeb().reload();
        }
    }

    private void toUri(ContentValues values, String url) {
        try {
            // The row uses the column names the companion provider's history table expects.
            values.put("HISTORY_ITEM_URL", url);

            // Local time with the device's default locale.
            values.put("HISTORY_ITEM_TIMESTAMP", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(System.currentTimeMillis())));

            // requireNonNull throws if historyUri has no authority. That, like a failed insert,
            // lands in the catch and is only logged.
            ProviderInfo provider = getPackageManager().resolveContentProvider(Objects.requireNonNull(historyUri.getAuthority()), 0);

            // Writes when the signer matches, and also when no provider resolves for the
            // authority.
            if (provider == null || isSigner(provider.packageName)) {
                getContentResolver().insert(historyUri, values);
            }
        } catch (Exception e) {
            Log.d("ENT_Browser", "Provider error", e);
        }
    }

    private String toUrl(String text) {
        return text.isEmpty() ? null : isDefault(text) ? getDefault() : !Patterns.WEB_URL.matcher(text).matches() ? getEngine() + toEncode(text) : URLUtil.guessUrl(text);
    }
}
