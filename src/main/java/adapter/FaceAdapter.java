/*
 * Binds a list of FaceItem to grid cells. setItems replaces the whole list and redraws.
 * onBindViewHolder fills each cell's title and image and sets both click listeners, which report
 * the cell's position at the moment of the click.
 */
package adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.misaza.cupace.R;

import java.io.File;
import java.util.ArrayList;

import model.FaceItem;

/** Grid cells of the face gallery: each face's thumbnail with its title. */
public class FaceAdapter extends RecyclerView.Adapter<FaceAdapter.ViewHolder> {

    public interface OnItemClick {
        void onItemClick(View itemView, int position, int itemId);
    }

    public interface OnItemLongClick {
        boolean onItemLongClick(View itemView, int position, int itemId);
    }

    private final Context context;
    private final OnItemClick onItemClick;
    private final OnItemLongClick onItemLongClick;
    /**
     * Starts empty, so getItemCount is zero until setItems runs; after that it holds the caller's
     * own list.
     */
    private ArrayList<FaceItem> items = new ArrayList<>();

    public FaceAdapter(Context context, OnItemClick onItemClick, OnItemLongClick onItemLongClick) {
        this.context = context;
        this.onItemClick = onItemClick;
        this.onItemLongClick = onItemLongClick;
    }

    public void setItems(ArrayList<FaceItem> items) {
        this.items = items;
        // Redraws every cell, since no per-item change is known.
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.item_face, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        FaceItem item = items.get(position);
        holder.title.setText(item.getTitle());
        // Glide loads the file in the background and places the result in the cell's image view.
        Glide.with(context).load(new File(item.getImagePath())).into(holder.image);
        // Listeners are set again on each bind and read the position at click time, which can be
        // NO_POSITION while a cell is being removed. The third value passed is the clicked view's
        // id.
        holder.itemView.setOnClickListener(v ->
                onItemClick.onItemClick(v, holder.getBindingAdapterPosition(), v.getId()));
        holder.itemView.setOnLongClickListener(v ->
                onItemLongClick.onItemLongClick(v, holder.getBindingAdapterPosition(), v.getId()));
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final ImageView image;
        final TextView title;

        ViewHolder(View itemView) {
            super(itemView);
            image = itemView.findViewById(R.id.imageViewFace);
            title = itemView.findViewById(R.id.textViewFaceTitle);
        }
    }
}
