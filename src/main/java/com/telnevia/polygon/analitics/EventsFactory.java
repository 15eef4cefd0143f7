/*
 * Groups one AnalyticsEvent subclass per tracked app action. Each constructor passes a fixed event
 * name to the superclass and then attaches its arguments with addParam, taking every parameter key
 * from EventParam so keys stay consistent across events. Callers only need to construct the
 * matching class with its values.
 */
package com.telnevia.polygon.analitics;

import com.renlenex.analytics.event.AnalyticsEvent;

public class EventsFactory {

    public static class CrossPromoClickedEvent extends AnalyticsEvent {

        public CrossPromoClickedEvent(String bundleId, int rank) {
            super("cross_promo_clicked");
            addParam(EventParam.BUNDLE_ID.getName(), bundleId);
            // Rank goes in as an int, not a string, so addParam takes numeric values as well.
            addParam(EventParam.RANK.getName(), rank);
        }
    }

    public static class AppOpenEvent extends AnalyticsEvent {

        public AppOpenEvent() {
            // Carries no parameters, only the event name.
            super("app_open");
        }
    }

    public static class EditorOpen extends AnalyticsEvent {

        public EditorOpen(String source) {
            super("editor_open");
            addParam(EventParam.SOURCE.getName(), source);
        }
    }

    public static class EditorSave extends AnalyticsEvent {

        public EditorSave(int density, int fade, String blendMode) {
            super("editor_save");
            // Density and fade are recorded as ints and the blend mode as a string.
            addParam(EventParam.DENSITY.getName(), density);
            addParam(EventParam.FADE.getName(), fade);
            addParam(EventParam.BLEND_MODE.getName(), blendMode);
        }
    }

    public static class ShareTo extends AnalyticsEvent {

        public ShareTo(String service) {
            super("share_to");
            // The service argument is recorded under the destination key; there is no key named
            // service.
            addParam(EventParam.DESTINATION.getName(), service);
        }
    }

    public static class ShareClosed extends AnalyticsEvent {

        public ShareClosed(String service) {
            super("share_closed");
            // Uses the same destination key as ShareTo.
            addParam(EventParam.DESTINATION.getName(), service);
        }
    }
}
