package com.dalvotra.app.ui

import androidx.activity.ComponentActivity

// TEMPORARY build bridge, not app code. The repositories and services name ui.MainActivity (the
// notification tap target), while MainActivity.kt stays on the exclude list until the main screen
// compiles. Delete this file when MainActivity.kt comes off the exclude list.
class MainActivity : ComponentActivity()
