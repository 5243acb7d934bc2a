/*
 * Lists stored bookmarks through BookmarkAdapter in a vertical RecyclerView and, when none exist,
 * shows a text input view in the list's place. Back and the close button both bring MainActivity
 * forward and then finish this screen.
 */
package activities;

import adapters.BookmarkAdapter;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.splashscreen.SplashScreen;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.datamob.browser.R;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;

public class BookmarkActivity extends AppCompatActivity {

    @Override
    public void onBackPressed() {
        // REORDER_TO_FRONT moves an existing MainActivity in the task to the top instead of
        // starting a new copy, and super then finishes this activity.
        startActivity(new Intent(getApplicationContext(), MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SplashScreen.installSplashScreen(this);
        setContentView(R.layout.activity_bookmark);
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
        getWindow().setStatusBarColor(Color.BLACK);
        getClose().setOnClickListener(close -> onBackPressed());
        getList().setAdapter(new BookmarkAdapter());
        getList().setHasFixedSize(true);
        getList().setItemAnimator(new DefaultItemAnimator());
        getList().setLayoutManager(new LinearLayoutManager(getApplicationContext()));
        // The adapter is already attached here, so the result depends only on how many bookmarks
        // storage returns; zero bookmarks shows the input instead of the list.
        showList(!isEmpty(getList()));
    }

    private boolean isEmpty(RecyclerView recyclerView) {
        return recyclerView.getAdapter() == null || recyclerView.getAdapter().getItemCount() == 0;
    }

    private MaterialButton getClose() {
        return findViewById(R.id.materialButton1);
    }

    private TextInputEditText getInput() {
        return findViewById(R.id.textInputEditText);
    }

    private RecyclerView getList() {
        return findViewById(R.id.recyclerView);
    }

    private void showList(boolean visible) {
        for (View view : new View[]{getInput(), getList()}) {
            // Exactly one of the two views ends up VISIBLE: visible=true gives the list VISIBLE
            // and the input INVISIBLE, and false gives the reverse; INVISIBLE keeps their layout
            // space.
            view.setVisibility(view == getInput() && !visible ||
                view == getList() && visible
                    ? View.VISIBLE : View.INVISIBLE);
        }
    }
}
