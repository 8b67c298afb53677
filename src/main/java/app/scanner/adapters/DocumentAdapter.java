/*
 * Binds a list of file path strings to rows of a drag-select list, showing each file's name,
 * last-modified time and size, and tinting selected rows. Taps and long presses depend on the
 * shared GalleryFragment.actionModeActive flag. Outside action mode, a row tap opens the file as a
 * PDF and the option icon reports to the ClickListener. A long press tells the
 * SelectionActionListener and turns action mode on, after which row taps toggle selection. When no
 * app can show the PDF, a store listing is opened instead.
 */
package app.scanner.adapters;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.dragselectrecyclerview.DragSelectRecyclerViewAdapter;
import com.cam.scanner.R;

import java.io.File;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import app.gallery.GalleryFragment;

import listeners.ClickListener;
import listeners.SelectionActionListener;

import utils.PreferenceHelper;

public class DocumentAdapter extends DragSelectRecyclerViewAdapter<DocumentAdapter.ItemViewHolder> {
    private Context context;
    /**
     * Stays null until setItemActionListener is called; while null, long presses do nothing but
     * are still consumed.
     */
    private SelectionActionListener selectionListener;
    /**
     * Raw list whose entries are cast to String file paths when binding and opening; its size is
     * the item count.
     */
    private ArrayList paths;
    /**
     * May be null, in which case option clicks are ignored; replaced by setClickListener.
     */
    private ClickListener clickListener;

    public class ItemViewHolder extends RecyclerView.ViewHolder {
        private ImageView optionImage;
        private TextView nameText, dateText, sizeText;
        private LinearLayout rootLayout;

        public ItemViewHolder(View itemView) {
            super(itemView);
            rootLayout = itemView.findViewById(R.id.rootLayout);
            nameText = itemView.findViewById(R.id.nameTextView);
            dateText = itemView.findViewById(R.id.dateCreatedTextView);
            sizeText = itemView.findViewById(R.id.sizeTextView);
            optionImage = itemView.findViewById(R.id.optionImageView);
        }
    }

    public DocumentAdapter(Context context, ArrayList listOfPaths, ClickListener clickListener) {
        this.context = context;
        this.paths = listOfPaths;
        this.clickListener = clickListener;
    }

    @Override
    public ItemViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.custom_document_row, viewGroup, false);
        return new ItemViewHolder(view);
    }

    public void setItemActionListener(SelectionActionListener listener) {
        selectionListener = listener;
    }

    public void setClickListener(ClickListener listener) {
        clickListener = listener;
    }

    @Override
    public void onBindViewHolder(ItemViewHolder genericHolder, int position) {
        bindItem((ItemViewHolder) genericHolder, position);
    }

    /**
     * Listeners are set again on every bind and capture the position passed here, so callbacks
     * report the index this row had at its last bind.
     */
    public void bindItem(final ItemViewHolder holder, final int position) {
        super.onBindViewHolder(holder, position);
        holder.optionImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The option icon does nothing while action mode is on, even when a listener is
                // set.
                if (!GalleryFragment.actionModeActive) {
                    if (clickListener != null) {
                        clickListener.onOptionClicked(position);
                    }
                }
            }
        });
        holder.rootLayout.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                if (selectionListener != null) {
                    selectionListener.onItemLongClicked(position);
                    // The flag is set only after the listener is told, and only when one exists;
                    // this adapter never sets it back to false.
                    GalleryFragment.actionModeActive = true;
                }
                // Returning true consumes the long press, so the row's click listener does not
                // also fire for it.
                return true;
            }
        });
        // When isIndexSelected(position) is false, the background is set to null, which clears any
        // colour a reused row still carries.
        ColorDrawable selectedOrNot = null;
        if (isIndexSelected(position)) {
            // The dark_theme preference is read on every bind; when it is unset the light
            // selection colour is used.
            if (PreferenceHelper.getPrefs(context).getBoolean("dark_theme", false)) {
                selectedOrNot = new ColorDrawable(
                        ContextCompat.getColor(context, R.color.grid_foreground_selected_dark));
            } else {
                selectedOrNot = new ColorDrawable(
                        ContextCompat.getColor(context, R.color.grid_foreground_selected));
            }
        }
        holder.rootLayout.setBackground(selectedOrNot);
        File file = new File((String) paths.get(position));
        // A missing file shows its own name with NA for the date and size, so a reused row keeps
        // nothing of another file.
        if (file.exists()) {
            // On an exception, the date and size become NA only if the date field is still empty;
            // otherwise whatever the row already shows stays.
            try {
                holder.nameText.setText(file.getName());
                Date dateSaved = new Date(file.lastModified());
                SimpleDateFormat formatter = new SimpleDateFormat("dd-MMM-yyyy HH:mm:ss a");
                String dateString = formatter.format(dateSaved);
                holder.dateText.setText(dateString);
                long size = file.length();
                holder.sizeText.setText(formatFileSize(size));
            } catch (Exception e) {
                if (TextUtils.isEmpty(holder.dateText.getText())) {
                    holder.dateText.setText("NA");
                    holder.sizeText.setText("NA");
                }
            }
        } else {
            holder.nameText.setText(file.getName());
            holder.dateText.setText("NA");
            holder.sizeText.setText("NA");
        }
        holder.rootLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Outside action mode a tap opens the file; inside it, the tap goes to
                // toggleSelected(position).
                if (!GalleryFragment.actionModeActive) {
                    openFile(position);
                } else {
                    toggleSelected(position);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return paths.size();
    }

    private void openFile(int position) {
        try {
            Intent target = new Intent();
            target.setAction(Intent.ACTION_VIEW);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                target.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                Uri apkURI = FileProvider.getUriForFile(
                        context,
                        "com.cam.scanner.fileProvider", new File((String) paths.get(position)));
                // The type is always application/pdf, whatever the file's extension.
                target.setDataAndType(apkURI, "application/pdf");
            } else {
                target.setDataAndType(Uri.fromFile(new File((String) paths.get(position))), "application/pdf");
            }
            context.startActivity(target);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(context, "No application found to open this file.", Toast.LENGTH_LONG).show();
            openInPlayStore();
        }
    }

    private void openInPlayStore() {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW,
                    Uri.parse("market://details?id=com.adobe.reader"));
            context.startActivity(intent);
        } catch (ActivityNotFoundException anfe) {
            context.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=com.adobe.reader")));
        }
    }

    /**
     * Scales by powers of 1024, taking the floor of log base 1024 of size as the unit index. For
     * 1536, log10(1536)/log10(1024) is about 1.06, giving index 1, and 1536/1024 = 1.5, so the
     * result is "1.5 KB". For 1000 the index is 0, giving "1,000 B". Zero or negative sizes return
     * "0" with no unit, which also keeps log10 away from non-positive input.
     */
    public String formatFileSize(long size) {
        if (size <= 0) return "0";
        final String[] units = new String[]{"B", "KB", "MB", "GB", "TB"};
        int digitGroups = (int) (Math.log10(size) / Math.log10(1024));
        return new DecimalFormat("#,##0.#").format(size / Math.pow(1024, digitGroups)) + " " + units[digitGroups];
    }
}
