/*
 * Declares an empty public class with no fields or methods in the analytics package.
 */
package com.telnevia.polygon.analitics;

public class AnalyticsConstants {
}
