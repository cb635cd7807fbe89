/*
 * Declares an empty abstract class with no members, so it cannot be instantiated directly.
 */
package com.welbenex.rottweilervault;

public abstract class AbstractPlaceholder { }
