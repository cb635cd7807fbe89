/*
 * Declares an abstract class with no members; only a subclass can be instantiated.
 */
package com.welbenex.rottweilervault;

public abstract class EmptyPlaceholder { }
