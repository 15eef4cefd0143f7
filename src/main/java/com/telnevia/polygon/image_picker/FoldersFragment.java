/*
 * Shows a list of folders in a RecyclerView through FoldersListAdapter and forwards taps to the
 * host activity. newInstance packs the folder list into the arguments bundle. onViewCreated reads
 * that list back, adds each folder to the adapter and registers this fragment as the adapter's
 * click listener. A tap calls PhotoChooserActivity.selectFolder and then refreshes the adapter.
 */
package com.telnevia.polygon.image_picker;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.telnevia.polygon.R;
import com.telnevia.polygon.activities.PhotoChooserActivity;
import com.telnevia.polygon.adapters.FoldersListAdapter;
import com.renlenex.commonsui.utils.UiUtils;

import java.util.ArrayList;
import java.util.List;

public class FoldersFragment extends Fragment implements ItemClickListener {

    private RecyclerView recyclerView = null;
    public FoldersListAdapter adapter = null;
    private List<FolderData> folders = new ArrayList<>();

    public FoldersFragment() {
        // The instance is retained across activity recreation, but onViewCreated still builds a
        // new adapter for each new view.
        setRetainInstance(true);
    }

    /**
     * @param foldersList   current list of folders (to link the adapter of the fragment to this list)
     * @return new fragment
     */
    public static FoldersFragment newInstance(ArrayList<FolderData> foldersList) {

        FoldersFragment f = new FoldersFragment();
        Bundle b = new Bundle();
        b.putInt("index", 0);
        b.putParcelableArrayList("keyFoldersList", foldersList);

        f.setArguments(b);

        return f;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        return inflater.inflate(R.layout.folders_fragment_layout, container,false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // This local list shadows the folders field, and getParcelableArrayList gives null when
        // the key is absent, hence the null check below.
        ArrayList<FolderData> folders = getArguments().getParcelableArrayList("keyFoldersList");

        recyclerView = (RecyclerView) view.findViewById(R.id.folders_list_recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity().getApplicationContext()));

        // The result of UiUtils.dpToPx for 72 is cast to int, which drops any fractional pixel.
        int iconSize = (int) UiUtils.dpToPx(72, getContext());
        adapter = new FoldersListAdapter(getActivity(), iconSize);
        adapter.itemClickListener = this;

        if (folders != null) {
            for (FolderData data : folders) {
                // The adapter shares the FolderData objects from the arguments list rather than
                // copies made here.
                adapter.folders.add(data);
            }
        }
        FolderData folderData = new FolderData();
        folderData.selected = true;
        folderData.drawableRes = R.drawable.ic_other;
        folderData.name = "Other";
        folderData.bucketId = "Other";
        // This entry goes into the fragment's own folders field, which is separate from the
        // adapter's list.
        this.folders.add(folderData);

        recyclerView.setAdapter(adapter);

        ImagePickerUtils.getDefaultFolder();

        // stops at the first folder that is, or directly contains, the "Recent" folder
        for (FolderData mainFolder : adapter.folders) {
            if (mainFolder.bucketId != null && mainFolder.bucketId.equals("Recent")) {
                break;
            }

            if (!mainFolder.subFolders.isEmpty()) {
                FolderData selectedFolder = null;
                if (!TextUtils.isEmpty("Recent")) {
                    for (FolderData f : mainFolder.subFolders) {
                        if ("Recent".equals(f.bucketId)) {
                            selectedFolder = f;
                            break;
                        }
                    }
                }

                if (selectedFolder != null) {
                    break;
                }
            }
        }

    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public final void onItemClick(FolderData folder, int position) {
        // getActivity returns null once the fragment is detached, so a late tap is ignored; the
        // cast requires the host to be PhotoChooserActivity.
        PhotoChooserActivity activity = (PhotoChooserActivity) getActivity();
        if (activity != null) {
            activity.selectFolder(folder, position, true);
            // Redraws every row so that whatever selectFolder changed is shown.
            adapter.notifyDataSetChanged();
        }
    }
}
