/*
 * Declares an empty abstract class; subclasses inherit nothing from it beyond Object.
 */
package com.welbenex.rottweilervault;

public abstract class UnusedPlaceholder { }
