package launcher;

import static org.robolectric.Shadows.shadowOf;

import activities.MainActivity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;

import com.datamob.browser.R;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app with Robolectric as its host, the way a user opens it: MainActivity as the
 * launcher activity, or with -Dlink=... (an address or words) as a VIEW intent. It saves the
 * screen as target/screen.png and prints where it is and the web view's address. Not a test:
 * run it with mvn test -Dtest=Launcher, as README.md says.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Launcher {
    @Test
    public void launch() throws Exception {
        // Without -Dlink the property is empty, so the app starts as from the launcher and not
        // from a VIEW intent.
        String link = System.getProperty("link", "");
        Intent intent = link.isEmpty() ? new Intent(Intent.ACTION_MAIN) : new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        // setClass points the intent at MainActivity; setup() runs create, start and resume before
        // anything is drawn.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent.setClass(RuntimeEnvironment.getApplication(), MainActivity.class)).setup().get();
        // Runs the work posted to the main thread, so the screen is settled before drawing.
        shadowOf(Looper.getMainLooper()).idle();

        View screen = activity.getWindow().getDecorView();
        // The qualifiers ask for 360 by 640 dp at xhdpi, which is twice that in pixels: 720 by
        // 1280.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and the target directory must already
        // exist or the stream throws.
        File file = new File("target/screen.png");
        try (FileOutputStream stream = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }

        System.out.println("Screen: " + file.getAbsolutePath());
        System.out.println("Address: " + ((WebView) activity.findViewById(R.id.webView)).getUrl());
    }
}
