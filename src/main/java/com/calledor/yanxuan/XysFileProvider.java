/*
 * Subclasses androidx FileProvider unchanged, giving the app its own provider class.
 */
package com.calledor.yanxuan;

import androidx.core.content.FileProvider;

public class XysFileProvider extends FileProvider {
}
