/*
 * Shows image file paths as grid cells with a Glide thumbnail, a name cut from the path, and the
 * file's modified time and size, tinting selected cells. It shares
 * GalleryFragment.actionModeActive with the other list adapter. A long press on the image tells
 * the SelectionActionListener and turns action mode on, after which taps toggle selection instead
 * of opening ViewImagesActivity at the tapped index. The more icon reports to the same listener.
 */
package app.scanner.adapters;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.dragselectrecyclerview.DragSelectRecyclerViewAdapter;
import com.bumptech.glide.Glide;
import com.cam.scanner.R;
import com.obmeren.activities.ViewImagesActivity;

import java.io.File;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import app.gallery.GalleryFragment;

import listeners.SelectionActionListener;

import utils.AppConstants;
import utils.OpenCounter;

public class GalleryAdapter extends DragSelectRecyclerViewAdapter {
    private Context context;
    private ArrayList paths;
    /**
     * Null until setItemActionListener is called; long presses and more-icon clicks are then
     * ignored, though long presses are still consumed.
     */
    private SelectionActionListener selectionListener;

    public GalleryAdapter(Context context, ArrayList listOfPaths) {
        this.context = context;
        this.paths = listOfPaths;
    }

    public class GalleryViewHolder extends RecyclerView.ViewHolder {
        private ImageView image, moreIcon;
        private FrameLayout root;
        private TextView nameText, dateSizeText;

        public GalleryViewHolder(View itemView) {
            super(itemView);
            root = itemView.findViewById(R.id.customRoot);
            image = itemView.findViewById(R.id.commonImageView);
            nameText = itemView.findViewById(R.id.scanNameTV);
            dateSizeText = itemView.findViewById(R.id.scanDateSizeTV);
            moreIcon = itemView.findViewById(R.id.moreIV);
        }
    }

    @Override
    public GalleryViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.custom_gallery_row, viewGroup, false);
        return new GalleryViewHolder(view);
    }

    public void setItemActionListener(SelectionActionListener listener) {
        selectionListener = listener;
    }

    private void onImageClick(int pos, View view) {
        // In action mode a tap goes to toggleSelected(pos) instead of opening the viewer.
        if (GalleryFragment.actionModeActive) {
            toggleSelected(pos);
        } else {
            // Counts each viewer launch in the shared static counter; taps made in action mode are
            // not counted.
            OpenCounter.openCount += 1;
            // The whole path list and the tapped index go into the intent, not just the tapped
            // path.
            Intent viewImagesIntent = new Intent(context, ViewImagesActivity.class)
                    .putExtra("images", paths)
                    .putExtra("current_index", pos);
            context.startActivity(viewImagesIntent);
        }
    }

    private boolean onImageLongClick(int pos, View view) {
        if (selectionListener != null) {
            selectionListener.onItemLongClicked(pos);
            GalleryFragment.actionModeActive = true;
        }
        return true;
    }

    private void onMoreClick(int pos, View view) {
        if (selectionListener != null) {
            selectionListener.onMoreClicked(pos);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder genericHolder, int pos) {
        // The base class is raw, so the holder arrives untyped and is cast; onCreateViewHolder
        // only ever creates GalleryViewHolder.
        bindItem((GalleryViewHolder) genericHolder, pos);
    }

    public void bindItem(GalleryViewHolder holder, int pos) {
        super.onBindViewHolder(holder, pos);
        // The lambdas capture pos as bound, so callbacks report the index from this cell's last
        // bind.
        holder.image.setOnClickListener((view) -> onImageClick(pos, view));
        holder.image.setOnLongClickListener((view) -> onImageLongClick(pos, view));
        String title = (String) paths.get(pos);
        try {
            // Keeps the text between the last slash and the last dot, so /scans/page_01.jpg gives
            // page_01. If there is no dot, or the only dot comes before the last slash, substring
            // throws and the full path is shown.
            title = title.substring(title.lastIndexOf("/") + 1, title.lastIndexOf("."));
        } catch (Exception e) {
        }
        holder.nameText.setText(title);
        holder.moreIcon.setOnClickListener((view) -> onMoreClick(pos, view));
        // A null foreground when isIndexSelected(pos) is false clears the tint of a reused cell.
        // Unlike DocumentAdapter, no dark-theme colour is used here.
        ColorDrawable selectedOrNot = null;
        if (isIndexSelected(pos)) {
            selectedOrNot = new ColorDrawable(
                    ContextCompat.getColor(context, R.color.grid_foreground_selected));
        }
        holder.root.setForeground(selectedOrNot);
        File file = new File((String) paths.get(pos));
        // A missing file shows N/A, so a reused cell keeps nothing of another item.
        if (file.exists()) {
            try {
                Date dateSaved = new Date(file.lastModified());
                SimpleDateFormat formatter = new SimpleDateFormat("dd-MMM-yyyy HH:mm a");
                String dateString = formatter.format(dateSaved);
                long size = file.length();
                holder.dateSizeText.setText(dateString + " (" + formatFileSize(size) + ")");
            } catch (Exception e) {
                holder.dateSizeText.setText("N/A");
            }
        } else {
            holder.dateSizeText.setText("N/A");
        }
        // Thumbnails are decoded at 100dp square, converted to pixels for this screen, and
        // centre-cropped to fill the cell.
        int IMAGE_DIMENSION_SIZE = (int) AppConstants.dpToPx(100f, context);
        Glide.with(context)
                .load((String) paths.get(pos))
                .override(IMAGE_DIMENSION_SIZE, IMAGE_DIMENSION_SIZE)
                .centerCrop()
                .into(holder.image);
    }

    @Override
    public int getItemCount() {
        return paths.size();
    }

    /**
     * Uses the same 1024-based scaling as DocumentAdapter: 2,621,440 bytes gives index 2 and
     * 2621440/1048576 = 2.5, so the result is "2.5 MB".
     */
    public String formatFileSize(long size) {
        if (size <= 0) return "0";
        final String[] units = new String[]{"B", "KB", "MB", "GB", "TB"};
        int digitGroups = (int) (Math.log10(size) / Math.log10(1024));
        return new DecimalFormat("#,##0.#").format(size / Math.pow(1024, digitGroups)) + " " + units[digitGroups];
    }
}
