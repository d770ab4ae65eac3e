/*
 * Shared string keys for WorkManager tags, unique work names and Data entries, so schedulers and
 * workers agree on names.
 */
package com.lorvinex.worker

object WorkerConstants {
    const val TAG_LOAD = "LOADING_DEVICES"
    const val TAG_LOAD_CONFIG = "LOADING_CONFIG"

    const val TAG_COMMIT_CONFIGURATIONS = "COMMITTING_CONFIGURATIONS"
    const val TAG_COMMIT_DEVICES = "COMMITTING_DEVICES"

    const val UNIQUE_WORK_COMMIT_CONFIGURATIONS = "COMMIT_CONFIGURATIONS"
    const val UNIQUE_WORK_COMMIT_DEVICES = "COMMIT_DEVICES"

    const val UNIQUE_WORK_UPDATE_AND_COMMIT_ALL = "UPDATE_AND_COMMIT_ALL"

    /**
     * LoadDevicesFromServerWorker stores an Int in this key, which is a string resource id on
     * every doWork path.
     */
    const val STATUS = "STATUS"
    const val ERROR = "ERROR"
    const val DATABASE_UPDATED = "DATABASE_UPDATED"
    const val FORCE_UPDATE = "FORCE_UPDATE"
}
