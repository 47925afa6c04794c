/*
 * The launcher activity: draws edge to edge, restores the saved output folder, and shows the app
 * inside its theme.
 */
package com.fentero.toolbox

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import com.fentero.toolbox.core.OutputStore
import com.fentero.toolbox.ui.FenteRoApp
import com.fentero.toolbox.ui.FenteRoTheme

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        OutputStore.init(this)
        setContent { FenteRoTheme { FenteRoApp() } }
    }
}
