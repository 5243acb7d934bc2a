/*
 * Binds history rows by reloading the full history list through HistoryUtil on each count and
 * bind, showing a day-labelled date, title, URL and icon per row. Tapping the title or URL brings
 * MainActivity forward with the URL as an extra. Tapping delete removes that entry from storage
 * and recomputes the visibility of the screen's remove button, divider and input. Those screen
 * views are found by climbing two parents from the row view, so the row must be attached inside
 * the RecyclerView in the history layout.
 */
package adapters;

import activities.MainActivity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.datamob.browser.R;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.divider.MaterialDivider;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textview.MaterialTextView;

import enums.ExtraEnum;

import holders.MainHolder;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import models.HistoryModel;

import utils.HistoryUtil;

public class HistoryAdapter extends RecyclerView.Adapter<MainHolder> {

    @Override
    public int getItemCount() {
        // Each call runs a fresh query, so the count follows what storage holds at that moment.
        return loadHistory().size();
    }

    @Override
    public void onBindViewHolder(MainHolder holder, int position) {
        toList(loadHistory(), holder, position);
    }

    @Override
    public MainHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new MainHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.holder_history, parent, false));
    }

    private Context getContext(RecyclerView.ViewHolder holder) {
        return holder.itemView.getContext();
    }

    private MaterialButton getDelete(RecyclerView.ViewHolder holder) {
        return holder.itemView.findViewById(R.id.materialButton4);
    }

    private MaterialButton getIcon(RecyclerView.ViewHolder holder) {
        return holder.itemView.findViewById(R.id.materialButton3);
    }

    private MaterialButton getClose(RecyclerView.ViewHolder holder) {
        return ((View) holder.itemView.getParent().getParent()).findViewById(R.id.materialButton1);
    }

    private MaterialButton getRemove(RecyclerView.ViewHolder holder) {
        return ((View) holder.itemView.getParent().getParent()).findViewById(R.id.materialButton2);
    }

    private MaterialDivider getDivider(RecyclerView.ViewHolder holder) {
        return ((View) holder.itemView.getParent().getParent()).findViewById(R.id.materialDivider2);
    }

    private MaterialTextView getDate(RecyclerView.ViewHolder holder) {
        return holder.itemView.findViewById(R.id.materialTextView1);
    }

    private MaterialTextView getTitle(RecyclerView.ViewHolder holder) {
        return holder.itemView.findViewById(R.id.materialTextView2);
    }

    private MaterialTextView getUrl(RecyclerView.ViewHolder holder) {
        return holder.itemView.findViewById(R.id.materialTextView3);
    }

    private TextInputEditText getInput(RecyclerView.ViewHolder holder) {
        return ((View) holder.itemView.getParent().getParent()).findViewById(R.id.textInputEditText);
    }

    private void removeHistory(List<HistoryModel> model, int position) {
        // The entry removed from the bound list is the object handed to deleteHistory, keeping the
        // list and storage in step for that entry.
        new HistoryUtil().deleteHistory(model.remove(position));
    }

    /**
     * A timestamp from today gets the today label. Otherwise it is compared with now minus one day
     * through toFormat, and only an equal formatted string gets the yesterday label. The medium
     * date, a space and the time follow in the device's date and time format, so an entry from
     * yesterday evening reads as the yesterday label, its date, then its time.
     */
    private String toDate(long date, Context context) {
        return new StringBuilder()
            .append(DateUtils.isToday(date) ? context.getString(R.string.title_today) :
                !toFormat(System.currentTimeMillis() - DateUtils.DAY_IN_MILLIS).equals(toFormat(date)) ? new String(new byte[]{}, StandardCharsets.UTF_8) :
                    context.getString(R.string.title_yesterday))
            .append(DateFormat.getMediumDateFormat(context).format(date))
            .append(' ')
            .append(DateFormat.getTimeFormat(context).format(date))
        .toString();
    }

    /**
     * A new SimpleDateFormat in the default locale is built on each call, and its result is only
     * used in toDate to compare two timestamps for equality.
     */
    private String toFormat(long date) {
        return new SimpleDateFormat(new String(new byte[]
            {121, 121, 121, 121, 47, 77, 77, 47, 100, 100}, StandardCharsets.UTF_8), Locale.getDefault()).format(new Date(date));
    }

    private Drawable toIcon(byte[] icon, Context context) {
        // A null byte array falls back to the history drawable; otherwise the bytes are decoded
        // and scaled to 42 by 42 pixels with filtering.
        return icon != null
            ? new BitmapDrawable(context.getResources(), Bitmap.createScaledBitmap(
                BitmapFactory.decodeByteArray(icon, 0, icon.length), 42, 42, true))
                : ContextCompat.getDrawable(context, R.drawable.ic_history);
    }

    private List<HistoryModel> loadHistory() {
        return new HistoryUtil().selectList();
    }

    private void toList(List<HistoryModel> model, MainHolder holder, int position) {
        // The date view takes the formatted timestamp, the title view takes the title, and any
        // other view, here the URL view, takes the URL string.
        for (View view : new View[]{getDate(holder), getTitle(holder), getUrl(holder)}) {
            ((MaterialTextView) view).setText(view == getDate(holder) ?
                toDate(model.get(position).getDate(), getContext(holder)) : view == getTitle(holder) ?
                    model.get(position).getTitle() : model.get(position).getUrl());
        }
        getIcon(holder).setIcon(toIcon(model.get(position).getIcon(), getContext(holder)));
        for (View view : new View[]{getDelete(holder), getTitle(holder), getUrl(holder)}) {
            view.setOnClickListener(action -> {
                if (action == getDelete(holder)) {
                    removeHistory(model, position);
                    notifyItemRemoved(position);
                    // model.size() is read after the removal, so with six entries, deleting
                    // position 2 notifies a change range from 2 with length 5. getItemCount below
                    // reloads storage, so deleting the last entry hides the remove button and
                    // divider and shows the input.
                    notifyItemRangeChanged(position, model.size());
                    // 0: remove button, 1: divider, 2: empty-list input; hide the first two when empty, the input otherwise
                    for (long index : new long[]{0, 1, 2}) {
                        (index == 0 ? getRemove(holder) : index == 1 ? getDivider(holder) : getInput(holder)).setVisibility((
                            getItemCount() == 0 && index < 2) || (getItemCount() > 0 && index == 2) ? View.INVISIBLE : View.VISIBLE);
                    }
                } else
                    action.getContext().startActivity(new Intent(action.getContext(), MainActivity.class)
                        .addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT).putExtra(ExtraEnum.EXTRA.toString(), getUrl(holder).getText()));
            });
        }
    }
}
