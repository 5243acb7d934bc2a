package holders;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Row holder of both lists; the adapters look the row's views up through itemView.
 */
public class MainHolder extends RecyclerView.ViewHolder {
    /**
     * Adds nothing of its own; RecyclerView.ViewHolder is abstract and needs a subclass.
     */
    public MainHolder(View itemView) {
        super(itemView);
    }
}
