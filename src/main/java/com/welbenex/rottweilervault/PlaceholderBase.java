/*
 * Declares an abstract class with no fields or methods, so it adds no behavior.
 */
package com.welbenex.rottweilervault;

public abstract class PlaceholderBase { }
