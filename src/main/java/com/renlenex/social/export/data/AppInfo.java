/*
 * Pairs a public name with a growable list of media formats, filled through addFormat.
 */
package com.renlenex.social.export.data;

import com.renlenex.social.export.MediaFormat;

import java.util.ArrayList;
import java.util.List;

public class AppInfo {
    public String name;
    public List<MediaFormat> formats = new ArrayList<>();

    /**
     * Appends in call order with no null or duplicate check.
     */
    public final void addFormat(MediaFormat format){
        formats.add(format);
    }
}
