/*
 * Starts the repeater app in a window, or the CB app with the argument "cb".
 */
package com.obvivia.rangefinder

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.remember
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.application
import com.obvivia.rangefinder.ui.CbApp
import com.obvivia.rangefinder.ui.CbViewModel
import com.obvivia.rangefinder.ui.RepeaterApp
import com.obvivia.rangefinder.ui.RepeaterViewModel

fun main(args: Array<String>) = application {
    val cb = args.firstOrNull() == "cb"
    Window(onCloseRequest = ::exitApplication, title = if (cb) "CB Radio Range Finder" else "Repeater Range Finder") {
        MaterialTheme {
            if (cb) CbApp(remember { CbViewModel() }) else RepeaterApp(remember { RepeaterViewModel() })
        }
    }
}
