/*
 * Builds the rows of the channel picker dialog. Each row shows the channel name, an optional logo
 * loaded through Glide, the current program title looked up in the EPG cache by tvg id, and a
 * catchup badge. Rows are recycled, so getView sets every view it touches on each call.
 * Highlighting happens in two places: the focus listener installed here restyles a row when it
 * gains or loses D-Pad focus, and ChannelListSelectionListener applies the same two styles on
 * selection. The colors, radius and stroke in both places therefore have to match.
 */
package at.minodor.castlauncher

import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.TextView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy

class ChannelListAdapter(
    private val tvActivity: TvActivity,
    private val epgCache: Map<String, EpgProgram>,
    resource: Int,
    textViewResourceId: Int,
    objects: List<Channel>
) : ArrayAdapter<Channel>(tvActivity, resource, textViewResourceId, objects) {

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        // Reuses the recycled row when one is given; inflating with attachToRoot false lets the
        // ListView add the row itself.
        val view = convertView ?: tvActivity.layoutInflater.inflate(R.layout.dialog_channel_item, parent, false)

        // The channel comes from tvActivity.channels, not from the adapter's objects list, so both
        // lists must hold the same channels in the same order.
        val channel = tvActivity.channels[position]

        val imgLogo = view.findViewById<ImageView>(R.id.imgDialogChannelLogo)
        val txtName = view.findViewById<TextView>(R.id.txtDialogChannelName)
        val txtEpgNow = view.findViewById<TextView>(R.id.txtDialogEpgNow)
        val imgCatchupBadge = view.findViewById<ImageView>(R.id.imgDialogCatchupBadge)

        txtName.text = channel.name

        // Set logo with Glide
        if (!channel.logo.isNullOrBlank()) {
            Glide.with(tvActivity)
                .load(channel.logo)
                .placeholder(android.R.drawable.ic_menu_gallery)
                .override(120, 80)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .into(imgLogo)
            imgLogo.visibility = View.VISIBLE
        } else {
            // INVISIBLE rather than GONE keeps the logo's space, so names line up across rows with
            // and without logos.
            imgLogo.visibility = View.INVISIBLE
        }

        // Set EPG info from cache
        val currentProgram = channel.tvgId?.let { epgCache[it] }
        // A null tvgId and a missing cache entry both hide the program line.
        if (currentProgram != null) {
            txtEpgNow.text = currentProgram.title
            txtEpgNow.visibility = View.VISIBLE
        } else {
            txtEpgNow.visibility = View.GONE
        }

        // Show catchup indicator
        if (CatchupHelper.isCatchupAvailable(channel)) {
            imgCatchupBadge.visibility = View.VISIBLE
        } else {
            imgCatchupBadge.visibility = View.GONE
        }

        // Set normal background
        val normalBg = GradientDrawable().apply {
            shape = GradientDrawable.RECTANGLE
            // The radius is 8 dp converted to pixels, for example 16 px at density 2.0.
            cornerRadius = 8 * tvActivity.resources.displayMetrics.density
            setColor(tvActivity.colorScheme.background)
        }
        view.background = normalBg

        // Handle selection state for D-Pad navigation
        view.setOnFocusChangeListener { v, hasFocus ->
            if (hasFocus) {
                // Focused - highlight with selection color
                val focusBg = GradientDrawable().apply {
                    shape = GradientDrawable.RECTANGLE
                    cornerRadius = 8 * tvActivity.resources.displayMetrics.density
                    setColor(tvActivity.adjustColorAlpha(tvActivity.focusColor, 0.3f))
                    // The stroke width is truncated to whole pixels: 3 dp at density 1.5 is 4.5,
                    // which becomes 4 px.
                    setStroke((3 * tvActivity.resources.displayMetrics.density).toInt(), tvActivity.focusColor)
                }
                v.background = focusBg
                txtName.setTextColor(Color.WHITE)
                txtEpgNow.setTextColor(Color.WHITE)
            } else {
                // Not focused - normal colors
                val unfocusBg = GradientDrawable().apply {
                    shape = GradientDrawable.RECTANGLE
                    cornerRadius = 8 * tvActivity.resources.displayMetrics.density
                    setColor(tvActivity.colorScheme.background)
                }
                v.background = unfocusBg
                txtName.setTextColor(tvActivity.colorScheme.foreground)
                txtEpgNow.setTextColor(tvActivity.colorScheme.muted)
            }
        }

        // Make item focusable for D-Pad navigation
        view.isFocusable = true
        view.isFocusableInTouchMode = false
        view.isClickable = true

        return view
    }
}
