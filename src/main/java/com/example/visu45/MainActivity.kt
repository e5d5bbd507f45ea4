package com.example.visu45

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import com.example.visu45.theme.Visu45Theme
import com.example.visu45.ui.screens.EditorStudioScreen

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            Visu45Theme {
                EditorStudioScreen()
            }
        }
    }
}
