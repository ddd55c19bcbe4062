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
        val viewModel = ViewModelProvider(this)[MediaDownloaderViewModel::class.java]
        setContent {
            MaterialTheme(colorScheme = lightColorScheme(primary = brandGreen)) {
                MediaDownloaderApp(viewModel)
            }
        }
    }
}
