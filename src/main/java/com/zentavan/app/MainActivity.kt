package com.zentavan.app

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The entire UI is the ZentaVanApp composable hosted here.
        setContent { ZentaVanApp() }
    }
}
