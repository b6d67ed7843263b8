/*
 * Restyles the EPG list when the selection moves. Each row on screen gets the dark bordered
 * background, a foreground-colored title and a focus-colored time. The selected row then gets the
 * highlight fill, a 2 dp focus stroke, and a white title and time. These styles copy the ones in
 * EpgListAdapter and must stay the same.
 */
package at.minodor.castlauncher

import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.view.View
import android.widget.AdapterView
import android.widget.ListView
import android.widget.TextView

class EpgSelectionListener(
    private val listView: ListView,
    private val tvActivity: TvActivity
) : AdapterView.OnItemSelectedListener {

    override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        // Reset all items to normal style
        for (i in 0 until listView.childCount) {
            // Only rows on screen are reached, because childCount counts laid-out children, not
            // adapter items.
            val child = listView.getChildAt(i)
            val normalBg = GradientDrawable().apply {
                cornerRadius = 8 * tvActivity.resources.displayMetrics.density
                setColor(0xFF161B22.toInt())  // Dark background
                setStroke((1 * tvActivity.resources.displayMetrics.density).toInt(), 0xFF30363D.toInt())  // Visible border
            }
            child?.background = normalBg
            // Reset text colors
            child?.findViewById<TextView>(R.id.txtEpgTitle)?.setTextColor(tvActivity.colorScheme.foreground)
            child?.findViewById<TextView>(R.id.txtEpgTime)?.setTextColor(tvActivity.focusColor)
        }

        // Highlight selected item
        view?.let {
            val focusBg = GradientDrawable().apply {
                cornerRadius = 8 * tvActivity.resources.displayMetrics.density
                setColor(tvActivity.adjustColorAlpha(tvActivity.focusColor, 0.3f))
                setStroke((2 * tvActivity.resources.displayMetrics.density).toInt(), tvActivity.focusColor)
            }
            it.background = focusBg
            // Make text white for better readability
            it.findViewById<TextView>(R.id.txtEpgTitle)?.setTextColor(Color.WHITE)
            it.findViewById<TextView>(R.id.txtEpgTime)?.setTextColor(Color.WHITE)
        }
    }

    /**
     * When nothing is selected, the rows keep their last styling.
     */
    override fun onNothingSelected(parent: AdapterView<*>?) {}
}
