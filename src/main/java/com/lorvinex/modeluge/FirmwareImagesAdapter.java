/*
 * Backs the firmware image list: a RecyclerView adapter that keeps images in a SortedList ordered
 * by the comparator passed in, tracks which rows are selected, and filters the shared full image
 * list held by SmartApp. The filter runs performFiltering on a worker thread and hands the result
 * to replaceAll, which removes rows no longer present and merges in the new ones in one batch.
 * SortedList callbacks turn each structural change into the matching RecyclerView notification, so
 * callers never notify directly. Selection state lives in selectedImages, and onBindViewHolder
 * reads it to set each row's activated state.
 */
package com.lorvinex.modeluge;

import android.annotation.SuppressLint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SortedList;

import com.lorvinex.smartexp.R;
import com.lorvinex.smartexp.SmartApp;
import com.lorvinex.smartexp.device.Device;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.NoSuchElementException;

import timber.log.Timber;

public class FirmwareImagesAdapter extends RecyclerView.Adapter<FirmwareImagesAdapter.ViewHolder> implements Iterable<FirmwareImage>, Filterable {
    /**
     * Multi-selection set, matched by equals, so a row stays highlighted even if it is rebound at
     * a different position.
     */
    private List<FirmwareImage> selectedImages;
    private final Comparator<FirmwareImage> comparator;
    private final SortedList<FirmwareImage> images;
    /**
     * Single selected row position, or null for none; it is checked against the bound position and
     * cleared by clear().
     */
    Integer selectedImage;

    public FirmwareImagesAdapter(Comparator<FirmwareImage> comparator) {
        // Every insert, remove, move or change is forwarded to the RecyclerView, so the list view
        // stays in step with the SortedList without manual notify calls.
        this.images = new SortedList<>(FirmwareImage.class, new SortedList.Callback<FirmwareImage>() {
            @Override
            public int compare(FirmwareImage o1, FirmwareImage o2) {
                // The field is read through the outer instance because it is assigned only after
                // this callback is built; compare is first called when items are added, by which
                // point the constructor has set it.
                return FirmwareImagesAdapter.this.comparator.compare(o1, o2);
            }

            @Override
            public void onChanged(int position, int count) {
                notifyItemRangeChanged(position, count);
            }

            @Override
            public boolean areContentsTheSame(FirmwareImage oldItem, FirmwareImage newItem) {
                // Contents use equals while identity uses ==, so re-adding the same instance
                // updates its row, whereas an equal but distinct instance is treated as a
                // different item.
                return oldItem.equals(newItem);
            }

            @Override
            public void onInserted(int position, int count) {
                notifyItemRangeInserted(position, count);
            }

            @Override
            public void onRemoved(int position, int count) {
                notifyItemRangeRemoved(position, count);
            }

            @Override
            public void onMoved(int fromPosition, int toPosition) {
                notifyItemMoved(fromPosition, toPosition);
            }

            @Override
            public boolean areItemsTheSame(FirmwareImage item1, FirmwareImage item2) {
                return item1 == item2;
            }
        });
        this.selectedImages = new ArrayList<>();
        this.comparator = comparator;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.firmware_list_item, parent, false);
        return new ViewHolder(view);
    }

    @SuppressLint("SetTextI18n")
    @Override
    public void onBindViewHolder(@NonNull final ViewHolder holder, final int position) {
        final FirmwareImage image = this.images.get(position);
        // A row counts as selected through either the single position or membership in the
        // multi-selection list.
        final boolean selected = selectedImage != null && position == selectedImage;

        holder.deviceTypeIcon.setImageResource(Device.typeToDrawableRes(image.device_type_identificator.shortValue()));
        holder.firmwareImageName.setText(image.fromFile.getName());
        // Selected state is what lets a TextView run a marquee when its layout asks for marquee
        // ellipsizing.
        holder.firmwareImageName.setSelected(true);
        // Locale.US keeps ASCII digits; major 1, minor 4 and bugfix 0 display as "1.4.0".
        holder.firmwareImageSwVersion.setText(String.format(Locale.US,"%d.%d.%d", image.sw_major_version, image.sw_minor_version, image.sw_bugfix_version));
        holder.firmwareImageHwVersion.setText(String.format(Locale.US,"%d", image.device_hardware_version));
        holder.itemView.setActivated(selectedImages.indexOf(image) != -1 || selected);
    }

    @Override
    public int getItemCount() {
        return this.images.size();
    }

    public FirmwareImage get(int position) {
        return this.images.get(position);
    }

    /**
     * Makes the adapter hold exactly the given models, with all changes applied as one batch of
     * notifications.
     */
    public void replaceAll(List<FirmwareImage> models) {
        this.images.beginBatchedUpdates();
        // Walks backwards so removing an item never shifts the indices still to be visited;
        // membership is tested with equals.
        for (int i = images.size() - 1; i >= 0; i--) {
            final FirmwareImage model = this.images.get(i);
            if (!models.contains(model)) {
                this.images.remove(model);
            }
        }

        // Items already present are matched by identity and updated in place rather than inserted
        // twice.
        this.images.addAll(models);
        this.images.endBatchedUpdates();
    }

    /**
     * Drops selections first, then removes from the end so each removal is a single tail
     * notification within the batch.
     */
    public void clear() {
        clearSelections();
        selectedImage = null;
        this.images.beginBatchedUpdates();
        while (this.images.size() > 0)
            this.images.removeItemAt(this.images.size()-1);

        this.images.endBatchedUpdates();
    }
    /**
     * Adds the item at the position if it is not selected, or removes it if it is, then rebinds
     * only that row.
     */
    void toggleSelection(int position) {
        FirmwareImage item = get(position);
        if (selectedImages.indexOf(item) != -1) {
            selectedImages.remove(item);
        } else {
            selectedImages.add(item);
        }
        notifyItemChanged(position);
    }

    /**
     * Rebuilds the selection from every current row and rebinds everything so all rows show as
     * activated.
     */
    void selectAll() {
        selectedImages.clear();
        for(int i = 0; i < getItemCount(); i++) {
            selectedImages.add(get(i));
        }
        notifyDataSetChanged();
    }

    void clearSelections() {
        selectedImages.clear();
        notifyDataSetChanged();
    }

    int getSelectedItemCount() {
        return selectedImages.size();
    }

    /**
     * Returns the live list, not a copy; later selection changes are visible to the caller.
     */
    List<FirmwareImage> getSelectedItems() {
        return selectedImages;
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        AppCompatImageView deviceTypeIcon;
        AppCompatTextView firmwareImageName;
        AppCompatTextView firmwareImageSwVersion;
        AppCompatTextView firmwareImageHwVersion;

        ViewHolder(@NonNull View itemView) {
            super(itemView);
            this.deviceTypeIcon = itemView.findViewById(R.id.firmware_list_device_type_icon);
            this.firmwareImageName = itemView.findViewById(R.id.firmware_list_firmware_image_name);
            this.firmwareImageSwVersion = itemView.findViewById(R.id.firmware_list_version);
            this.firmwareImageHwVersion = itemView.findViewById(R.id.firmware_list_hw_version);
        }
    }

    /**
     * Reads through get on each step, so it sees the adapter's current contents; rows added or
     * removed mid-iteration shift what comes next.
     */
    private class FirmwareImageIterator implements Iterator<FirmwareImage> {
        private int cursor = 0;   // index of next element to return

        @Override
        public boolean hasNext() {
            return cursor < getItemCount();
        }

        @Override
        public FirmwareImage next() {
            if (!hasNext())
                throw new NoSuchElementException();

            return get(cursor++);
        }

        @Override
        public void remove() {
            throw new UnsupportedOperationException();
        }
    }

    @NonNull
    @Override
    public Iterator<FirmwareImage> iterator() {
        return new FirmwareImageIterator();
    }

    /**
     * The constraint must be "deviceType,hardwareVersion", and both parts are parsed with
     * Integer.decode, so decimal, 0x hex and leading-zero octal forms are accepted. For "5,2" only
     * images with device type 5 and hardware version 2 are kept, while "5,0" keeps every image of
     * type 5.
     */
    private List<FirmwareImage> getFilteredResults(String constraint) {
        List<FirmwareImage> results = new ArrayList<>(SmartApp.instance().fwImageFullList.size());

        int devType = -1;
        int hwVersion = -1;
        if(constraint != null) {
            String[] parts = constraint.split(",");
            devType = Integer.decode(parts[0]);
            hwVersion = Integer.decode(parts[1]);
        }
        Timber.i("devType: %s hwVersion: %s", devType, hwVersion);

        for (FirmwareImage e: SmartApp.instance().fwImageFullList) {
            Timber.i("image devType: %s hwVersion: %s", e.device_type_identificator, e.device_hardware_version);
            // devType -1 (no constraint) keeps every image, and hwVersion 0 matches any hardware;
            // the device type is narrowed to short before it is compared.
            if (devType == -1 || (e.device_type_identificator.shortValue() == devType && (hwVersion == 0 || e.device_hardware_version.intValue() == hwVersion))) {
                results.add(e);
            }
        }

        return results;
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                List<FirmwareImage> filteredResults;
                if (constraint == null || constraint.length() == 0) {
                    filteredResults = SmartApp.instance().fwImageFullList;
                } else {
                    filteredResults = getFilteredResults(constraint.toString());
                }

                FilterResults results = new FilterResults();
                results.count = filteredResults.size();
                results.values = filteredResults;

                return results;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // Runs on the UI thread; an empty result clears the list, which also drops all
                // selections.
                if(results.count > 0) {
                    //noinspection unchecked
                    replaceAll((ArrayList<FirmwareImage>) results.values);
                } else {
                    clear();
                }
            }
        };
    }
}
