/*
 * Callback that receives a tapped folder and its list position.
 */
package com.telnevia.polygon.image_picker;

public interface ItemClickListener {
    void onItemClick(FolderData picFolder, int position);
}
