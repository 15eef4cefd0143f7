package com.renlenex.commonsui.share;

import android.app.Fragment;
import android.content.ActivityNotFoundException;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;

import com.renlenex.commonsui.R;
import com.renlenex.social.export.MediaFormat;
import com.renlenex.social.export.SocialNetwork;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Content of the save/export sheet: a preview of the file named by the {@link #ARG_FILE_PATH}
 * argument and one row per {@link SocialNetwork}. A tap on a row sends the file to that network's
 * app; when that app is missing the system chooser is offered instead.
 */
public class SaveExportFragment extends Fragment {
    public static final String ARG_FILE_PATH = "filePath";

    private String filePath;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.save_export_fragment, container, false);
        filePath = getArguments() != null ? getArguments().getString(ARG_FILE_PATH) : null;

        if (filePath != null) {
            // Decoded at a power-of-two step down to about the screen width, e.g. a 4000 px wide
            // photo on a 1080 px screen is read at 1/2 (2000 px).
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(filePath, options);
            int screenWidth = getResources().getDisplayMetrics().widthPixels;
            options.inSampleSize = 1;
            while (options.outWidth / (options.inSampleSize * 2) >= screenWidth) {
                options.inSampleSize *= 2;
            }
            options.inJustDecodeBounds = false;
            ((ImageView) view.findViewById(R.id.si_ui_export_preview))
                    .setImageBitmap(BitmapFactory.decodeFile(filePath, options));
        }

        final SocialNetwork[] networks = SocialNetwork.values();
        List<String> titles = new ArrayList<>();
        for (SocialNetwork network : networks) {
            titles.add(network.title);
        }
        ListView targets = view.findViewById(R.id.si_ui_export_targets);
        targets.setAdapter(new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, titles));
        targets.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View itemView, int position, long id) {
                send(networks[position]);
            }
        });
        return view;
    }

    void send(SocialNetwork network) {
        Uri uri = Uri.fromFile(new File(filePath));
        String mimeType = MediaFormat.fromPath(filePath).mimeType;
        try {
            startActivity(network.createShareIntent(uri, mimeType));
        } catch (ActivityNotFoundException e) {
            startActivity(SocialNetwork.MORE.createShareIntent(uri, mimeType));
        }
    }
}
