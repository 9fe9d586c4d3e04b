/*
 * FileProvider subclass that adds no behaviour of its own.
 */
package cn.drararix.lgt.base;

import androidx.core.content.FileProvider;

public class MyProvider extends FileProvider {
}
