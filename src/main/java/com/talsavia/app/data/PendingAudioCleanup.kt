/*
 * Deletes files under filesDir/pending whose exact absolute path is missing from the DAO's segment
 * paths, then removes subdirectories left empty.
 */
package com.talsavia.app.data

import java.io.File

object PendingAudioCleanup {
    suspend fun sweep(filesDir: File, dao: AutoRecordDao) {
        val pendingRoot = File(filesDir, "pending")
        if (!pendingRoot.isDirectory) return

        val referenced = dao.segmentFilePaths().toHashSet()
        pendingRoot.walkBottomUp().forEach { file ->
            if (file == pendingRoot) return@forEach
            val absolutePath = file.absolutePath
            when {
                file.isFile && absolutePath !in referenced -> file.delete()
                // The bottom-up walk visits children first, and File.delete fails on non-empty
                // directories, so only emptied ones go.
                file.isDirectory -> file.delete()
            }
        }
    }
}
