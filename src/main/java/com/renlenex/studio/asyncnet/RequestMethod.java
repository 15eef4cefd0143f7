/*
 * Declares an empty class with no fields or methods.
 */
package com.renlenex.studio.asyncnet;

public class RequestMethod {
}
