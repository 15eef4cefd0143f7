package com.renlenex.privateapi;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.renlenex.privateapi.model.CrossPromotionItem;

import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;

/**
 * Stand-in for the maker's private API (its server is not available): the cross-promotion feed is
 * read from the JSON file named by the system property "crossPromotion.feed", an array of objects
 * with the fields of CrossPromotionItem, e.g.
 * [{"bundleId":"com.example.app","title":"App","text":"Does things","iconUrl":"/tmp/icon.png",
 * "actionUrl":"https://example.com/app"}]. Without the property, or when the file cannot be read,
 * the feed is empty, as when the server cannot be reached.
 */
public class CrossPromotionFeed {

    public static ArrayList<CrossPromotionItem> getItems() {
        String path = System.getProperty("crossPromotion.feed");
        if (path == null) {
            return new ArrayList<>();
        }
        try (Reader reader = new FileReader(path)) {
            ArrayList<CrossPromotionItem> items = new Gson().fromJson(reader,
                    new TypeToken<ArrayList<CrossPromotionItem>>() {}.getType());
            return items != null ? items : new ArrayList<CrossPromotionItem>();
        } catch (IOException e) {
            return new ArrayList<>();
        }
    }
}
