/*
 * Holds the string constants shared by the view model and DownloadService. They include action
 * names for requests sent to the service, action names for task events it reports back, and the
 * keys under which task fields travel with them. Both sides must use these exact values.
 */
package com.valvolia.mediadownloader

internal object DownloadServiceContract {
    /**
     * Requests to the service: start a download or cancel one.
     */
    const val ACTION_START = "com.valvolia.mediadownloader.action.START_DOWNLOAD"
    const val ACTION_CANCEL = "com.valvolia.mediadownloader.action.CANCEL_DOWNLOAD"

    /**
     * Events for the queue as a whole and for each stage of one task: start, progress, then
     * completed, failed or cancelled.
     */
    const val ACTION_QUEUE_UPDATED = "com.valvolia.mediadownloader.action.QUEUE_UPDATED"
    const val ACTION_TASK_STARTED = "com.valvolia.mediadownloader.action.TASK_STARTED"
    const val ACTION_TASK_PROGRESS = "com.valvolia.mediadownloader.action.TASK_PROGRESS"
    const val ACTION_TASK_COMPLETED = "com.valvolia.mediadownloader.action.TASK_COMPLETED"
    const val ACTION_TASK_FAILED = "com.valvolia.mediadownloader.action.TASK_FAILED"
    const val ACTION_TASK_CANCELLED = "com.valvolia.mediadownloader.action.TASK_CANCELLED"

    /**
     * Most keys mirror DownloadTask properties, but the queue, exported URI, media-merge flag and
     * engine version have no matching field there.
     */
    const val EXTRA_TASK_ID = "task_id"
    const val EXTRA_QUEUE = "queue"
    const val EXTRA_TITLE = "title"
    const val EXTRA_URL = "url"
    const val EXTRA_FILE_PATH = "file_path"
    const val EXTRA_EXPORTED_URI = "exported_uri"
    const val EXTRA_EXPORTED_PATH = "exported_path"
    const val EXTRA_FORMAT_SELECTOR = "format_selector"
    const val EXTRA_FORMAT_LABEL = "format_label"
    const val EXTRA_REQUIRES_MEDIA_MERGE = "requires_media_merge"
    const val EXTRA_STATUS = "status"
    const val EXTRA_STAGE = "stage"
    const val EXTRA_PROGRESS = "progress"
    const val EXTRA_DOWNLOADED_BYTES = "downloaded_bytes"
    const val EXTRA_TOTAL_BYTES = "total_bytes"
    const val EXTRA_SPEED_BYTES_PER_SECOND = "speed_bytes_per_second"
    const val EXTRA_MESSAGE = "message"
    const val EXTRA_THUMBNAIL_URL = "thumbnail_url"
    const val EXTRA_ENGINE_VERSION = "engine_version"
    const val EXTRA_CREATED_AT = "created_at"
    const val EXTRA_ERROR = "error"
}
