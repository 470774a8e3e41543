package com.melrozo.truly_find_device

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/** The ring notification's Stop action: stops the ring as this phone's own stop. */
class FindStopReceiver : BroadcastReceiver() {

  override fun onReceive(context: Context, intent: Intent) {
    FindRingService.stop(context, FindRing.BY_PHONE)
  }
}
