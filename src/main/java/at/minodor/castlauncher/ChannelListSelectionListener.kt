/*
 * Restyles the channel list when the selection moves. Every row currently on screen is first set
 * back to the normal background and text colors. The selected row then gets the highlight fill,
 * the focus-color stroke and white text. These styles repeat the ones set by ChannelListAdapter's
 * focus listener, so the two must stay the same.
 */
package at.minodor.castlauncher

import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.view.View
import android.widget.AdapterView
import android.widget.ListView
import android.widget.TextView

class ChannelListSelectionListener(
    private val listView: ListView,
    private val tvActivity: TvActivity
) : AdapterView.OnItemSelectedListener {

    override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        // Reset all items to normal style
        for (i in 0 until listView.childCount) {
            // childCount covers only the rows laid out on screen; rows that are recycled later are
            // restyled by the adapter when they are reused.
            val child = listView.getChildAt(i)
            val normalBg = GradientDrawable().apply {
                shape = GradientDrawable.RECTANGLE
                cornerRadius = 8 * tvActivity.resources.displayMetrics.density
                setColor(tvActivity.colorScheme.background)
            }
            child?.background = normalBg
            // Reset text colors
            child?.findViewById<TextView>(R.id.txtDialogChannelName)?.setTextColor(tvActivity.colorScheme.foreground)
            child?.findViewById<TextView>(R.id.txtDialogEpgNow)?.setTextColor(tvActivity.colorScheme.muted)
        }

        // Highlight selected item
        view?.let {
            val focusBg = GradientDrawable().apply {
                shape = GradientDrawable.RECTANGLE
                cornerRadius = 8 * tvActivity.resources.displayMetrics.density
                setColor(tvActivity.adjustColorAlpha(tvActivity.focusColor, 0.3f))
                setStroke((3 * tvActivity.resources.displayMetrics.density).toInt(), tvActivity.focusColor)
            }
            it.background = focusBg
            // Make text white for better readability
            it.findViewById<TextView>(R.id.txtDialogChannelName)?.setTextColor(Color.WHITE)
            it.findViewById<TextView>(R.id.txtDialogEpgNow)?.setTextColor(Color.WHITE)
        }
    }

    /**
     * When nothing is selected, the rows keep their last styling.
     */
    override fun onNothingSelected(parent: AdapterView<*>?) {}
}
