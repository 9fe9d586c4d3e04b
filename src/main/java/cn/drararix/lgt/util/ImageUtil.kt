/*
 * Resolves a content or file Uri to a filesystem path, and checks whether a path decodes as a
 * bitmap. getRealPathFromUri picks a branch by scheme through isLocalContentUri and
 * isLocalFileUri. Both read the scheme via getSchemeOrNull, so a null Uri or scheme fails both
 * checks and the result stays null.
 */
package cn.drararix.lgt.util

import android.content.ContentResolver
import android.database.Cursor
import android.graphics.BitmapFactory
import android.net.Uri
import android.provider.MediaStore

object ImageUtil {
    val LOCAL_CONTENT_SCHEME = ContentResolver.SCHEME_CONTENT
    val LOCAL_FILE_SCHEME = ContentResolver.SCHEME_FILE

    /**
     * 将 Uri 转化为真实的使用路径
     */
    fun getRealPathFromUri(contentResolver: ContentResolver, srcUri: Uri): String? {
        var realPath: String? = null
        // A content Uri is queried for its DATA column; any scheme other than content or file
        // returns null.
        if (isLocalContentUri(srcUri)) {
            var cursor: Cursor? = null
            try {
                cursor = contentResolver.query(srcUri, null, null, null, null)
                if (cursor != null && cursor.moveToFirst()) {
                    val idx = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA)
                    // getColumnIndex returns -1 when the provider has no DATA column, so the path
                    // stays null.
                    if (idx != -1) {
                        realPath = cursor.getString(idx)
                    }
                }
            } finally {
                // Runs in finally so the cursor is closed even if the query or read throws.
                cursor?.close()
            }
        } else if (isLocalFileUri(srcUri)) {
            realPath = srcUri.path
        }
        return realPath
    }

    fun isLocalContentUri(uri: Uri?): Boolean {
        val scheme = getSchemeOrNull(uri)
        return LOCAL_CONTENT_SCHEME == scheme
    }

    fun isLocalFileUri(uri: Uri?): Boolean {
        val scheme = getSchemeOrNull(uri)
        return LOCAL_FILE_SCHEME == scheme
    }

    fun getSchemeOrNull(uri: Uri?): String? {
        return uri?.scheme
    }

    /**
     * @return true--图片解析成Bitmap失败，false--成功
     */
    fun isFaildImage(path: String): Boolean {
        // decodeFile returns null when the file cannot be decoded, which counts as failed.
        return BitmapFactory.decodeFile(path) == null
    }
}
