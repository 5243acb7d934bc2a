package activities;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.datamob.browser.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void startShowsTheHomeScreen() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        for (int id : new int[]{R.id.shapeableImageView, R.id.textInputLayout1, R.id.materialButton1, R.id.materialButton8, R.id.materialTextView1, R.id.materialTextView8})
            assertEquals(View.VISIBLE, activity.findViewById(id).getVisibility());
        for (int id : new int[]{R.id.textInputLayout2, R.id.materialDivider2, R.id.linearProgressIndicator, R.id.swipeRefreshLayout, R.id.textInputEditText3})
            assertEquals(View.INVISIBLE, activity.findViewById(id).getVisibility());
        assertEquals("https://www.google.com", activity.findViewById(R.id.materialButton1).getContentDescription());
        assertEquals("GitHub", ((TextView) activity.findViewById(R.id.materialTextView8)).getText().toString());
        assertEquals("", ((WebView) activity.findViewById(R.id.webView)).getUrl());
    }
}
