/*
 * Declares an empty class with no fields or methods.
 */
package com.renlenex.social.export.constants;

public class ExportConstants {

}
