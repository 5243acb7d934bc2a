/*
 * Binds bookmark rows by reading the full bookmark list from storage through BookmarkUtil on every
 * count and bind, so the adapter keeps no list of its own. Each row shows a title, URL and icon.
 * Tapping the title or URL reopens MainActivity with the URL as an extra, and tapping delete
 * removes the row from storage and updates the screen's empty-state input. Views outside the row
 * are reached by climbing two parents from the row, which assumes the row sits in a RecyclerView
 * inside the activity layout.
 */
package adapters;

import activities.MainActivity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.datamob.browser.R;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textview.MaterialTextView;

import enums.ExtraEnum;

import holders.MainHolder;

import java.util.List;

import models.BookmarkModel;

import utils.BookmarkUtil;

public class BookmarkAdapter extends RecyclerView.Adapter<MainHolder> {

    @Override
    public int getItemCount() {
        // Every call queries storage anew, so the count reflects the stored bookmarks at that
        // moment.
        return loadBookmark().size();
    }

    @Override
    public void onBindViewHolder(MainHolder holder, int position) {
        toList(loadBookmark(), holder, position);
    }

    @Override
    public MainHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new MainHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.holder_bookmark, parent, false));
    }

    private Context getContext(RecyclerView.ViewHolder holder) {
        return holder.itemView.getContext();
    }

    private MaterialButton getDelete(RecyclerView.ViewHolder holder) {
        return holder.itemView.findViewById(R.id.materialButton3);
    }

    private MaterialButton getIcon(RecyclerView.ViewHolder holder) {
        return holder.itemView.findViewById(R.id.materialButton2);
    }

    private MaterialButton getClose(RecyclerView.ViewHolder holder) {
        return ((View) holder.itemView.getParent().getParent()).findViewById(R.id.materialButton1);
    }

    private MaterialTextView getTitle(RecyclerView.ViewHolder holder) {
        return holder.itemView.findViewById(R.id.materialTextView1);
    }

    private MaterialTextView getUrl(RecyclerView.ViewHolder holder) {
        return holder.itemView.findViewById(R.id.materialTextView2);
    }

    private TextInputEditText getInput(RecyclerView.ViewHolder holder) {
        return ((View) holder.itemView.getParent().getParent()).findViewById(R.id.textInputEditText);
    }

    private void removeBookmark(List<BookmarkModel> model, int position) {
        // The entry removed from the bound list is the one passed to deleteBookmark, so the
        // in-memory list and storage drop the same bookmark.
        new BookmarkUtil().deleteBookmark(model.remove(position));
    }

    private Drawable toIcon(byte[] icon, Context context) {
        // Stored icon bytes are decoded and scaled to 42 by 42 pixels with filtering; a null array
        // falls back to the favorite drawable.
        return icon != null
            ? new BitmapDrawable(context.getResources(), Bitmap.createScaledBitmap(
                BitmapFactory.decodeByteArray(icon, 0, icon.length), 42, 42, true))
                : ContextCompat.getDrawable(context, R.drawable.ic_favorite);
    }

    private List<BookmarkModel> loadBookmark() {
        return new BookmarkUtil().selectList();
    }

    private void toList(List<BookmarkModel> model, MainHolder holder, int position) {
        for (View view : new View[]{getTitle(holder), getUrl(holder)}) {
            ((MaterialTextView) view).setText(view == getTitle(holder) ?
                model.get(position).getTitle() : model.get(position).getUrl());
        }
        getIcon(holder).setIcon(toIcon(model.get(position).getIcon(), getContext(holder)));
        for (View view : new View[]{getDelete(holder), getTitle(holder), getUrl(holder)}) {
            view.setOnClickListener(action -> {
                if (action == getDelete(holder)) {
                    removeBookmark(model, position);
                    notifyItemRemoved(position);
                    // model.size() is read after the removal, so with five bookmarks, deleting
                    // position 1 notifies a removal at 1 and a change range starting at 1 with
                    // length 4.
                    notifyItemRangeChanged(position, model.size());
                    // getItemCount reloads storage, so the input shows only once no bookmark is
                    // left.
                    getInput(holder).setVisibility(getItemCount() > 0 ? View.INVISIBLE : View.VISIBLE);
                } else
                    action.getContext().startActivity(new Intent(action.getContext(), MainActivity.class)
                        .addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT).putExtra(ExtraEnum.EXTRA.toString(), getUrl(holder).getText()));
            });
        }
    }
}
