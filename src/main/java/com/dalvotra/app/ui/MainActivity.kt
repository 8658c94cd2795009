package com.dalvotra.app.ui

import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.appcompat.app.AppCompatActivity
import androidx.compose.material3.MaterialTheme
import com.dalvotra.app.data.api.RetrofitClient
import com.dalvotra.app.domain.AccessGate
import com.dalvotra.app.domain.DispatcherContact
import com.dalvotra.app.domain.PushTokens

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
        DispatcherContact.refreshAsync(this)
    }
}
