package com.valvolia.mediadownloader

import android.app.Service
import android.content.Intent
import android.os.IBinder

// SKELETON: helper-2 replaces this file.
class DownloadService : Service() {
    override fun onBind(intent: Intent?): IBinder? = null
}
