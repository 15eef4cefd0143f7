/*
 * Shows the device's images in a three-column grid, grouped into folders, and opens the chosen
 * image in PolygonEffectActivity. InitGalleryItems reads image paths on a worker thread. Its
 * onPostExecute then builds the folder list, with a Recent folder holding every image and an Other
 * entry added last, and puts a FoldersFragment in the container that the toolbar title shows and
 * hides. selectFolder swaps the grid's adapter to one folder's paths, or opens the system picker
 * for Other; it needs folders and foldersFragment, which only a finished load sets. onResume
 * restarts the load and repeats its refresh 1000 ms later, and onPause cancels both and removes
 * the fragment.
 */
package com.telnevia.polygon.activities;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.Menu;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.ScaleAnimation;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.telnevia.polygon.MediaScannerNotifier;
import com.telnevia.polygon.R;
import com.telnevia.polygon.SpacesItemDecoration;
import com.telnevia.polygon.StaticMembers;
import com.telnevia.polygon.Utils;
import com.telnevia.polygon.adapters.PhotoAdapter;
import com.telnevia.polygon.analitics.EventsFactory;
import com.telnevia.polygon.image_picker.FolderData;
import com.telnevia.polygon.image_picker.FoldersFragment;
import com.telnevia.polygon.image_picker.ImageData;
import com.telnevia.polygon.image_picker.PhoneImagesRetriever;
import com.renlenex.analytics.PAanalytics;
import com.renlenex.commonsui.activity.BaseActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PhotoChooserActivity extends BaseActivity
{
    /**
     * Replaced on every selectFolder call, so any reference to the adapter must be read from this
     * field again after a folder change.
     */
    PhotoAdapter photoAdapter;
    private ArrayList<String> imagePaths;
    private InitGalleryItems galleryLoadTask;
    private RecyclerView recyclerView;
    private RelativeLayout showPhotoLayout;
    private FoldersFragment foldersFragment;
    private TextView selectedFolderNameView;
    private View fragmentContainer;
    /**
     * Tracks whether the folder list covers the grid; the title click, toolbar click and back
     * press all branch on it.
     */
    private boolean folderListVisible = false;
    private ArrayList<FolderData> folders;
    private ArrayList<ImageData> images;
    /**
     * Last selected folder other than Other, used after a reload to re-check a real folder when
     * the saved index lands on Other.
     */
    private FolderData lastRealFolder;
    /**
     * Index into folders of the selection; onPostExecute clamps it to the last entry when the list
     * has shrunk.
     */
    private int selectedFolderIndex = 0;
    /**
     * True until the first load finishes; that first load selects Recent, and later loads keep the
     * selection that onResume restores.
     */
    private boolean initialLoadPending = true;
    private FolderData recentFolder, currentFolder;
    private final Handler refreshHandler = new Handler();

    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.photo_chooser_activity);
        // Only API 23 and later grant this at runtime; the gallery load below starts whether or
        // not permission is held yet.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            requestStoragePermission();
        }
        showPhotoLayout = (RelativeLayout) findViewById(R.id.relativeLayoutShowPhoto);
        recyclerView = (RecyclerView) findViewById(R.id.recyclerViewPhotoChooser);
        // The app-open event is logged by the first creation that finds the flag set; clearing it
        // keeps later creations from logging again until something sets it back.
        if(StaticMembers.shouldLogAppOpen)
        {
            PAanalytics.INSTANCE.logEvent(new EventsFactory.AppOpenEvent());
            StaticMembers.shouldLogAppOpen = false;
        }
        recyclerView.setHasFixedSize(true);
        recyclerView.addItemDecoration(new SpacesItemDecoration((int) getResources().getDimension(R.dimen.recycleview_padding)));
        photoAdapter = new PhotoAdapter(this);
        // While the photo preview layout is visible the grid refuses vertical scrolling, so drags
        // cannot move the grid under it.
        recyclerView.setLayoutManager(new GridLayoutManager(this,3)
        {
            @Override
            public boolean canScrollVertically()
            {
                if (showPhotoLayout.getVisibility() == View.VISIBLE)
                {
                    return false;
                }
                else
                {
                    return super.canScrollVertically();
                }
            }
        });
        photoAdapter = new PhotoAdapter(this);
        recyclerView.setAdapter(photoAdapter);
        imagePaths = new ArrayList<String>();

        galleryLoadTask = new InitGalleryItems();
        galleryLoadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        selectedFolderNameView = (TextView) findViewById(R.id.selectedFolderName);
        selectedFolderNameView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_arrow_down_white, 0);
        fragmentContainer = findViewById(R.id.fragment_container);
        selectedFolderNameView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (folderListVisible)
                {
                    hideFolderList();
                }
                else
                {
                    // Both scales pivot on the horizontal center and top edge and run at once: the
                    // first grows 0 to 1.2 in 200 ms, the second eases 1 to 0.8333333 over 400 ms,
                    // and the set multiplies them, so the list overshoots and settles at 1.2 ×
                    // 0.8333333 ≈ 1.0.
                    ScaleAnimation scale1 = new ScaleAnimation(0, 1.2f, 0, 1.2f, Animation.RELATIVE_TO_SELF, 0.5f,
                        Animation.RELATIVE_TO_SELF, 0.0f);
                    scale1.setDuration(200);
                    scale1.setRepeatCount(0);
                    scale1.setInterpolator(new AccelerateDecelerateInterpolator());

                    ScaleAnimation scale2 = new ScaleAnimation(1, 0.8333333f, 1, 0.8333333f, Animation.RELATIVE_TO_SELF, 0.5f,
                        Animation.RELATIVE_TO_SELF, 0.0f);
                    scale2.setDuration(400);
                    scale2.setRepeatCount(0);
                    scale2.setInterpolator(new DecelerateInterpolator());

                    AnimationSet animationSet = new AnimationSet(true);
                    animationSet.addAnimation(scale1);
                    animationSet.addAnimation(scale2);
                    fragmentContainer.setVisibility(View.VISIBLE);
                    fragmentContainer.startAnimation(animationSet);
                    selectedFolderNameView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_arrow_up_white, 0);
                    // The grid is removed from layout while the list is open; hideFolderList makes
                    // it visible again.
                    recyclerView.setVisibility(View.GONE);
                    folderListVisible = true;
                }
            }
        });
        // The placeholder Recent folder is built here and given to groupIntoFolders once images
        // are loaded; its bucketId "Recent" keeps it apart from the "Other" bucket.
        currentFolder = recentFolder;
        if (recentFolder == null)
        {
            recentFolder = new FolderData();
            recentFolder.selected = false;
            recentFolder.name = "Recent";
            recentFolder.bucketId = "Recent";
        }
        if (currentFolder == null)
            recentFolder.checked = true;
        else
            currentFolder.checked = true;

        // A toolbar tap closes an open folder list; otherwise it scrolls the grid back to the
        // first item.
        findViewById(R.id.toolbar).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (folderListVisible)
                    hideFolderList();
                else {
                    recyclerView.getLayoutManager().smoothScrollToPosition(recyclerView,null,0);
                }
            }
        });
    }

    @Override
    public void onBackPressed()
    {
        // With the folder list open, back only closes the list instead of leaving the activity.
        if (folderListVisible)
        {
            hideFolderList();
        }
        else
        {
            super.onBackPressed();
        }
    }

    /**
     * Selects a folder; isClickAction hides the list first. For the "Other" bucket it launches the
     * picker under request 45, answered in onActivityResult. Otherwise it clears every checked
     * flag and marks the new folder. Then it copies the folder's image paths into a new adapter
     * and sets the title. folders and foldersFragment must already be set by onPostExecute. The
     * index is stored even for Other so a reload can restore it.
     */
    public final void selectFolder(FolderData folder, int index, boolean isClickAction)
    {
        if (isClickAction)
        {
            hideFolderList();
        }
        selectedFolderIndex = index;
        if (!folder.bucketId.equals("Other"))
        {
            List<ImageData> folderData = folder.images;
            ArrayList<String> folderPaths = new ArrayList<>();
            for (int i = 0; i < folderData.size(); i++)
                folderPaths.add(folderData.get(i).path);
            // Recent is not kept in folders by this class, so its flag is cleared separately to
            // leave exactly one checked entry.
            for (FolderData fold : folders)
                fold.checked = false;
            recentFolder.checked = false;
            currentFolder = folder;
            // A folder named "Other" with another bucketId is shown but never checked or
            // remembered as the last real folder.
            if (!folder.name.equals("Other"))
            {
                folder.checked = true;
                lastRealFolder = folder;
            }
            photoAdapter = new PhotoAdapter(folderPaths,this);
            recyclerView.setAdapter(photoAdapter);
            photoAdapter.notifyDataSetChanged();
            if (foldersFragment.adapter != null)
            {
                foldersFragment.adapter.notifyDataSetChanged();
            }
            selectedFolderNameView.setText(folder.name);
        }
        else
        {
            Intent photoPickerIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            photoPickerIntent.setType("image/*");
            startActivityForResult(photoPickerIntent, 45);
        }
        photoAdapter.notifyDataSetChanged();
    }

    /**
     * Shrinks the container toward its top center over 200 ms and shows the grid again. The flag
     * is cleared even when the container was already hidden, so callers can call this freely.
     */
    private void hideFolderList()
    {
        if (fragmentContainer != null && fragmentContainer.getVisibility() == View.VISIBLE)
        {
            fragmentContainer.setVisibility(View.INVISIBLE);

            ScaleAnimation scale = new ScaleAnimation(1, 0, 1, 0, Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.0f);
            scale.setDuration(200);
            scale.setRepeatCount(0);
            scale.setInterpolator(new AccelerateDecelerateInterpolator());
            fragmentContainer.startAnimation(scale);
            recyclerView.setVisibility(View.VISIBLE);
            selectedFolderNameView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_arrow_down_white, 0);
        }
        folderListVisible = false;
    }

    private void requestStoragePermission()
    {
        // 548 is the request code matched in onRequestPermissionsResult.
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 548);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case 548:
            {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    // Permission granted; nothing more to do
                }
                else
                {
                    // A denial with the rationale allowed offers to ask again or close the
                    // activity. A denial without it, after "never ask again", can only point to
                    // the app settings or close.
                    if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
                    {
                        AlertDialog.Builder builder = new AlertDialog.Builder(this);
                        builder.setMessage("You won\u2019t be able to use this app without giving access to your device's storage. Do you want to change your settings?");
                        builder.setCancelable(false);
                        builder.setPositiveButton("YES", new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                requestStoragePermission();
                            }
                        });
                        builder.setNegativeButton("NO", new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                dialog.dismiss();
                                finish();
                            }
                        });
                        AlertDialog alert = builder.create();
                        alert.show();
                    }
                    else
                    {
                        // "Never ask again" was selected, show warning
                        AlertDialog.Builder builder = new AlertDialog.Builder(this);
                        builder.setTitle("Need access to storage");
                        builder.setMessage("In order to change your permissions go to settings.");
                        builder.setCancelable(false);
                        builder.setPositiveButton("Settings", new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                // Only opens the settings screen; nothing here re-checks the
                                // permission when the user comes back.
                                Utils.openAppSettings(PhotoChooserActivity.this);
                            }
                        });
                        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                dialog.dismiss();
                                finish();
                            }
                        });
                        AlertDialog alert = builder.create();
                        alert.show();
                    }

                }
                return;
            }
        }
    }

    @Override
    protected void onStart()
    {
        super.onStart();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // Any load still running is cancelled so only the newest task publishes its lists in
        // onPostExecute.
        if (galleryLoadTask != null)
        {
            galleryLoadTask.cancel(true);
        }
        galleryLoadTask = new InitGalleryItems();
        galleryLoadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        // This query runs on the UI thread. executeOnExecutor has just run onPreExecute
        // synchronously, clearing imagePaths, so the count difference is the full path count.
        ArrayList<String> newImagePaths = loadGalleryPaths();
        int newImagesCount = newImagePaths.size() - imagePaths.size();
        if (newImagesCount > 0)
        {
            for (int i = 0; i < newImagesCount; i++)
            {
                // Paths are newest first; with 3 new paths the loop adds indexes 2, 1, 0, so the
                // newest is handed to addPhoto last.
                photoAdapter.addPhoto(newImagePaths.get(newImagesCount - i - 1));
            }
        }
        imagePaths = newImagePaths;
        if (currentFolder != null)
        {
            // currentFolder is non-null only after some selectFolder call, which happens once a
            // load has finished, so folders and foldersFragment exist here.
            selectFolder(currentFolder, selectedFolderIndex, false);
        }
        photoAdapter.notifyDataSetChanged();
        // The handler is bound to the main looper, so this second identical refresh runs on the UI
        // thread 1000 ms later, unless the activity pauses first.
        refreshHandler.postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                if (galleryLoadTask != null)
                {
                    galleryLoadTask.cancel(true);
                }
                galleryLoadTask = new InitGalleryItems();
                galleryLoadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                ArrayList<String> newImagePaths = loadGalleryPaths();
                int newImagesCount = newImagePaths.size() - imagePaths.size();
                if (newImagesCount > 0)
                {
                    for (int i = 0; i < newImagesCount; i++)
                    {
                        photoAdapter.addPhoto(newImagePaths.get(newImagesCount - i - 1));
                    }
                }
                imagePaths = newImagePaths;
                if (currentFolder != null)
                {
                    selectFolder(currentFolder, selectedFolderIndex, false);
                }
                photoAdapter.notifyDataSetChanged();
            }
        }, 1000);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Returning true without inflating anything leaves the options menu empty.
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // For result 1001 the image path comes from StaticMembers.cameraImagePath, not the Intent.
        // The media scanner is notified before the editor starts. Any exception is swallowed and
        // the grid stays on screen.
        if (requestCode == 1001 && resultCode == RESULT_OK)
            {
                try
                {
                    Intent intent = new Intent(this, PolygonEffectActivity.class);
                    intent.putExtra("SelectedImage", StaticMembers.cameraImagePath);
                    new MediaScannerNotifier(getApplicationContext(), StaticMembers.cameraImagePath, Utils.getMimeType(StaticMembers.cameraImagePath));
                    startActivity(intent);
                    PAanalytics.INSTANCE.logEvent(new EventsFactory.EditorOpen("camera"));
                }
                catch (Exception e)
                {}
            }

            // Result 45 comes from the picker launched in selectFolder for the Other entry.
            if (requestCode == 45 && resultCode == RESULT_OK)
            {
                String bitmapPath = null;

                Uri uri = data.getData();
                if (uri != null)
                {
                    // Maps the returned content Uri to a file path through the DATA column; if the
                    // query yields no cursor, the Uri's own path is used.
                    Cursor c = this.managedQuery(uri, new String[]{android.provider.MediaStore.Images.Media.DATA}, null, null, null);
                    if (c != null)
                    {
                        int column_index = c.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                        c.moveToFirst();
                        bitmapPath = c.getString(column_index);
                    }
                    else
                    {
                        bitmapPath = uri.getPath();
                    }
                }
                // The full image is decoded only to check it can be read. A null bitmap shows a
                // toast and the editor is not opened; the editor receives the path, not this
                // bitmap.
                Bitmap selectedBitmap = BitmapFactory.decodeFile(bitmapPath);
                if (selectedBitmap == null)
                {
                    Toast.makeText(this, "Could not load the image", Toast.LENGTH_SHORT).show();
                }
                else
                {
                    Intent i = new Intent(getApplicationContext(), PolygonEffectActivity.class);
                    i.putExtra("SelectedImage", bitmapPath);
                    startActivity(i);
                    overridePendingTransition(R.transition.pull_in_right, R.transition.push_out_left);
                    PAanalytics.INSTANCE.logEvent(new EventsFactory.EditorOpen("gallery"));
                }
            }
    }

    /**
     * Builds the list of readable, non-GIF image paths, newest first. Runs on the worker thread
     * from InitGalleryItems and on the UI thread from onResume.
     */
    private ArrayList<String> loadGalleryPaths()
    {
        ArrayList<String> paths = new ArrayList<String>();
        try
        {
            String[] projection =
                    {
                            MediaStore.MediaColumns.DATA, MediaStore.Images.Media._ID
                    };
            // get all images from external storage, sorted by id
            Cursor myCursor = this.managedQuery(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, null, null, MediaStore.Images.Media._ID);
            // The query sorts by ascending _ID, so after the reversal below the highest ID, the
            // latest row added, comes first.
            if (myCursor != null && myCursor.getCount() > 0)
            {
                while (myCursor.moveToNext())
                {
                    int pathIndex = myCursor.getColumnIndex(MediaStore.Images.Media.DATA);
                    File temp = new File(myCursor.getString(pathIndex));
                    // Rows whose file no longer exists on disk are skipped.
                    if (temp.exists())
                    {
                        // Compares the last four characters case-insensitively: "img.gif" gives
                        // ".gif", upper-cased to ".GIF", and is dropped. Any exception, such as a
                        // path shorter than four characters, ends the whole scan, and the paths
                        // collected so far are still reversed and returned.
                        String extension = myCursor.getString(pathIndex).substring(myCursor.getString(pathIndex).length() - 4, myCursor.getString(pathIndex).length());
                        if (!extension.toUpperCase().equals(".GIF"))
                        {
                            paths.add(myCursor.getString(pathIndex));
                        }
                    }
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        // newest images first
        Collections.reverse(paths);
        return paths;
    }

    @Override
    protected void onPause()
    {
        // The folders fragment is removed on every pause, and a running load and the delayed
        // refresh are stopped; the load started in onResume creates and adds a new one.
        if (galleryLoadTask != null)
        {
            galleryLoadTask.cancel(true);
        }
        // Passing null removes every pending runnable, including the delayed refresh posted in
        // onResume.
        refreshHandler.removeCallbacksAndMessages(null);
        if (foldersFragment != null)
        {
            FragmentTransaction tx = getSupportFragmentManager().beginTransaction();
            tx.remove(foldersFragment);
            tx.commit();
        }
        super.onPause();
    }

    @Override
    protected void onDestroy()
    {
        initialLoadPending = true;
        super.onDestroy();
    }


    // LoadGalleryContent
    class InitGalleryItems extends AsyncTask<Void, Void, Void>
    {
        /**
         * Per-task lists filled off the UI thread and published to imagePaths and images only in
         * onPostExecute.
         */
        private ArrayList<String> paths;
        private ArrayList<ImageData> loaded = new ArrayList<>();

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            // Runs on the UI thread before the background work, so imagePaths is empty until this
            // task publishes its own list.
            imagePaths.clear();
        }

        @Override
        protected Void doInBackground(Void... params)
        {
            // Runs on a worker thread and fills this task's own lists; onPostExecute, which a
            // cancelled task never reaches, hands them to the activity on the UI thread.
            paths = loadGalleryPaths();

            for (int i = 0; i < paths.size(); i++)
            {
                ImageData imageData = new ImageData();
                imageData.setPath(paths.get(i));
                loaded.add(imageData);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result)
        {
            super.onPostExecute(result);
            imagePaths = paths;
            images = loaded;
            photoAdapter.notifyDataSetChanged();
            // Recent gets every image, newest first, before grouping, so it can become one of the
            // folders groupIntoFolders returns.
            recentFolder.images = images;
            List<FolderData> photoFolders = PhoneImagesRetriever.groupIntoFolders(images, recentFolder);
            if (!photoFolders.isEmpty() && !images.isEmpty())
                photoFolders.get(0).coverPath = images.get(0).path;
            // Walks backward so removing an entry does not shift the indexes still to be visited;
            // folders with an empty or null name are dropped.
            for (int i = photoFolders.size() - 1; i >= 0; i--)
                if (TextUtils.isEmpty(photoFolders.get(i).name))
                    photoFolders.remove(i);
            FolderData otherFolder = new FolderData();
            otherFolder.selected = false;
            otherFolder.drawableRes = R.drawable.ic_other;
            otherFolder.name = getString(R.string.gen_other);
            otherFolder.bucketId = "Other";
            folders = new ArrayList<FolderData>();
            folders.addAll(photoFolders);
            // Other is always the last entry, after every real folder.
            folders.add(otherFolder);
            // A saved index past the end (folders gone since) points to Other, the last entry.
            FolderData selectedFolder = folders.get(Math.min(selectedFolderIndex, folders.size() - 1));
            // If the clamped index lands on Other, the check mark goes to the first folder whose
            // name matches lastRealFolder, since Other itself is never checked.
            if (!selectedFolder.name.equals("Other"))
                selectedFolder.checked = true;
            else if (lastRealFolder != null)
            {
                for (FolderData folder : folders)
                    if (folder.name.equals(lastRealFolder.name))
                    {
                        folder.checked = true;
                        break;
                    }
            }
            foldersFragment = FoldersFragment.newInstance(folders);
            FragmentTransaction tx = getSupportFragmentManager().beginTransaction();
            if (!foldersFragment.isAdded())
            {
                tx.replace(R.id.fragment_container, foldersFragment);
            }
            else if (!foldersFragment.isVisible())
            {
                tx.show(foldersFragment);
            }
            // Allowing state loss lets the fragment be placed even if the load finishes after the
            // activity's state was saved.
            tx.commitAllowingStateLoss();
            // A second refresh 1000 ms later, including the first two grid items, on a new
            // Handler; onPause's removeCallbacksAndMessages does not cancel it.
            new Handler().postDelayed(new Runnable() {

                @Override
                public void run() {
                    photoAdapter.notifyDataSetChanged();
                    photoAdapter.notifyItemChanged(0);
                    photoAdapter.notifyItemChanged(1);
                }
            }, 1000);
            // Only the first finished load selects Recent at index 0 and hides the list. Later
            // loads leave the title and grid to onResume's own selectFolder call.
            if (initialLoadPending)
                selectFolder(recentFolder, 0, true);
            initialLoadPending = false;
        }
    }
}
