/*
 * Builds the rows of a channel's EPG list. Each row shows a status (LIVE or a catchup badge), the
 * start date and time, and the title. Rows are recycled, so every badge is set to visible or gone
 * on each call. A focus listener switches between a dark bordered background and a focus-color
 * highlight with white text. EpgSelectionListener applies the same two styles on selection, so
 * both must be changed together.
 */
package at.minodor.castlauncher

import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.LinearLayout
import android.widget.TextView

import java.text.SimpleDateFormat
import java.util.Date

class EpgListAdapter(
    private val tvActivity: TvActivity,
    private val programs: List<EpgProgram>,
    private val channel: Channel,
    private val dateFormat: SimpleDateFormat,
    private val timeFormat: SimpleDateFormat,
    resource: Int,
    textViewResourceId: Int
) : ArrayAdapter<EpgProgram>(tvActivity, resource, textViewResourceId, programs) {

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val view = convertView ?: tvActivity.layoutInflater.inflate(R.layout.dialog_epg_item, parent, false)

        // Rows are read from programs, the same list handed to the ArrayAdapter, so positions
        // match.
        val program = programs[position]

        val txtStatus = view.findViewById<TextView>(R.id.txtEpgStatus)
        val layoutCatchupBadge = view.findViewById<LinearLayout>(R.id.layoutCatchupBadge)
        val txtDate = view.findViewById<TextView>(R.id.txtEpgDate)
        val txtTime = view.findViewById<TextView>(R.id.txtEpgTime)
        val txtTitle = view.findViewById<TextView>(R.id.txtEpgTitle)

        // Show status badge for live/catchup
        if (program.isCurrentlyPlaying()) {
            // A playing program shows LIVE even if it also falls in the catchup window, because
            // the catchup check is reached only otherwise.
            txtStatus.text = "LIVE"
            txtStatus.visibility = View.VISIBLE
            layoutCatchupBadge.visibility = View.GONE
        } else if (CatchupHelper.isProgramInCatchupWindow(program, channel)) {
            txtStatus.visibility = View.GONE
            layoutCatchupBadge.visibility = View.VISIBLE
        } else {
            txtStatus.visibility = View.GONE
            layoutCatchupBadge.visibility = View.GONE
        }

        // startTime is passed to Date, which takes milliseconds since the epoch. Date and time are
        // the same instant shown in two formats.
        txtDate.text = dateFormat.format(Date(program.startTime))
        txtTime.text = timeFormat.format(Date(program.startTime))
        txtTitle.text = program.title

        // Set time text color to focus color for better visibility
        txtTime.setTextColor(tvActivity.focusColor)

        // Set normal background (always visible border)
        val normalBg = GradientDrawable().apply {
            // No shape is set, so the drawable keeps its default rectangle.
            cornerRadius = 8 * tvActivity.resources.displayMetrics.density
            setColor(0xFF161B22.toInt())  // Dark background
            // The border is 1 dp unfocused and 2 dp focused; at density 1.5 these truncate to 1 px
            // and 3 px.
            setStroke((1 * tvActivity.resources.displayMetrics.density).toInt(), 0xFF30363D.toInt())  // Visible border
        }
        view.background = normalBg

        // Handle selection state for D-Pad navigation
        view.isFocusable = true
        view.setOnFocusChangeListener { v, hasFocus ->
            if (hasFocus) {
                // Focused - highlight with selection color
                val focusBg = GradientDrawable().apply {
                    cornerRadius = 8 * tvActivity.resources.displayMetrics.density
                    setColor(tvActivity.adjustColorAlpha(tvActivity.focusColor, 0.3f))
                    setStroke((2 * tvActivity.resources.displayMetrics.density).toInt(), tvActivity.focusColor)
                }
                v.background = focusBg
                // Make text white for better readability
                txtTitle.setTextColor(Color.WHITE)
                txtTime.setTextColor(Color.WHITE)
            } else {
                // Not focused - normal colors
                val unfocusedBg = GradientDrawable().apply {
                    cornerRadius = 8 * tvActivity.resources.displayMetrics.density
                    setColor(0xFF161B22.toInt())  // Dark background
                    setStroke((1 * tvActivity.resources.displayMetrics.density).toInt(), 0xFF30363D.toInt())  // Visible border
                }
                v.background = unfocusedBg
                txtTitle.setTextColor(tvActivity.colorScheme.foreground)
                // The unfocused time goes back to the focus color, not the foreground color, to
                // match the color it was given above.
                txtTime.setTextColor(tvActivity.focusColor)
            }
        }

        return view
    }
}
