/*
 * Turns Android content, file and document URIs into local file-system paths, display names,
 * extensions and MIME types. Document ids of the form volume:relative are split at the colon, and
 * the relative part is joined to a volume root found by reflecting over the storage manager's
 * volume list. getPath runs a chain of provider-specific cases (media, downloads, external
 * storage, plain content and file URIs) that mostly read the DATA column of the first matching
 * row. When that chain throws, getPath copies the content into a file under the external storage
 * root and returns the copy's path. Name and extension lookups prefer the provider's display name
 * and fall back to the URI path or the URI string.
 */
package com.lorvinex.util

import android.content.ContentResolver
import android.content.ContentUris
import android.content.Context
import android.net.Uri
import android.os.Environment
import android.os.storage.StorageManager
import android.provider.DocumentsContract
import android.provider.MediaStore
import android.provider.OpenableColumns
import android.text.TextUtils
import android.webkit.MimeTypeMap
import timber.log.Timber
import java.io.File
import java.util.Locale

/**
 * Holds no mutable state; every member works only from its arguments, so calls need no particular
 * order.
 */
object FileUtils {

    /**
     * getVolumePath matches this id only against the volume whose isPrimary is true, because that
     * volume is found by this id and not by its UUID.
     */
    private const val PRIMARY_VOLUME_NAME = "primary"

    @JvmStatic
    fun getFullPathFromUri(uri: Uri?, context: Context): String? {
        val path: String?

        try {
            path = getFullPathFromTreeUri(uri, context)
        } catch (e: IllegalArgumentException) {
            try {
                return getFullPathFromFileUri(uri, context)
            } catch (e: IllegalArgumentException) {
                return null
            }

        }

        return path
    }

    /**
     * Trailing separators are trimmed from both parts so exactly one separator joins them; an id
     * with no colon yields "/", which trims to empty and returns the bare volume root, while an
     * unknown volume returns "/".
     */
    private fun getFullPathFromTreeUri(treeUri: Uri?, con: Context): String? {
        if (treeUri == null) return null
        var volumePath = getVolumePath(getVolumeIdFromTreeUri(treeUri), con)
        if (volumePath == null) return File.separator
        if (volumePath.endsWith(File.separator))
            volumePath = volumePath.substring(0, volumePath.length - 1)

        var documentPath = getDocumentPathFromTreeUri(treeUri)
        if (documentPath.endsWith(File.separator))
            documentPath = documentPath.substring(0, documentPath.length - 1)

        return if (documentPath.isNotEmpty()) {
            if (documentPath.startsWith(File.separator))
                volumePath + documentPath
            else
                volumePath + File.separator + documentPath
        } else
            volumePath
    }

    /**
     * Same joining as getFullPathFromTreeUri, but the id comes from getDocumentId, so it applies
     * to single-document URIs.
     */
    private fun getFullPathFromFileUri(uri: Uri?, con: Context): String? {
        if (uri == null) return null
        var volumePath = getVolumePath(getVolumeIdFromUri(uri), con)
        if (volumePath == null) return File.separator
        if (volumePath.endsWith(File.separator))
            volumePath = volumePath.substring(0, volumePath.length - 1)

        var documentPath = getDocumentPathFromUri(uri)
        if (documentPath.endsWith(File.separator))
            documentPath = documentPath.substring(0, documentPath.length - 1)

        return if (documentPath.isNotEmpty()) {
            if (documentPath.startsWith(File.separator))
                volumePath + documentPath
            else
                volumePath + File.separator + documentPath
        } else
            volumePath
    }

    /**
     * Returns the path of the first listed volume that is primary while volumeId is "primary", or
     * whose UUID equals volumeId. Volumes with a null UUID are skipped unless the primary case
     * matches. No match, or any reflective failure, gives null.
     */
    private fun getVolumePath(volumeId: String?, context: Context): String? {
        try {
            val mStorageManager = context.getSystemService(Context.STORAGE_SERVICE) as StorageManager
            val storageVolumeClazz = Class.forName("android.os.storage.StorageVolume")
            val getVolumeList = mStorageManager.javaClass.getMethod("getVolumeList")
            val getUuid = storageVolumeClazz.getMethod("getUuid")
            val getPath = storageVolumeClazz.getMethod("getPath")
            val isPrimary = storageVolumeClazz.getMethod("isPrimary")
            // A null volume list becomes an empty array, so the loop runs zero times and null is
            // returned.
            val result = getVolumeList.invoke(mStorageManager) ?: arrayOfNulls<Any>(0)

            val length = java.lang.reflect.Array.getLength(result)
            for (i in 0 until length) {
                val storageVolumeElement = java.lang.reflect.Array.get(result, i)
                val uuid = getUuid.invoke(storageVolumeElement)  as? String?
                val primary = isPrimary.invoke(storageVolumeElement) as? Boolean
                return if (primary == true && PRIMARY_VOLUME_NAME == volumeId)
                // primary volume?
                    getPath.invoke(storageVolumeElement) as? String?
                else if (uuid != null) {
                    if (uuid == volumeId)
                    // other volumes?
                        getPath.invoke(storageVolumeElement) as? String?
                    else
                        continue
                } else
                    continue
            }
            // not found.
            return null
        } catch (ex: Exception) {
            return null
        }
    }

    /**
     * The volume id is the text before the first colon, e.g. "primary" from "primary:DCIM"; an id
     * without a colon is returned whole.
     */
    private fun getVolumeIdFromTreeUri(treeUri: Uri?): String? {
        val docId = DocumentsContract.getTreeDocumentId(treeUri)!!
        val split = docId.split(":".toRegex()).toTypedArray()

        return if (split.isNotEmpty()) {
            split[0]
        } else null
    }

    /**
     * Same split as getVolumeIdFromTreeUri, applied to the single-document id.
     */
    private fun getVolumeIdFromUri(uri: Uri?): String? {
        val docId = DocumentsContract.getDocumentId(uri)!!
        val split = docId.split(":".toRegex()).toTypedArray()

        return if (split.isNotEmpty()) {
            split[0]
        } else null
    }

    /**
     * Takes the text after the first colon, up to any second colon; with no colon it returns "/",
     * which callers trim to empty.
     */
    private fun getDocumentPathFromTreeUri(treeUri: Uri?): String {
        val docId = DocumentsContract.getTreeDocumentId(treeUri)!!
        val split = docId.split(":".toRegex()).toTypedArray()

        return if (split.size >= 2) {
            split[1]
        } else File.separator
    }

    /**
     * Counterpart of getDocumentPathFromTreeUri for single-document ids.
     */
    private fun getDocumentPathFromUri(uri: Uri?): String {
        val docId = DocumentsContract.getDocumentId(uri)!!
        val split = docId.split(":".toRegex()).toTypedArray()

        return if (split.size >= 2) {
            split[1]
        } else File.separator
    }

    /**
     * get file path
     */
    fun getPath(ctx: Context, uri: Uri): String? {
        var filePath: String? = null
        try {
            // Only a thrown exception switches to the copy; an empty string from the resolver
            // chain is returned as it is, so callers can receive "" as well as null.
            filePath = getUriRealPathAboveKitkat(ctx, uri)
        } catch (e: Exception) {
            Timber.d(e, "FilePath Catch")
            return getFilePathFromURI(ctx, uri)
        }

        return filePath
    }

    /**
     * Content URIs ask the provider. Other schemes look up the lowercased extension taken from the
     * URI string, so "photo.JPG" resolves as "jpg". An unknown extension gives null.
     */
    fun getMimeType(uri: Uri, context: Context): String? {
        return if (uri.scheme == ContentResolver.SCHEME_CONTENT) context.contentResolver.getType(uri) else
            MimeTypeMap.getSingleton().getMimeTypeFromExtension(getExtension(uri).lowercase(Locale.getDefault()))
    }

    /**
     * Prefers the provider display name or the last path segment. Only when both are missing does
     * it resolve a full path, whose File name is empty when that path is "/" or null.
     */
    @JvmStatic
    fun getName(fileUri: Uri?, context: Context): String? {
        if (fileUri == null)
            return null
        val result = getFileName(fileUri, context)
        if (result != null) {
            return result
        }
        val fullPath = getFullPathFromUri(fileUri, context)
        return try {
            File(fullPath ?: "").name
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Scans the name from its end down to index 1. So "report.tar.gz" gives "gz", a trailing dot
     * gives "", and ".nomedia", whose only dot sits at index 0, falls through to the URI-string
     * lookup.
     */
    fun getExtension(fileUri: Uri?, context: Context): String? {
        if (fileUri == null)
            return null
        fileUri.let {
            val fileName = getName(fileUri, context)
            if (fileName != null) {
                val extension = fileName.toCharArray()
                for (i in extension.size - 1 downTo 1) {
                    if (extension[i] == '.') {
                        return fileName.substring(i + 1)
                    }
                }
            }
        }
        return getExtension(fileUri)
    }

    /**
     * MimeTypeMap reads the extension from the URL form. When that is empty, the text after the
     * last dot anywhere in the URI string, past its first character, is used, and "" when there is
     * none.
     */
    private fun getExtension(uri: Uri): String {
        val path = uri.toString()
        val ext = MimeTypeMap.getFileExtensionFromUrl(path)
        if (ext.isNotEmpty())
            return ext
        val extension = path.toCharArray()
        for (i in extension.size - 1 downTo 1) {
            if (extension[i] == '.') {
                return path.substring(i + 1)
            }
        }
        return ""
    }

    /**
     * get file real local path
     */
    private fun getFilePathFromURI(context: Context, contentUri: Uri): String? {
        // The copy goes into the external storage root under the provider's display name.
        // FileOutputStream truncates, so an existing file of that name there is overwritten.
        val fileName = getFileName(contentUri, context)
        if (!TextUtils.isEmpty(fileName)) {
            val baseDir = Environment.getExternalStorageDirectory()
            val copyFile = File(baseDir.path + File.separator + fileName)
            // Rejects names that canonicalize outside the root, such as "../x", and a name that
            // resolves to the root itself.
            if (!isInsideDirectory(baseDir, copyFile)) {
                Timber.d("FilePath rejected: %s", fileName)
                return null
            }
            Timber.d("FilePath copyFile: %s", copyFile)
            return if (copy(context, contentUri, copyFile)) copyFile.absolutePath else null
        }
        return null
    }

    /**
     * Appending a separator to the base keeps a sibling such as /sdcard2 from matching the base
     * /sdcard. Canonical paths resolve "..", and an IOException while resolving counts as outside.
     */
    private fun isInsideDirectory(baseDir: File, file: File): Boolean {
        return try {
            val basePath = baseDir.canonicalPath
            val filePath = file.canonicalPath
            filePath.startsWith(basePath.trimEnd(File.separatorChar) + File.separator)
        } catch (e: java.io.IOException) {
            false
        }
    }

    private fun getFileName(fileUri: Uri?, context: Context): String? {
        if (fileUri == null)
            return null
        // Only DISPLAY_NAME of the first row is read, and use closes the cursor.
        val result = context.contentResolver.query(fileUri, null, null, null, null)
            ?.use { cursor ->
                if (cursor.moveToFirst()) {
                    val columnIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                    cursor.getString(columnIndex)
                } else null
            }

        // With no cursor, no row or a null name, falls back to the text after the last '/' of the
        // URI path, e.g. "123" for /document/123, and null when the path has no '/'.
        return result ?: fileUri.path?.lastIndexOf('/')?.takeIf { it != -1 }?.let { idx ->
            fileUri.path?.substring(idx + 1)
        }
    }

    /**
     * 将Uri指向的内容复制到本地文件
     */
    private fun copy(context: Context, srcUri: Uri, dstFile: File): Boolean {
        try {
            // A provider that gives no stream leaves the destination untouched; errors are logged
            // and not rethrown. Only a completed copy returns true.
            val inputStream = context.contentResolver.openInputStream(srcUri) ?: return false
            // use closes both streams even when copyTo throws; a partly written destination is not
            // deleted.
            inputStream.use { input ->
                dstFile.outputStream().use { output ->
                    input.copyTo(output)
                }
            }
            return true
        } catch (e: Exception) {
            Timber.e(e)
            return false
        }
    }

    /**
     * 解析uri路径
     */
    private fun getUriRealPathAboveKitkat(ctx: Context, uri: Uri): String {
        // Returns "" whenever no branch fills in a path. An exception thrown from here, such as a
        // non-numeric download id without a raw prefix, sends getPath to the copy instead.
        var ret = ""
        if (isContentUri(uri) && !isDocumentUri(ctx, uri)) {
            // For the photos authority, the last path segment itself is returned as the path.
            if (isGooglePhotoDoc(uri.authority)) {
                ret = uri.lastPathSegment ?: ""
            } else {
                ret = getRealPath(ctx.contentResolver, uri, null)
            }

        } else if (isFileUri(uri)) {
            ret = uri.path ?: ""

        } else if (isDocumentUri(ctx, uri)) {

            // get uri tableId
            val tableId = DocumentsContract.getDocumentId(uri)
            val uriAuthority = uri.authority
            if (isMediaDoc(uriAuthority)) {
                // A media id such as "image:42" splits into type "image" and row id "42". Any type
                // other than image, video or audio is looked up in the images table, and an id
                // that does not split into exactly two parts leaves the result empty.
                val idArr = tableId!!.split(":".toRegex()).toTypedArray()
                if (idArr.size == 2) {
                    // first is media type
                    val mediaType = idArr[0]

                    var mediaContentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI

                    if ("image" == mediaType) {
                        mediaContentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI
                    } else if ("video" == mediaType) {
                        mediaContentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                    } else if ("audio" == mediaType) {
                        mediaContentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
                    }

                    // the id is passed as a selection argument
                    val selection = "_id = ?"
                    ret = getRealPath(ctx.contentResolver, mediaContentUri, selection, arrayOf(idArr[1]))
                }

            } else if (isDownloadDoc(uriAuthority)) {

                if (!tableId.isNullOrEmpty()) {

                    // A raw id carries the path itself, so "raw:/sdcard/a.pdf" returns
                    // "/sdcard/a.pdf" with no query.
                    if (tableId.startsWith("raw:")) {

                        return tableId.replaceFirst("raw:".toRegex(), "")
                    }

                    val downloadUriArr = arrayOf(
                            "content://downloads/public_downloads",
                            "content://downloads/my_downloads",
                            "content://downloads/all_downloads")

                    // Each base is tried in order with the numeric id appended. The first query
                    // that does not throw ends the loop, even if it found no row and left the
                    // result empty, while other exceptions move on to the next base.
                    for (uriStr in downloadUriArr) {

                        try {
                            val downloadUri = ContentUris.withAppendedId(Uri.parse(uriStr), tableId.toLong())

                            ret = getRealPath(ctx.contentResolver, downloadUri, null)

                            break
                        } catch (e: NumberFormatException) {
                            // The id is not numeric. A path still carrying a "/document/raw:" or
                            // "raw:" prefix is used with the prefix removed; otherwise the
                            // rethrown exception leaves this method, since sibling catch clauses
                            // do not catch it.
                            var newPath = uri.path
                            // 清晰的优先识别这种内嵌文件
                            if (newPath != null && (newPath.startsWith("/document/raw:") || newPath.startsWith("raw:"))) {
                                newPath = newPath.replaceFirst("^/document/raw:".toRegex(), "")
                                newPath = newPath.replaceFirst("^raw:".toRegex(), "")
                                ret = newPath
                            } else {
                                throw e
                            }
                            break
                        } catch (e: Exception) {
                            // try the next download uri
                        }

                    }
                }

            } else if (isExternalStoreDoc(uriAuthority)) {

                // Example: "primary:DCIM/x.jpg" maps to the external storage root plus
                // "/DCIM/x.jpg", with no existence check. Other volume ids are tried as
                // /storage/<id>/<relative> and kept only if that entry exists and can be read.
                val idArr = tableId!!.split(":".toRegex()).toTypedArray()
                if (idArr.size == 2) {
                    val type = idArr[0]
                    val realPath = idArr[1]

                    when {
                        type.equals("primary", ignoreCase = true) ->
                            ret = Environment.getExternalStorageDirectory().toString() + "/" + realPath
                        else -> {
                            // 非主存储卷时，检查/storage/type + realPath是否存在且可读。
                            val realFile = File("/storage/$type", realPath)
                            if (realFile.exists() && (realFile.isFile || realFile.isDirectory) && realFile.canRead()) {
                                ret = realFile.absolutePath
                            }
                        }
                    }
                } else if (idArr.size == 1) {

                    // An id with no colon names a whole volume, tried as /storage/<id> under the
                    // same checks.
                    val realFile = File("/storage/" + idArr[0])
                    if (realFile.exists() && (realFile.isFile || realFile.isDirectory) && realFile.canRead()) {
                        ret = realFile.absolutePath
                    }
                }
            }
        }

        return ret
    }

    /**
     * check whether uri is a document uri
     */
    private fun isDocumentUri(ctx: Context, uri: Uri): Boolean {

        return DocumentsContract.isDocumentUri(ctx, uri)
    }

    /**
     * check whether uri is a content uri
     */
    private fun isContentUri(uri: Uri): Boolean {
        val uriSchema = uri.scheme

        // Scheme checks ignore case, so "CONTENT" matches as well; a null scheme matches neither
        // check.
        return "content".equals(uriSchema, ignoreCase = true)
    }

    /**
     * check whether uri is a file uri
     */
    private fun isFileUri(uri: Uri): Boolean {

        val uriSchema = uri.scheme

        return "file".equals(uriSchema, ignoreCase = true)
    }

    /**
     * check whether uri is an external store document.
     */
    private fun isExternalStoreDoc(uriAuthority: String?): Boolean {

        // Authority checks are exact and case-sensitive, and a null authority matches none of
        // them.
        return "com.android.externalstorage.documents" == uriAuthority
    }

    /**
     * check whether uri is a download document.
     */
    private fun isDownloadDoc(uriAuthority: String?): Boolean {

        return "com.android.providers.downloads.documents" == uriAuthority
    }

    /**
     * check whether uri is a media document.
     */
    private fun isMediaDoc(uriAuthority: String?): Boolean {

        return "com.android.providers.media.documents" == uriAuthority
    }

    /**
     * check whether the uri authority is Google Photos.
     */
    private fun isGooglePhotoDoc(uriAuthority: String?): Boolean {

        return "com.google.android.apps.photos.content" == uriAuthority
    }

    /**
     * return uri represented document file real local path.
     */
    private fun getRealPath(
        contentResolver: ContentResolver,
        uri: Uri,
        whereClause: String?,
        selectionArgs: Array<String>? = null
    ): String {
        // Returns "" when the query gives no cursor or no row; otherwise it reads only the first
        // row.
        var ret = ""

        // Query the uri with condition.
        val cursor = contentResolver.query(uri, null, whereClause, selectionArgs, null)

        cursor?.use {
            val moveToFirst = cursor.moveToFirst()
            if (moveToFirst) {

                // Get columns name by uri type.
                var columnName = MediaStore.Images.Media.DATA

                // The column is chosen by comparing the URI with the three media tables, so a
                // download or other URI keeps the images DATA column name.
                when (uri) {
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI -> columnName = MediaStore.Images.Media.DATA
                    MediaStore.Audio.Media.EXTERNAL_CONTENT_URI -> columnName = MediaStore.Audio.Media.DATA
                    MediaStore.Video.Media.EXTERNAL_CONTENT_URI -> columnName = MediaStore.Video.Media.DATA
                }

                // Get column index.
                val imageColumnIndex = cursor.getColumnIndex(columnName)

                // Get column value which is the uri related file local path.
                ret = cursor.getString(imageColumnIndex)
            }
        }

        return ret
    }

}
