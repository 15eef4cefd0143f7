package com.renlenex.privateapi.model;

/**
 * Stand-in for the maker's private API model (not available): one promoted app of the
 * cross-promotion feed, with the fields the share screen shows and opens.
 */
public class CrossPromotionItem {
    public String bundleId;
    public String title;
    public String text;
    public String iconUrl;
    public String actionUrl;
}
