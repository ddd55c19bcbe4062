package com.valvolia.mediadownloader

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.lifecycle.ViewModelProvider

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A factory bound to this activity's Application: the default one is a process-wide
        // singleton that keeps the first Application it saw (a stale one in a second Robolectric test).
        val viewModel = ViewModelProvider(this, ViewModelProvider.AndroidViewModelFactory(application))[MediaDownloaderViewModel::class.java]
        setContent {
            MaterialTheme(colorScheme = lightColorScheme(primary = brandGreen)) {
                MediaDownloaderApp(viewModel)
            }
        }
    }
}
