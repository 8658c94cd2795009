package com.dalvotra.app.ui

import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.appcompat.app.AppCompatActivity
import androidx.compose.material3.MaterialTheme
import androidx.lifecycle.lifecycleScope
import com.dalvotra.app.data.api.RetrofitClient
import com.dalvotra.app.domain.AccessGate
import com.dalvotra.app.domain.DispatcherContact
import com.dalvotra.app.domain.PushTokens
import com.dalvotra.app.service.StaffPush
import com.dalvotra.app.ui.chat.DriverChat
import kotlinx.coroutines.launch

/** The app's entry: services and notifications open it by this name. */
class MainActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        RetrofitClient.init(this)
        AccessGate.restore(this)
        setContent {
            MaterialTheme {
                MainScreen(this)
            }
        }
    }

    override fun onStart() {
        super.onStart()
        PushTokens.syncIfNeeded(this)
        StaffPush.syncIfNeeded(this)
        DispatcherContact.refreshAsync(this)
        lifecycleScope.launch { DriverChat.refresh(this@MainActivity) }
    }
}
