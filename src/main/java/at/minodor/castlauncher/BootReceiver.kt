/*
 * Runs on the boot-completed broadcast: it starts CommandService first, then brings up
 * MainActivity as a new task. Any other broadcast action is ignored.
 */
package at.minodor.castlauncher

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log

class BootReceiver : BroadcastReceiver() {
    
    companion object {
        private const val TAG = "BootReceiver"
    }
    
    override fun onReceive(context: Context, intent: Intent) {
        if (Intent.ACTION_BOOT_COMPLETED == intent.action) {
            Log.d(TAG, "Boot completed")
            CommandService.start(context)
            
            val mainIntent = Intent(context, MainActivity::class.java)
            // A receiver's context is not an activity, so Android needs NEW_TASK to start an
            // activity from it.
            mainIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(mainIntent)
        }
    }
}
