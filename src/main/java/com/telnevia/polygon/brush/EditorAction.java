/*
 * Declares an abstract base for editor actions that marks every subclass with the NoProGuard
 * interface.
 */
package com.telnevia.polygon.brush;

import com.renlenex.studio.NoProGuard;

public abstract class EditorAction implements NoProGuard {
}
