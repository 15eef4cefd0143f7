/*
 * Declares a generic listener interface with no methods.
 */
package com.renlenex.studio.asyncnet;

public interface IAsyncNetTaskListener<T> {
}
