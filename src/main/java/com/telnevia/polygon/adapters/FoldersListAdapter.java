/*
 * Shows image folders as rows with a name, a preview image and an image count, and expands pinned
 * folders into sub-folder rows placed inline under them. onBindViewHolder chooses the indicator
 * icon and builds any sub-rows, and bindHolder fills the name, row height, preview and description
 * for both main rows and sub-rows. Previews load through a GlideLoader using request options
 * chained once in the constructor, with a square override of thumbnailSize. Callers fill the
 * public folders list and set itemClickListener; the listener is attached to a row each time that
 * row is bound.
 */
package com.telnevia.polygon.adapters;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.DownsampleStrategy;
import com.bumptech.glide.load.resource.bitmap.FitCenter;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestOptions;
import com.telnevia.polygon.R;
import com.telnevia.polygon.image_picker.FolderData;
import com.telnevia.polygon.image_picker.GlideLoader;
import com.telnevia.polygon.image_picker.ItemClickListener;
import com.renlenex.commonsui.utils.UiUtils;

import java.io.File;
import java.util.ArrayList;

public class FoldersListAdapter extends RecyclerView.Adapter{
    public ArrayList<FolderData> folders = new ArrayList<>();
    private GlideLoader glideLoader;
    private Context context;
    /**
     * Built once in the constructor. placeholderOptions adds a square thumbnailSize override and
     * optional center crop, and transformOptions chains fit-center downsampling and a FitCenter
     * transform onto it.
     */
    private RequestOptions transformOptions, placeholderOptions;
    /**
     * Created lazily on the first onCreateViewHolder call and reused afterwards, including to
     * inflate sub-folder rows during binding.
     */
    private LayoutInflater inflater = null;
    private int thumbnailSize = 0;

    public FoldersListAdapter(Context context, int thumbnailSize){
        this.context=context;
        this.thumbnailSize = thumbnailSize;

        glideLoader = new GlideLoader(context);

        RequestOptions options = new RequestOptions()
                .dontTransform()
                .dontAnimate()
                .diskCacheStrategy(DiskCacheStrategy.ALL);

        placeholderOptions = options
                .override(this.thumbnailSize, this.thumbnailSize)
                .optionalCenterCrop();
        transformOptions = placeholderOptions
                .downsample(DownsampleStrategy.FIT_CENTER).transform(new FitCenter(glideLoader.context));
    }

    /**
     * Read inside bindHolder, so a listener set later reaches a row only when that row is bound
     * again.
     */
    public ItemClickListener itemClickListener;

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (inflater == null)
            inflater = LayoutInflater.from(parent.getContext());
        View rowView = inflater.inflate(R.layout.folders_list_item_layout, parent, false);

        return new ViewHolder(rowView);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ViewHolder vh = (ViewHolder) holder;
        FolderData folderData = folders.get(position);
        // A null entry is skipped, and the holder keeps whatever it last showed.
        if (folderData == null) {
            return;
        }
        bindHolder(vh, folderData, position);
        boolean showSubFolders = folderData.expanded;

        // A pinned folder with sub-folders is always shown expanded. Its sub-rows are removed and
        // rebuilt on every bind, so a reused holder never collects duplicate sub-rows.
        if (folderData.pinned && !folderData.subFolders.isEmpty()) {
            vh.subContentLayout.removeAllViews();
            vh.selectedIndicator.setImageDrawable(vh.previewImage.getContext().getResources().getDrawable(R.drawable.ic_chevron_down));
            vh.subContentLayout.setVisibility(View.VISIBLE);
            for (FolderData subfolder : folderData.subFolders) {
                View subFolderRowView = inflater.inflate(R.layout.folders_list_item_layout, vh.subContentLayout, false);
                ViewHolder newVH = new ViewHolder(subFolderRowView);
                newVH.rowLayout.setBackgroundDrawable(newVH.rowLayout.getResources().getDrawable(R.drawable.subfolder_selectable_item_overlay_renlenex_light));
                newVH.selectedIndicator.setImageDrawable(vh.previewImage.getContext().getResources().getDrawable(R.drawable.ic_chevron_right));
                // Each sub-row is bound with the parent's adapter position, so its click reports
                // the sub-folder's data together with the parent row's position.
                bindHolder(newVH, subfolder, position);
                vh.subContentLayout.addView(subFolderRowView);
            }
        } else {
            // Without sub-rows, the indicator shows a selected mark for a checked folder and a
            // right chevron otherwise.
            vh.subContentLayout.setVisibility(View.GONE);
            if (folderData.checked) {
                vh.selectedIndicator.setImageDrawable(vh.previewImage.getContext().getResources().getDrawable(R.drawable.ic_selected));
            } else {
                vh.selectedIndicator.setImageDrawable(vh.previewImage.getContext().getResources().getDrawable(R.drawable.ic_chevron_right));
            }
        }

        // Runs after bindHolder, so for the "Other" bucket it hides the description even when
        // bindHolder has just made it visible.
        if (folderData.bucketId.equals("Other")) {
            vh.descriptionView.setVisibility(View.GONE);
        }

    }

    private void bindHolder(ViewHolder holder, FolderData folderData, int position) {
        if (folderData == null) {
            return;
        }
        if (!TextUtils.isEmpty(folderData.name)) {
            // Names longer than 25 characters are cut to 25 and given "..": a 30-character name
            // shows its first 25 characters plus "..". An empty or null name leaves the text
            // view's previous text in place.
            String name = folderData.name.length() > 25 ? folderData.name.substring(0, 25) + ".." : folderData.name;
            holder.nameView.setText(name);
        }

        // When selected is set, the preview is fitted inside the view; otherwise it is cropped to
        // fill the view.
        holder.previewImage.setScaleType(folderData.selected ? ImageView.ScaleType.CENTER_INSIDE : ImageView.ScaleType.CENTER_CROP);
        // Selected folders (except social_renlenex_free_to_edit) and local_gallery get a 72dp row
        // with a 48dp preview. All others get a 96dp row with a 72dp preview.
        if ((folderData.selected && !"social_renlenex_free_to_edit".equals(folderData.bucketId)) || "local_gallery".equals(folderData.bucketId)) {
            holder.rowLayout.setLayoutParams(new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    (int) UiUtils.dpToPx(72f, context)));
            int photoWH = (int) UiUtils.dpToPx(48f, context);
            holder.previewImage.setLayoutParams(new RelativeLayout.LayoutParams(photoWH, photoWH));
        } else {
            holder.rowLayout.setLayoutParams(new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    (int) UiUtils.dpToPx(96f, context)));
            int photoWH = (int) UiUtils.dpToPx(72f, context);
            holder.previewImage.setLayoutParams(new RelativeLayout.LayoutParams(photoWH, photoWH));
        }

        // A flat gray drawable is shown at once, so a reused holder does not keep showing the
        // previous folder's picture while the new load runs.
        holder.previewImage.setImageDrawable(new ColorDrawable(holder.previewImage.getContext().getResources().getColor(R.color.gray_3f)));
        // The starting value -1 survives only for a selected folder whose position is negative,
        // and the description is then hidden. An unselected folder uses the size of its images
        // list or falls back to position, clamped at 0.
        int totalImages = -1;
        if (folderData.selected) {
            totalImages = folderData.position;
            if (!TextUtils.isEmpty(folderData.key)) {
                // A selected folder prefers the image at its key and falls back to a drawable
                // resource when there is no key.
                glideLoader.requestManager.asBitmap().load(folderData.key).listener(null)
                        .apply(placeholderOptions.dontAnimate()).into(holder.previewImage);
            } else if (folderData.drawableRes > 0) {
                glideLoader.loadBitmap(folderData.drawableRes, holder.previewImage, transformOptions);
            }
        } else {
            if (folderData.images != null && !folderData.images.isEmpty()) {
                totalImages = folderData.images.size();
            } else {
                totalImages = folderData.position;
            }
            if (totalImages < 0) {
                totalImages = 0;
            }
            if (!TextUtils.isEmpty(folderData.coverPath)) {
                // Sized cover file names are loaded straight from the local file, with any pending
                // request on the view cleared first and a thumbnailSize override applied.
                if (isSizedFileName(folderData.coverPath)) {
                    Glide.with(glideLoader.context).clear(holder.previewImage);
                    glideLoader.requestManager.asBitmap().load(new File(folderData.coverPath)).listener(null)
                            .apply(transformOptions.dontAnimate().override(thumbnailSize, thumbnailSize))
                            .into(holder.previewImage);
                } else {
                    String fileUri = folderData.coverPath.startsWith("http") ? folderData.coverPath : "file://" + folderData.coverPath;
                    glideLoader.requestManager.asDrawable().load(fileUri)
                            .apply(placeholderOptions.dontTransform().dontAnimate())
                            .transition(DrawableTransitionOptions.withCrossFade(190))
                            .into(holder.previewImage);
                }
            } else if (folderData.drawableRes > 0) {
                glideLoader.loadBitmap(folderData.drawableRes, holder.previewImage, placeholderOptions);
            }
        }

        // The "local_gallery" bucket never shows a count. For "local_recents" the singular or
        // plural word is chosen before one is subtracted: 5 shows "4 images", and 1 shows "Empty".
        if (totalImages >= 0 && !"local_gallery".equals(folderData.bucketId)) {
            String imagesDescription = totalImages == 1 ? "Image" : "Images";
            if ("local_recents".equals(folderData.bucketId) && totalImages > 0) {
                totalImages--;
            }
            String details = totalImages == 0 ? "Empty" : totalImages + " " + imagesDescription.toLowerCase();
            holder.descriptionView.setText(details);
            holder.descriptionView.setVisibility(View.VISIBLE);
        } else {
            holder.descriptionView.setVisibility(View.GONE);
        }
        if (null != itemClickListener) {
            // A new listener is made on every bind. It captures this folder and position, so the
            // click reports the data from that bind.
            holder.rowLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    itemClickListener.onItemClick(folderData, position);
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        return folders.size();
    }

    /**
     * Returns true when the path contains "_w" and "_h" and both numbers parse. The width runs
     * from "_w" to the last "_", and the height runs from "_h" to the end. For example,
     * "img_w200_h300" gives 200 and 300; a trailing ".jpg" makes the height fail to parse, and
     * "hill_walk" (no "_" after "_w") has no width.
     */
    private static boolean isSizedFileName(String imageURI) {
        boolean validFileNameParts = false;
        validFileNameParts = imageURI != null && imageURI.contains("_w") &&
                imageURI.contains("_h");
        if (validFileNameParts) {
            try {
                int widthEnd = imageURI.lastIndexOf("_");
                Integer.parseInt(imageURI.substring(imageURI.indexOf("_w") + 2, widthEnd > imageURI.length() ? imageURI.length() : widthEnd));
                Integer.parseInt(imageURI.substring(imageURI.indexOf("_h") + 2, imageURI.length()));
            } catch (NumberFormatException | StringIndexOutOfBoundsException e) {
                validFileNameParts = false;
            }
        }
        return validFileNameParts;
    }


    /**
     * Used for main rows and for sub-folder rows, which are created directly in onBindViewHolder
     * from the same layout.
     */
    class ViewHolder extends RecyclerView.ViewHolder {
        public View rowLayout;
        public TextView descriptionView;
        public TextView nameView;
        public ImageView previewImage;
        public ImageView selectedIndicator;
        public LinearLayout subContentLayout;


        public ViewHolder(View itemView) {
            super(itemView);
            rowLayout = itemView.findViewById(R.id.folder_row_layout);
            subContentLayout = (LinearLayout) itemView.findViewById(R.id.folder_sub_content_layout);
            descriptionView = (TextView) itemView.findViewById(R.id.folder_description);
            nameView = (TextView) itemView.findViewById(R.id.folder_name);
            previewImage = (ImageView) itemView.findViewById(R.id.folder_preview_imageview);
            selectedIndicator = (ImageView) itemView.findViewById(R.id.item_selected_indicator);
        }
    }
}
