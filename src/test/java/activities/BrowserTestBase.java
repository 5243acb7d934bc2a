package activities;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.datamob.browser.R;
import com.google.android.material.button.MaterialButton;

import databases.MainDatabase;

import java.lang.reflect.Proxy;

import networks.MainNetwork;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

/**
 * Starts MainActivity as the launcher does and plays the WebView engine through the clients that
 * the activity installed.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class BrowserTestBase {
    /**
     * Kept so that tests can send intents to the running activity or recreate it.
     */
    ActivityController<MainActivity> controller;
    MainActivity main;

    @Before
    public void forgetSingletons() {
        // The database and the request queue of an earlier test belong to its application.
        ReflectionHelpers.setStaticField(MainDatabase.class, "mainDatabase", null);
        // Both names must match the static fields, or every test fails here.
        ReflectionHelpers.setStaticField(MainNetwork.class, "requestQueue", null);
    }

    /**
     * Only null means a launcher start; any other string, even an empty one, becomes a VIEW
     * intent.
     */
    MainActivity start(String link) {
        Intent intent = link == null ? new Intent(Intent.ACTION_MAIN) : new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        controller = Robolectric.buildActivity(MainActivity.class, intent.setClass(RuntimeEnvironment.getApplication(), MainActivity.class)).setup();
        // Replaced on each call, so the helpers always act on the newest activity.
        return main = controller.get();
    }

    @SuppressWarnings("unchecked")
    <T extends View> T view(int id) {
        // The cast is unchecked: a wrong type fails with ClassCastException where the caller
        // assigns the result.
        return (T) main.findViewById(id);
    }

    boolean visible(int id) {
        return view(id).getVisibility() == View.VISIBLE;
    }

    String text(int id) {
        return String.valueOf(((TextView) view(id)).getText());
    }

    /** A finger put down on a view, or on the screen through the activity when view is null. */
    void touch(View view, float x, float y) {
        // Only a down event is sent, with the same down and event time. The tests rely on views
        // that act on it.
        MotionEvent event = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, x, y, 0);
        // Through the activity, a touch can land outside every view, such as a tap beside the menu
        // card.
        if (view == null) main.dispatchTouchEvent(event); else view.dispatchTouchEvent(event);
    }

    int tint(int id) {
        // The tint list's default color, the one shown when no state applies.
        return ((MaterialButton) view(id)).getIconTint().getDefaultColor();
    }

    int color(int id) {
        return ContextCompat.getColor(main, id);
    }

    /** A view of a list screen's row, once the list has laid it out. */
    View row(Activity screen, int position, int id) {
        // Lets the list finish its pending layout. Before that the holder is null and this line
        // throws NullPointerException.
        idle();
        RecyclerView list = screen.findViewById(R.id.recyclerView);
        return list.findViewHolderForAdapterPosition(position).itemView.findViewById(id);
    }

    String rowText(Activity screen, int position, int id) {
        return ((TextView) row(screen, position, id)).getText().toString();
    }

    WebView web() {
        return view(R.id.webView);
    }

    WebViewClient client() {
        return shadowOf(web()).getWebViewClient();
    }

    WebChromeClient chrome() {
        return shadowOf(web()).getWebChromeClient();
    }

    /** Types into a field and presses the keyboard's action key. */
    void type(int id, String text) {
        TextView field = view(id);
        field.setText(text);
        field.onEditorAction(EditorInfo.IME_ACTION_GO);
    }

    /** Opens an address from the address bar; the engine records the visit and starts the page. */
    void open(String url) {
        type(R.id.textInputEditText2, url);
        // The shadow engine keeps history only of pushed entries, and back and forward need them.
        shadowOf(web()).pushEntryToHistory(web().getUrl());
        // Passes a null favicon, as a first load has none.
        client().onPageStarted(web(), web().getUrl(), null);
        idle();
    }

    void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static WebResourceRequest request(String url) {
        // Only getUrl answers. Every other method returns null, so isForMainFrame would fail on
        // unboxing.
        return (WebResourceRequest) Proxy.newProxyInstance(WebResourceRequest.class.getClassLoader(), new Class<?>[]{WebResourceRequest.class},
                (proxy, method, args) -> method.getName().equals("getUrl") ? Uri.parse(url) : null);
    }
}
