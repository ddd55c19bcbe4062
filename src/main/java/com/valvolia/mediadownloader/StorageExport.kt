package com.valvolia.mediadownloader

import android.content.Context
import android.net.Uri
import android.os.Environment
import android.provider.DocumentsContract
import android.webkit.MimeTypeMap
import java.io.File
import java.io.IOException

/**
 * Copies a finished file into the shared Downloads folder, under a free name, and returns the copy.
 */
internal fun copyIntoDownloads(source: File): File {
    val folder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
    folder.mkdirs()
    return source.copyTo(freeFile(folder, source.nameWithoutExtension, source.extension))
}

/** name.extension in folder, or "name (n).extension" when that is taken. */
internal fun freeFile(folder: File, name: String, extension: String): File {
    var file = File(folder, "$name.$extension")
    var index = 1
    while (file.exists()) {
        file = File(folder, "$name ($index).$extension")
        index++
    }
    return file
}

/**
 * Copies a finished file into a folder tree the user picked (StorageLocation.Custom) and returns
 * the new document's URI.
 */
internal fun copyIntoTree(context: Context, treeUri: Uri, source: File): Uri {
    val resolver = context.contentResolver
    val parent = DocumentsContract.buildDocumentUriUsingTree(treeUri, DocumentsContract.getTreeDocumentId(treeUri))
    val document = DocumentsContract.createDocument(resolver, parent, mimeTypeOf(source), source.name)
        ?: throw IOException("无法在所选目录创建文件")
    resolver.openOutputStream(document)?.use { output -> source.inputStream().use { it.copyTo(output) } }
        ?: throw IOException("无法写入所选目录")
    return document
}

internal fun mimeTypeOf(file: File): String =
    MimeTypeMap.getSingleton().getMimeTypeFromExtension(file.extension.lowercase()) ?: "video/*"
