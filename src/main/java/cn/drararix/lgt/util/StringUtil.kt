/*
 * Returns the given string, or an empty string in place of null.
 */
package cn.drararix.lgt.util

object StringUtil {
    /**
     * 为 null 时返回空串
     */
    fun getStrNotNull(string: String?): String {
        if (string == null) {
            return ""
        } else {
            return string
        }
    }
}
