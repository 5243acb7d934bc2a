/*
 * Lists browsing history through HistoryAdapter and offers a button that deletes all history at
 * once. The divider, list and remove button are shown together, and a text input view is shown
 * only when they are hidden. Back and the close button bring MainActivity forward and then finish
 * this screen.
 */
package activities;

import adapters.HistoryAdapter;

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
import com.google.android.material.divider.MaterialDivider;
import com.google.android.material.textfield.TextInputEditText;

import utils.HistoryUtil;

public class HistoryActivity extends AppCompatActivity {

    @Override
    public void onBackPressed() {
        startActivity(new Intent(getApplicationContext(), MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SplashScreen.installSplashScreen(this);
        setContentView(R.layout.activity_history);
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
        getWindow().setStatusBarColor(Color.BLACK);
        getClose().setOnClickListener(close -> onBackPressed());
        getList().setAdapter(new HistoryAdapter());
        getList().setHasFixedSize(true);
        getList().setItemAnimator(new DefaultItemAnimator());
        getList().setLayoutManager(new LinearLayoutManager(getApplicationContext()));
        // Deleting everything goes through HistoryUtil's no-argument deleteHistory. The handler
        // then hides the remove button and calls showList(false), which shows the input and hides
        // the divider, list and remove button.
        getRemove().setOnClickListener(remove -> { removeHistory(); remove.setVisibility(View.INVISIBLE); showList(false); });
        // With the adapter attached, this depends only on how many history entries storage
        // returns.
        showList(!isEmpty(getList()));
    }

    private boolean isEmpty(RecyclerView recyclerView) {
        return recyclerView.getAdapter() == null || recyclerView.getAdapter().getItemCount() == 0;
    }

    private void removeHistory() {
        new HistoryUtil().deleteHistory();
    }

    private MaterialButton getClose() {
        return findViewById(R.id.materialButton1);
    }

    private MaterialButton getRemove() {
        return findViewById(R.id.materialButton2);
    }

    private MaterialDivider getDivider() {
        return findViewById(R.id.materialDivider2);
    }

    private TextInputEditText getInput() {
        return findViewById(R.id.textInputEditText);
    }

    private RecyclerView getList() {
        return findViewById(R.id.recyclerView);
    }

    private void showList(boolean visible) {
        for (View view : new View[]{getDivider(), getInput(), getList(), getRemove()}) {
            // The input gets the opposite of visible, and every other view in the array gets
            // visible itself; for example, false gives the input VISIBLE and the divider, list and
            // remove button INVISIBLE.
            view.setVisibility(view == getInput() && !visible ||
                view != getInput() && visible
                    ? View.VISIBLE : View.INVISIBLE);
        }
    }
}
