/*
 * Shows a programme guide as a grid for D-pad use: a list of channels built from the launching
 * intent, one row of programmes per channel, and an hour axis above that scrolls horizontally with
 * the rows. buildTimeAxis fixes the grid origin and the hour slots, and the programme rows
 * position each programme from that origin at HOUR_WIDTH_PX per hour. Key presses move
 * selectedChannelIndex and selectedProgramIndex, rebind the affected rows and then focus the
 * chosen programme view after the next layout pass. Picking a programme returns a live or catchup
 * stream URL to the caller through setResult and closes the activity.
 */
package at.minodor.castlauncher

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

class TimelineGridActivity : AppCompatActivity() {
    
    private lateinit var scrollTimeAxis: HorizontalScrollView
    private lateinit var scrollPrograms: HorizontalScrollView
    private lateinit var layoutTimeAxis: LinearLayout
    private lateinit var recyclerChannels: RecyclerView
    private lateinit var recyclerPrograms: RecyclerView
    private lateinit var txtCurrentTime: TextView
    
    /**
     * Filled once by loadChannels; its index is the adapter position in both recycler views, so
     * the channel list and programme rows stay aligned.
     */
    private val channels = mutableListOf<Channel>()
    /**
     * timeSlots.first() is the left edge of the grid (x = 0) that every programme margin and
     * scroll offset is measured from.
     */
    private val timeSlots = mutableListOf<Long>() // Timestamps for hours
    
    /**
     * One scale shared by the axis slots, programme widths, programme margins and both scroll
     * calculations; all of them must use this same value.
     */
    private val HOUR_WIDTH_PX = 300 // Width per hour in pixels
    /**
     * Overwritten by buildTimeAxis before any code reads it.
     */
    private var HOURS_PAST = 48 // Hours to look back (2 days default, expands if channels have more)
    private val HOURS_FUTURE = 12 // Hours to look forward
    
    /**
     * Adapter position of the highlighted channel in both lists, kept within 0 until channels.size
     * by the up and down keys.
     */
    private var selectedChannelIndex = 0
    /**
     * Index into the selected channel's filtered, start-sorted programme list, which is the same
     * order as that row's programViews.
     */
    private var selectedProgramIndex = 0
    /**
     * Set by focusProgramAt, cleared on channel change, and clicked by the centre or enter key.
     */
    private var focusedProgramView: View? = null
    private var focusColor = android.graphics.Color.parseColor("#58a6ff")
    
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_timeline_grid)
        
        // Initialize focus color
        val prefs = getSharedPreferences("CastLauncherPrefs", MODE_PRIVATE)
        val focusColorStr = prefs.getString("server_color_focus", "#58a6ff") ?: "#58a6ff"
        // A missing preference falls back to the default string; a stored value that parseColor
        // rejects throws and also falls back to the default colour.
        focusColor = try {
            android.graphics.Color.parseColor(focusColorStr)
        } catch (e: Exception) {
            android.graphics.Color.parseColor("#58a6ff")
        }
        
        scrollTimeAxis = findViewById(R.id.scrollTimeAxis)
        scrollPrograms = findViewById(R.id.scrollPrograms)
        layoutTimeAxis = findViewById(R.id.layoutTimeAxis)
        recyclerChannels = findViewById(R.id.recyclerChannels)
        recyclerPrograms = findViewById(R.id.recyclerPrograms)
        txtCurrentTime = findViewById(R.id.txtCurrentTime)
        
        // Load channels from intent
        loadChannels()
        
        // Build time axis
        buildTimeAxis()
        
        // Setup channel list with performance optimization
        recyclerChannels.layoutManager = LinearLayoutManager(this)
        recyclerPrograms.layoutManager = LinearLayoutManager(this)
        
        // Performance: fixed size, larger view cache, no animations
        recyclerChannels.setHasFixedSize(true)
        recyclerChannels.setItemViewCacheSize(20) // Cache more views
        recyclerChannels.itemAnimator = null // Disable animations for instant scrolling
        
        recyclerPrograms.setHasFixedSize(true)
        recyclerPrograms.setItemViewCacheSize(20)
        recyclerPrograms.itemAnimator = null // Disable animations for instant scrolling
        
        // Adapters are attached only after loadChannels and buildTimeAxis have run: programme rows
        // read channels and call timeSlots.first() and last(), which throw on an empty list.
        recyclerChannels.adapter = ChannelAdapter()
        recyclerPrograms.adapter = ProgramRowAdapter()
        
        // Sync horizontal scroll between time axis and programs
        scrollPrograms.setOnScrollChangeListener { _, scrollX, _, _, _ ->
            scrollTimeAxis.scrollTo(scrollX, 0)
        }
        
        // Update current time
        updateCurrentTime()
        
        // Scroll to current time
        scrollToCurrentTime()
        
        // Request focus on first program after layout is ready
        recyclerPrograms.post {
            // Posted so the first programme row exists as a view holder before focus is requested.
            requestProgramFocus()
        }
    }
    
    private fun loadChannels() {
        // The extras are parallel arrays indexed by channel; CHANNEL_NAMES alone sets the channel
        // count.
        val channelNames = intent.getStringArrayListExtra("CHANNEL_NAMES") ?: arrayListOf()
        val channelLogos = intent.getStringArrayListExtra("CHANNEL_LOGOS") ?: arrayListOf()
        val channelTvgIds = intent.getStringArrayListExtra("CHANNEL_TVG_IDS") ?: arrayListOf()
        val channelCatchupModes = intent.getStringArrayListExtra("CHANNEL_CATCHUP_MODES") ?: arrayListOf()
        val channelCatchupDays = intent.getIntArrayExtra("CHANNEL_CATCHUP_DAYS") ?: intArrayOf()
        val channelUrls = intent.getStringArrayListExtra("CHANNEL_URLS") ?: arrayListOf()
        
        // Build channels list from intent data
        for (i in channelNames.indices) {
            // Missing entries in shorter arrays become an empty URL, null logo, tvg-id and catchup
            // mode, and zero catchup days; blank strings are also stored as null.
            val channel = Channel(
                name = channelNames[i],
                url = channelUrls.getOrNull(i) ?: "",
                logo = channelLogos.getOrNull(i)?.takeIf { it.isNotBlank() },
                tvgId = channelTvgIds.getOrNull(i)?.takeIf { it.isNotBlank() },
                catchupMode = channelCatchupModes.getOrNull(i)?.takeIf { it.isNotBlank() },
                catchupDays = channelCatchupDays.getOrNull(i) ?: 0
            )
            channels.add(channel)
        }
        
        // Notify if no channels found
        if (channels.isEmpty()) {
            Toast.makeText(this, "Keine Sender gefunden", Toast.LENGTH_SHORT).show()
        }
    }
    
    private fun buildTimeAxis() {
        val now = System.currentTimeMillis()
        val calendar = Calendar.getInstance()
        calendar.timeInMillis = now
        
        // Look back at least 48 hours, more if a channel offers longer catchup
        val maxCatchupDays = channels.maxOfOrNull { it.catchupDays } ?: 2
        // With no channels the fallback of 2 days still gives 48; a channel with 7 catchup days
        // gives 168 hours of history.
        HOURS_PAST = maxOf(maxCatchupDays * 24, 48)
        
        // Truncating to the full hour after stepping back gives an origin on an hour boundary,
        // e.g. now 14:37 with 48 hours past gives 14:00 two days earlier.
        calendar.add(Calendar.HOUR_OF_DAY, -HOURS_PAST)
        calendar.set(Calendar.MINUTE, 0)
        calendar.set(Calendar.SECOND, 0)
        calendar.set(Calendar.MILLISECOND, 0)
        
        val hourFormat = SimpleDateFormat("HH:mm", Locale.GERMAN)
        val dateFormat = SimpleDateFormat("EEE dd.MM", Locale.GERMAN)
        var lastDate = ""
        
        // At least 48 + 12 = 60 slots, so timeSlots is never empty after this runs.
        val totalHours = HOURS_PAST + HOURS_FUTURE
        for (i in 0 until totalHours) {
            val timestamp = calendar.timeInMillis
            timeSlots.add(timestamp)
            
            val currentDate = dateFormat.format(Date(timestamp))
            val timeText = hourFormat.format(Date(timestamp))
            
            // Inflated without attaching so each slot gets a fixed HOUR_WIDTH_PX width, which
            // lines the axis up with the programme widths below it.
            val slotView = (LayoutInflater.from(this)
                .inflate(android.R.layout.simple_list_item_1, layoutTimeAxis, false) as TextView).apply {
                layoutParams = LinearLayout.LayoutParams(HOUR_WIDTH_PX, LinearLayout.LayoutParams.MATCH_PARENT)
                gravity = android.view.Gravity.CENTER
                setTextColor(android.graphics.Color.parseColor("#8b949e"))
                textSize = 12f
                
                // Show date when it changes
                if (currentDate != lastDate) {
                    // The first slot and every slot whose day differs from the previous slot show
                    // the date above the time.
                    text = "$currentDate\n$timeText"
                    lastDate = currentDate
                } else {
                    text = timeText
                }
            }
            
            layoutTimeAxis.addView(slotView)
            // The calendar advances one hour per slot, so slot i starts i hours after the origin.
            calendar.add(Calendar.HOUR_OF_DAY, 1)
        }
    }
    
    private fun updateCurrentTime() {
        val timeFormat = SimpleDateFormat("HH:mm", Locale.GERMAN)
        txtCurrentTime.text = timeFormat.format(Date())
    }
    
    private fun scrollToCurrentTime() {
        val now = System.currentTimeMillis()
        if (timeSlots.isEmpty()) return
        
        val startTime = timeSlots.first()
        // Example: origin 14:00 two days ago, now 14:37 gives about 48.62 hours, so scrollX is
        // about 14585 px.
        val hoursFromStart = (now - startTime) / (1000f * 60f * 60f)
        val scrollX = (HOUR_WIDTH_PX * hoursFromStart).toInt()
        
        scrollPrograms.post {
            // Posted so the scroll happens after layout; the axis follows through the scroll
            // listener set in onCreate.
            scrollPrograms.scrollTo(scrollX - 200, 0) // Offset to show current time more centered
        }
    }
    
    // D-Pad Navigation Handling
    override fun onKeyDown(keyCode: Int, event: android.view.KeyEvent?): Boolean {
        // Every handled key returns true so the event is consumed; other keys go to the default
        // handling.
        when (keyCode) {
            android.view.KeyEvent.KEYCODE_BACK -> {
                finish()
                return true
            }
            android.view.KeyEvent.KEYCODE_DPAD_UP -> {
                if (selectedChannelIndex > 0) {
                    // Both the old and new positions are rebound in both lists so the channel
                    // highlight moves, and the programme rows are rebuilt by bind.
                    val oldIndex = selectedChannelIndex
                    selectedChannelIndex--
                    selectedProgramIndex = 0 // Reset to first program
                    focusedProgramView = null
                    
                    // Update channel list
                    recyclerChannels.adapter?.notifyItemChanged(oldIndex)
                    recyclerChannels.adapter?.notifyItemChanged(selectedChannelIndex)
                    
                    // Update program rows
                    recyclerPrograms.adapter?.notifyItemChanged(oldIndex)
                    recyclerPrograms.adapter?.notifyItemChanged(selectedChannelIndex)
                    
                    // Scrolling brings the new row on screen so requestProgramFocus can find its
                    // view holder.
                    recyclerChannels.smoothScrollToPosition(selectedChannelIndex)
                    recyclerPrograms.smoothScrollToPosition(selectedChannelIndex)
                    
                    // Request focus on first program of new channel
                    requestProgramFocus()
                }
                return true
            }
            android.view.KeyEvent.KEYCODE_DPAD_DOWN -> {
                if (selectedChannelIndex < channels.size - 1) {
                    // Same steps as the up key, but bounded by the last channel index.
                    val oldIndex = selectedChannelIndex
                    selectedChannelIndex++
                    selectedProgramIndex = 0 // Reset to first program
                    focusedProgramView = null
                    
                    // Update channel list
                    recyclerChannels.adapter?.notifyItemChanged(oldIndex)
                    recyclerChannels.adapter?.notifyItemChanged(selectedChannelIndex)
                    
                    // Update program rows
                    recyclerPrograms.adapter?.notifyItemChanged(oldIndex)
                    recyclerPrograms.adapter?.notifyItemChanged(selectedChannelIndex)
                    
                    recyclerChannels.smoothScrollToPosition(selectedChannelIndex)
                    recyclerPrograms.smoothScrollToPosition(selectedChannelIndex)
                    
                    // Request focus on first program of new channel
                    requestProgramFocus()
                }
                return true
            }
            android.view.KeyEvent.KEYCODE_DPAD_LEFT -> {
                // Navigate to previous program
                val channel = channels.getOrNull(selectedChannelIndex) ?: return true
                // Channels without a tvg-id have no programme row, so the key is consumed without
                // any change.
                val tvgId = channel.tvgId ?: return true
                // Uses the same filter and sort as ProgramRowViewHolder.bind, so the clamped index
                // points at the matching view in programViews.
                val programs = EpgManager.getProgramsForChannel(tvgId)
                    .filter { it.startTime >= timeSlots.first() && it.startTime < timeSlots.last() }
                    .sortedBy { it.startTime }
                
                if (programs.isEmpty()) return true
                
                // Stays at 0 at the first programme.
                selectedProgramIndex = (selectedProgramIndex - 1).coerceAtLeast(0)
                requestProgramFocus()
                return true
            }
            android.view.KeyEvent.KEYCODE_DPAD_RIGHT -> {
                // Navigate to next program
                val channel = channels.getOrNull(selectedChannelIndex) ?: return true
                val tvgId = channel.tvgId ?: return true
                val programs = EpgManager.getProgramsForChannel(tvgId)
                    .filter { it.startTime >= timeSlots.first() && it.startTime < timeSlots.last() }
                    .sortedBy { it.startTime }
                
                if (programs.isEmpty()) return true
                
                // Clamped to the last programme, e.g. with 5 programmes the index stops at 4.
                selectedProgramIndex++
                if (selectedProgramIndex >= programs.size) {
                    selectedProgramIndex = programs.size - 1
                }
                requestProgramFocus()
                return true
            }
            // Does nothing when no programme view has been focused yet.
            android.view.KeyEvent.KEYCODE_DPAD_CENTER, android.view.KeyEvent.KEYCODE_ENTER -> {
                // Trigger click on focused program
                focusedProgramView?.performClick()
                return true
            }
        }
        return super.onKeyDown(keyCode, event)
    }
    
    private fun requestProgramFocus() {
        // Posted so rebinds and scrolls queued by the key handlers are applied before the holder
        // is looked up.
        recyclerPrograms.post {
            val viewHolder = recyclerPrograms.findViewHolderForAdapterPosition(selectedChannelIndex)
            // A row that is not laid out yet returns no holder, and then no focus change happens.
            if (viewHolder is ProgramRowViewHolder) {
                viewHolder.focusProgramAt(selectedProgramIndex)
            }
        }
    }
    
    // Channel Adapter
    private inner class ChannelAdapter : RecyclerView.Adapter<ChannelViewHolder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ChannelViewHolder {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_timeline_channel, parent, false)
            return ChannelViewHolder(view)
        }
        
        override fun getItemCount() = channels.size
        
        override fun onBindViewHolder(holder: ChannelViewHolder, position: Int) {
            // Only the row at selectedChannelIndex is drawn highlighted, so changing selection
            // needs both old and new rows rebound.
            holder.bind(channels[position], position == selectedChannelIndex)
        }
    }
    
    private inner class ChannelViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val imgLogo: ImageView = itemView.findViewById(R.id.imgChannelLogo)
        private val txtName: TextView = itemView.findViewById(R.id.txtChannelName)
        
        fun bind(channel: Channel, isSelected: Boolean) {
            txtName.text = channel.name
            
            if (!channel.logo.isNullOrBlank()) {
                // Logos are loaded at a fixed 120 by 80 size and cached on disk; channels without
                // a logo hide the image view.
                Glide.with(itemView.context)
                    .load(channel.logo)
                    .placeholder(android.R.drawable.ic_menu_gallery)
                    .override(120, 80) // Optimize: limit image size
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .into(imgLogo)
                imgLogo.visibility = View.VISIBLE
            } else {
                imgLogo.visibility = View.GONE
            }
            
            // Highlight selected channel with theme color
            if (isSelected) {
                itemView.setBackgroundColor(focusColor)
                txtName.setTextColor(android.graphics.Color.WHITE)
            } else {
                itemView.setBackgroundColor(android.graphics.Color.parseColor("#161b22"))
                txtName.setTextColor(android.graphics.Color.parseColor("#c9d1d9"))
            }
        }
    }
    
    // Program Row Adapter
    private inner class ProgramRowAdapter : RecyclerView.Adapter<ProgramRowViewHolder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ProgramRowViewHolder {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_timeline_program_row, parent, false)
            return ProgramRowViewHolder(view)
        }
        
        override fun getItemCount() = channels.size
        
        override fun onBindViewHolder(holder: ProgramRowViewHolder, position: Int) {
            holder.bind(channels[position])
        }
    }
    
    /**
     * Rebuilds one channel's programme row from EpgManager on each bind and keeps the created
     * views in order for index-based focusing.
     */
    inner class ProgramRowViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val container: LinearLayout = itemView.findViewById(R.id.layoutProgramRow)
        private val programViews = mutableListOf<View>()
        
        fun bind(channel: Channel) {
            // Holders are recycled between channels, so the previous channel's programme views are
            // removed first.
            container.removeAllViews()
            programViews.clear()
            
            val tvgId = channel.tvgId ?: return
            // Only programmes starting between the first slot and the last slot's start are shown;
            // a programme may still run past the end of the grid.
            val programs = EpgManager.getProgramsForChannel(tvgId)
                .filter { program ->
                    val programStart = program.startTime
                    programStart >= timeSlots.first() && programStart < timeSlots.last()
                }
                .sortedBy { it.startTime }
            
            // Each programme keeps its place on the time axis: the time before it that no programme
            // covers (guide data starting later, or a gap) becomes its left margin
            var coveredUntil = timeSlots.first()
            // Example: origin 10:00, programme 11:30 to 12:00 adds 300 * 5400000 / 3600000 = 450
            // px to its 2 px margin; a programme starting at 12:00 next adds 0; one starting
            // before the previous end gets a negative offset and overlaps it.
            for (program in programs) {
                val programView = createProgramView(program, channel)
                (programView.layoutParams as LinearLayout.LayoutParams).leftMargin += (HOUR_WIDTH_PX * (program.startTime - coveredUntil) / 3_600_000L).toInt()
                // The next offset is measured from this programme's end, because the views sit one
                // after another in a horizontal LinearLayout.
                coveredUntil = program.endTime
                container.addView(programView)
                programViews.add(programView)
            }
        }
        
        /**
         * Out-of-range indexes leave the old focus cleared and set no new one.
         */
        fun focusProgramAt(index: Int) {
            // Remove focus from previous
            focusedProgramView?.clearFocus()
            
            // focusedProgramView belongs to the activity, so focus moved in any row replaces it.
            val programView = programViews.getOrNull(index)
            if (programView != null) {
                programView.requestFocus()
                focusedProgramView = programView
                
                // Scroll to make it visible
                scrollPrograms.post {
                    // Posted so the view's left position is final; it is placed 200 px from the
                    // viewport's left edge, and smoothScrollTo keeps the result within range.
                    val scrollX = programView.left - 200
                    scrollPrograms.smoothScrollTo(scrollX, 0)
                }
            }
        }
        
        /**
         * Builds one programme cell whose width matches its duration and whose click or enter key
         * returns its stream through playProgram.
         */
        private fun createProgramView(program: EpgProgram, channel: Channel): View {
            // Inflated without a parent, so layout params are set explicitly below instead of
            // coming from the XML.
            val view = LayoutInflater.from(itemView.context)
                .inflate(R.layout.item_timeline_program, null)
            
            val txtTitle: TextView = view.findViewById(R.id.txtProgramTitle)
            val imgCatchupBadge: ImageView = view.findViewById(R.id.imgProgramCatchupBadge)
            
            // Calculate width based on duration
            val durationMs = program.endTime - program.startTime
            // Example: a 45 minute programme gives 0.75 hours, so widthPx is 225.
            val durationHours = durationMs / (1000f * 60f * 60f)
            val widthPx = (HOUR_WIDTH_PX * durationHours).toInt()
            
            val params = LinearLayout.LayoutParams(widthPx, LinearLayout.LayoutParams.MATCH_PARENT)
            params.setMargins(2, 4, 2, 4)
            view.layoutParams = params
            
            // Check if program is in the past and has catchup available
            val isInCatchupWindow = CatchupHelper.isProgramInCatchupWindow(program, channel)
            
            // The badge depends only on CatchupHelper's window check for this programme and
            // channel.
            if (isInCatchupWindow) {
                imgCatchupBadge.visibility = View.VISIBLE
            } else {
                imgCatchupBadge.visibility = View.GONE
            }
            
            txtTitle.text = program.title
            
            // Highlight current program
            if (program.isCurrentlyPlaying()) {
                // Green marks the programme airing when the row was bound; rows are not rebound as
                // time passes.
                view.setBackgroundColor(android.graphics.Color.parseColor("#238636"))
                txtTitle.setTextColor(android.graphics.Color.WHITE)
            } else {
                view.setBackgroundColor(android.graphics.Color.parseColor("#21262d"))
                txtTitle.setTextColor(android.graphics.Color.parseColor("#8b949e"))
            }
            
            // Make focusable for D-Pad navigation
            view.isFocusable = true
            // Needed so requestFocus in focusProgramAt takes effect on these views.
            view.isFocusableInTouchMode = true
            
            // Focus change visual feedback
            view.setOnFocusChangeListener { v, hasFocus ->
                if (hasFocus) {
                    // Use theme focus color with strong highlight
                    v.setBackgroundColor(focusColor)
                    txtTitle.setTextColor(android.graphics.Color.WHITE)
                } else {
                    // Restore original color
                    if (program.isCurrentlyPlaying()) {
                        // Whether the programme is live is checked again when focus is lost, so
                        // the restored colour reflects the current time.
                        v.setBackgroundColor(android.graphics.Color.parseColor("#238636"))
                        txtTitle.setTextColor(android.graphics.Color.WHITE)
                    } else {
                        v.setBackgroundColor(android.graphics.Color.parseColor("#21262d"))
                        txtTitle.setTextColor(android.graphics.Color.parseColor("#8b949e"))
                    }
                }
            }
            
            // Handler for both click and Enter key
            val playAction = {
                playProgram(channel, program)
            }
            
            // Clicks come from touch and from the activity's enter handling through performClick.
            view.setOnClickListener {
                playAction()
            }
            
            // Also handle Enter key / D-Pad center
            view.setOnKeyListener { v, keyCode, event ->
                if (event.action == android.view.KeyEvent.ACTION_DOWN) {
                    // Acting only on ACTION_DOWN starts playback once per key press instead of on
                    // both down and up.
                    when (keyCode) {
                        android.view.KeyEvent.KEYCODE_DPAD_CENTER,
                        android.view.KeyEvent.KEYCODE_ENTER -> {
                            playAction()
                            true
                        }
                        else -> false
                    }
                } else {
                    false
                }
            }
            
            return view
        }
    }
    
    /**
     * A programme airing now returns the channel's live URL; any other needs catchup support and a
     * URL built for its start and end times.
     */
    private fun playProgram(channel: Channel, program: EpgProgram) {
        val isLive = program.isCurrentlyPlaying()
        
        val streamUrl = if (isLive) {
            // Live stream
            channel.url
        } else {
            // Catchup stream
            if (!CatchupHelper.isCatchupAvailable(channel)) {
                // Returns without a result, so the activity stays open.
                Toast.makeText(this, "Catchup nicht verf\u00fcgbar", Toast.LENGTH_SHORT).show()
                return
            }
            // A null URL from the builder also returns without a result.
            CatchupHelper.buildCatchupUrl(channel, program.startTime, program.endTime)
                ?: run {
                    Toast.makeText(this, "Catchup URL Fehler", Toast.LENGTH_SHORT).show()
                    return
                }
        }
        
        // Show toast for feedback
        val message = if (isLive) "\u25b6 LIVE: ${program.title}" else "\u23ea CATCHUP: ${program.title}"
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
        
        // Return URL to the calling activity
        Log.d("TimelineGridActivity", "Returning result: startTime=${program.startTime}, endTime=${program.endTime}, isLive=$isLive, title=${program.title}")
        // The caller receives the URL together with the programme times, title, logo (possibly
        // null) and a catchup flag that is the inverse of isLive.
        val resultIntent = Intent().apply {
            putExtra("catchup_url", streamUrl)
            putExtra("program_title", "${channel.name} - ${program.title}")
            putExtra("catchup_start_time", program.startTime)
            putExtra("catchup_end_time", program.endTime)
            putExtra("channel_logo", channel.logo)
            putExtra("is_catchup", !isLive)
        }
        // The result must be set before finish so the caller receives it.
        setResult(RESULT_OK, resultIntent)
        finish()
    }
}
