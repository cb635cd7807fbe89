/*
 * Subclasses androidx FileProvider without overriding anything, and is final so it cannot be
 * extended.
 */
package com.welbenex.rottweilervault;

import androidx.core.content.FileProvider;

public final class VaultUpdateProvider extends FileProvider {}
