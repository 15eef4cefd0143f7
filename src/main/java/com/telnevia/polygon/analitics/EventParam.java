/*
 * Maps analytics parameter keys to the lowercase strings attached to events, which callers read
 * through getName.
 */
package com.telnevia.polygon.analitics;

/**
 * Constants for all used analytics event param names
 *
 */
public enum EventParam {

    BUNDLE_ID("bundle_id"),
    RANK("rank"),
    SOURCE("source"),

    DESTINATION("destination"),

    DENSITY("density"),
    FADE("fade"),
    BLEND_MODE("blend_mode");

    private String name;

    EventParam(String name) {
        this.name = name;
    }

    public final String getName() {
        return name;
    }

    /**
     * Matches the constant name, such as "BLEND_MODE", not the wire name; an unknown name makes
     * valueOf throw IllegalArgumentException.
     */
    public static EventParam getValue(String name) {
        return EventParam.valueOf(name);
    }

}
