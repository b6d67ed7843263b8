/*
 * Lists a channel's EPG programs in a D-pad-driven list and returns the chosen one to the caller
 * as a live or catchup stream URL. onCreate rebuilds a Channel from intent extras, then
 * loadEpgPrograms fills the shared programs list and picks selectedPos. Key presses move
 * selectedPos and rebind the list, and the inner adapter and view holder read programs,
 * selectedPos and channel to draw each row's status and highlight. Confirming a row calls
 * playProgram, which sets a RESULT_OK intent and finishes. When a step fails, the activity
 * finishes without setting a result or stays open.
 */
package at.minodor.castlauncher

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.util.Log
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

class EpgSelectActivity : AppCompatActivity() {

    private lateinit var recycler: RecyclerView
    private lateinit var txtChannel: TextView
    /**
     * Filled only by loadEpgPrograms and sorted by startTime; the adapter indexes straight into
     * it, so its order is the on-screen order.
     */
    private val programs = mutableListOf<EpgProgram>()
    /**
     * Index into programs of the highlighted row; key handling keeps it between 0 and
     * programs.size - 1.
     */
    private var selectedPos: Int = 0
    /**
     * Set in onCreate before loadEpgPrograms and any row binding read it.
     */
    private lateinit var channel: Channel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_epg_select)

        recycler = findViewById(R.id.recyclerEpg)
        txtChannel = findViewById(R.id.txtEpgChannel)

        // Get channel info from Intent
        val name = intent.getStringExtra("channel_name") ?: ""
        val url = intent.getStringExtra("channel_url") ?: ""
        val group = intent.getStringExtra("channel_group")
        val logo = intent.getStringExtra("channel_logo")
        val tvgId = intent.getStringExtra("channel_tvg_id")
        val catchupMode = intent.getStringExtra("channel_catchup_mode")
        // With the default of 0 days, the catchup window starts at now, so only programs that have
        // not yet ended survive the filter in loadEpgPrograms.
        val catchupDays = intent.getIntExtra("channel_catchup_days", 0)
        val scrollToPast = intent.getBooleanExtra("scroll_to_past", false)

        // Reconstruct Channel object
        channel = Channel(
            name = name,
            url = url,
            group = group,
            logo = logo,
            tvgId = tvgId,
            catchupMode = catchupMode,
            catchupDays = catchupDays
        )

        if (scrollToPast) {
            txtChannel.text = "${name} - Timeline (Catchup)"
        } else {
            txtChannel.text = name
        }

        // The adapter is attached before loading, so the notifyDataSetChanged call at the end of
        // loadEpgPrograms redraws an already wired list.
        recycler.layoutManager = LinearLayoutManager(this, RecyclerView.VERTICAL, false)
        recycler.adapter = EpgAdapter()

        // May finish the activity early if there is no EPG id or no programs to show.
        loadEpgPrograms(scrollToPast)
    }

    private fun loadEpgPrograms(scrollToPast: Boolean = false) {
        val epgId = channel.tvgId
        if (epgId == null) {
            Toast.makeText(this, "Keine EPG ID für diesen Sender", Toast.LENGTH_SHORT).show()
            finish()
            return
        }

        val allPrograms = EpgManager.getProgramsForChannel(epgId)
        if (allPrograms.isEmpty()) {
            Toast.makeText(this, "Kein EPG vorhanden", Toast.LENGTH_SHORT).show()
            finish()
            return
        }

        // Filter to catchup window
        val now = System.currentTimeMillis()
        // The days are converted to milliseconds, e.g. 7 days gives 7 * 86400 * 1000 = 604,800,000
        // ms before now.
        val catchupWindowMs = channel.catchupDays * 24 * 60 * 60 * 1000L
        val startFilterTime = now - catchupWindowMs

        programs.clear()
        // Programs are kept by end time, so one that started before the window but ends inside it
        // stays, and every future program is kept too.
        programs.addAll(
            allPrograms
                .filter { it.endTime >= startFilterTime } // Past programs within catchup window
                .sortedBy { it.startTime }
        )

        if (programs.isEmpty()) {
            Toast.makeText(this, "Keine Programme verfügbar", Toast.LENGTH_SHORT).show()
            finish()
            return
        }

        // If scrollToPast, scroll to most recent past program
        if (scrollToPast) {
            // Because the list is sorted ascending, indexOfLast yields the latest ended program
            // that CatchupHelper still accepts.
            val pastProgramIdx = programs.indexOfLast { it.endTime < now && CatchupHelper.isProgramInCatchupWindow(it, channel) }
            if (pastProgramIdx >= 0) {
                selectedPos = pastProgramIdx
            } else {
                // No past programs - highlight current instead
                selectedPos = programs.indexOfFirst { it.isCurrentlyPlaying() }
                // indexOfFirst returns -1 when nothing is airing, so the first row is used
                // instead.
                if (selectedPos < 0) selectedPos = 0
            }
        } else {
            // Find currently playing program and select it by default
            selectedPos = programs.indexOfFirst { it.isCurrentlyPlaying() }
            if (selectedPos < 0) selectedPos = 0
        }

        // Full rebind, so every row redraws its highlight against the new selectedPos.
        recycler.adapter?.notifyDataSetChanged()
        // Jumps without animation on the first load; key navigation below uses smooth scrolling.
        recycler.scrollToPosition(selectedPos)
    }

    private fun playProgram(program: EpgProgram) {
        // The program airing now plays the plain channel URL; any other program needs catchup
        // support.
        val isLive = program.isCurrentlyPlaying()
        val catchupUrl = if (isLive) {
            // Live playback - use normal URL
            Toast.makeText(this, "▶ LIVE: ${program.title}", Toast.LENGTH_SHORT).show()
            channel.url
        } else if (CatchupHelper.isCatchupAvailable(channel)) {
            // Catchup playback
            val url = CatchupHelper.buildCatchupUrl(channel, program.startTime, program.endTime)
            if (url != null) {
                Toast.makeText(this, "⏪ CATCHUP: ${program.title}", Toast.LENGTH_SHORT).show()
                url
            } else {
                Toast.makeText(this, "Catchup URL Fehler", Toast.LENGTH_SHORT).show()
                // Returning here sets no result and leaves the list open, so the user can pick
                // another program.
                return
            }
        } else {
            Toast.makeText(this, "Catchup nicht verfügbar", Toast.LENGTH_SHORT).show()
            return
        }

        Log.d(
            "EpgSelectActivity",
            "Returning result: startTime=${program.startTime}, endTime=${program.endTime}, isLive=$isLive, title=${program.title}"
        )

        // Return the selected program URL to the caller
        setResult(RESULT_OK, Intent().apply {
            // The caller receives either the live channel URL or the built catchup URL under this
            // one key.
            putExtra("catchup_url", catchupUrl)
            putExtra("program_title", "${channel.name} - ${program.title}")
            putExtra("catchup_start_time", program.startTime)
            putExtra("catchup_end_time", program.endTime)
            putExtra("channel_logo", channel.logo)
            // Inverse of isLive, so the caller can tell the two URL kinds apart.
            putExtra("is_catchup", !isLive)
        })
        finish()
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        when (keyCode) {
            KeyEvent.KEYCODE_DPAD_UP -> {
                // At the top row the key is still consumed but nothing moves.
                if (selectedPos > 0) {
                    selectedPos--
                    recycler.adapter?.notifyDataSetChanged()
                    recycler.smoothScrollToPosition(selectedPos)
                }
                // Returning true stops the default focus handling from also moving through the
                // list.
                return true
            }
            KeyEvent.KEYCODE_DPAD_DOWN -> {
                if (selectedPos < programs.size - 1) {
                    selectedPos++
                    recycler.adapter?.notifyDataSetChanged()
                    recycler.smoothScrollToPosition(selectedPos)
                }
                return true
            }
            KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_ENTER -> {
                // Guards against an empty or unloaded list before indexing.
                if (selectedPos >= 0 && selectedPos < programs.size) {
                    playProgram(programs[selectedPos])
                }
                return true
            }
            KeyEvent.KEYCODE_BACK -> {
                // Back closes the list without setting a result.
                finish()
                return true
            }
        }
        // Other keys keep their normal behaviour.
        return super.onKeyDown(keyCode, event)
    }

    /**
     * As an inner class it reads the activity's programs and selectedPos directly, so
     * notifyDataSetChanged is the only hand-off needed after they change.
     */
    private inner class EpgAdapter : RecyclerView.Adapter<EpgViewHolder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): EpgViewHolder {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_epg_program, parent, false)
            return EpgViewHolder(view)
        }

        override fun getItemCount() = programs.size

        override fun onBindViewHolder(holder: EpgViewHolder, position: Int) {
            // A row is highlighted only when its position equals selectedPos.
            holder.bind(programs[position], position == selectedPos)
        }
    }

    private inner class EpgViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val txtTime: TextView = itemView.findViewById(R.id.txtProgramTime)
        private val txtStatus: TextView = itemView.findViewById(R.id.txtProgramStatus)
        private val txtTitle: TextView = itemView.findViewById(R.id.txtProgramTitle)

        fun bind(program: EpgProgram, isSelected: Boolean) {
            txtTime.text = program.getTimeRange()
            txtTitle.text = program.title

            // The live status wins over catchup; a program that is both shows only LIVE.
            val isCurrentProgram = program.isCurrentlyPlaying()
            val inCatchupWindow = CatchupHelper.isProgramInCatchupWindow(program, channel)

            if (isCurrentProgram) {
                txtStatus.text = "⚫ LIVE"
                txtStatus.setTextColor(Color.parseColor("#00FF00"))
                txtStatus.visibility = View.VISIBLE
            } else if (inCatchupWindow) {
                txtStatus.text = "⏪ CATCHUP"
                txtStatus.setTextColor(Color.parseColor("#FFAA00"))
                txtStatus.visibility = View.VISIBLE
            } else {
                // GONE also removes the label's space for programs that are neither live nor
                // replayable.
                txtStatus.visibility = View.GONE
            }

            // Highlight selected program
            if (isSelected) {
                // Both branches set every colour because recycled row views keep the last values
                // bound to them.
                itemView.setBackgroundColor(Color.parseColor("#4444FF"))
                txtTime.setTextColor(Color.WHITE)
                txtTitle.setTextColor(Color.WHITE)
            } else {
                itemView.setBackgroundColor(Color.TRANSPARENT)
                txtTime.setTextColor(Color.parseColor("#CCCCCC"))
                txtTitle.setTextColor(Color.parseColor("#CCCCCC"))
            }
        }
    }
}
