/*
 * Walks a TV device through setup: choose a server, name the room, register the device over HTTP,
 * store the result in shared preferences and start TvActivity. onCreate builds the whole view tree
 * in code, fills it from an earlier provisioning if one is stored, then starts local server
 * discovery. The room section and Save button appear only after a connection step succeeds: a
 * local server is found and its setup info loaded, or the external server accepts a four-character
 * token. saveAndRegister then derives the room key and cast name and posts them; on success it
 * writes preferences and per-device config. Network calls run on Dispatchers.IO from a main-thread
 * coroutine scope that onDestroy cancels.
 */
package at.minodor.castlauncher

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.text.Editable
import android.text.InputFilter
import android.text.InputType
import android.text.TextWatcher
import android.util.Log
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

/**
 * Setup activity for new devices.
 * Pre-fills a previous provisioning if one is stored.
 * User names the TV, room number is optional (for Hotels), room selected from dropdown.
 */
class SetupActivity : AppCompatActivity() {

    /**
     * Preference keys written by saveAndRegister and read by loadPreviousProvisioning.
     * EXTRA_FROM_ADMIN is an intent extra: when it is true, a cancel button is added and Back
     * closes the screen.
     */
    companion object {
        private const val TAG = "SetupActivity"
        const val KEY_SERVER_MODE = "server_mode"
        const val KEY_CUSTOMER_TOKEN = "customer_token"
        const val KEY_SETUP_COMPLETED = "setup_completed"
        const val EXTRA_FROM_ADMIN = "from_admin"
    }

    /**
     * Coroutines start on the main thread so they can touch views after their
     * withContext(Dispatchers.IO) calls. SupervisorJob keeps one failed job from cancelling the
     * others, and onDestroy cancels the whole scope.
     */
    private val scope = CoroutineScope(Dispatchers.Main + SupervisorJob())

    private lateinit var layoutSetup: LinearLayout
    private lateinit var layoutLocalServer: LinearLayout
    private lateinit var layoutExternServer: LinearLayout
    private lateinit var progressBar: ProgressBar
    private lateinit var spinnerServerMode: Spinner
    private lateinit var editRoomNumber: EditText
    private lateinit var editCustomTvName: EditText
    private lateinit var spinnerRoom: Spinner
    private lateinit var layoutCustomName: LinearLayout
    private lateinit var editToken: EditText
    private lateinit var txtCustomerInfo: TextView
    private lateinit var txtLocalServerInfo: TextView
    private lateinit var txtCastNamePreview: TextView
    private lateinit var btnValidateToken: Button
    private lateinit var btnSearchLocal: Button
    private lateinit var btnSave: Button

    /**
     * Customer folder sent with registration. It is replaced by a saved folder or a validated
     * token's folder, both with a leading kunden/ removed, or by the local setup info's client
     * value.
     */
    private var customerFolder: String = "musterkunde"
    /**
     * Last discovery result, whatever its type; the local continue button and local-mode
     * registration read it.
     */
    private var discoveredServer: ServerDiscovery.DiscoveryResult? = null
    /**
     * Set from a local discovery result or from externalServer(); only the local continue button
     * passes it on, to loadSetupInfo.
     */
    private var serverUrl: String = ""
    /**
     * Mirrors the server mode spinner, where position 0 is local. It picks the registration
     * server, decides whether a token is sent, and sets the server mode that saveAndRegister
     * stores.
     */
    private var isLocalServer: Boolean = true

    // Room options: key -> display name
    private val roomOptions = linkedMapOf(
        "wohnzimmer" to "Wohnzimmer",
        "kueche" to "Küche",
        "schlafzimmer" to "Schlafzimmer",
        "schlafzimmer-eltern" to "Schlafzimmer Eltern",
        "schlafzimmer-kinder" to "Schlafzimmer Kinder",
        "kinderzimmer" to "Kinderzimmer",
        "kinderzimmer-2" to "Kinderzimmer 2",
        "buero" to "Büro",
        "keller" to "Keller",
        "garage" to "Garage",
        "gaestezimmer" to "Gästezimmer",
        "custom" to "Eigener Name..."
    )

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The views must exist before loadPreviousProvisioning writes into them; touching a
        // lateinit view earlier would throw.
        val mainLayout = createLayout()
        setContentView(mainLayout)

        // Load previous provisioning if available
        loadPreviousProvisioning()

        // By default show local server search
        updateServerModeUI()
        // Discovery runs in either mode. Its result only updates the local section text,
        // discoveredServer and, when a local server answers, serverUrl.
        searchLocalServer()
    }

    /**
     * Restores the form from the last saved provisioning so setup can be repeated without entering
     * everything again. It sets the server mode, token, folder, room number and room selection
     * directly on the views, then posts the step that reveals the setup section.
     */
    private fun loadPreviousProvisioning() {
        val prefs = getPrefs(this)
        val savedServerMode = prefs.getString(KEY_SERVER_MODE, null)
        val savedToken = prefs.getString(KEY_CUSTOMER_TOKEN, null)
        val savedRoomId = prefs.getString("room_id", null)
        val savedRoomNumber = prefs.getString("room_number", null)
        val savedFolder = prefs.getString("customer_folder", null)

        // A saved room_id is taken as the sign of an earlier provisioning; without one the form
        // keeps its defaults.
        if (savedRoomId.isNullOrEmpty()) return

        // The log records only whether a token exists, never its value.
        Log.i(TAG, "Loading previous provisioning: roomId=$savedRoomId, roomNumber=$savedRoomNumber, folder=$savedFolder, token=${if (savedToken.isNullOrEmpty()) "none" else "***"}")

        // Set server mode
        val isExternal = savedServerMode == "extern" || savedServerMode == "external"
        // Both extern, which saveAndRegister writes, and external count as external mode; any
        // other value, or none, means local.
        if (isExternal) {
            // The spinner's first callback later reports this position. isLocalServer is set to
            // match, so that callback causes no reset.
            spinnerServerMode.setSelection(1)
            isLocalServer = false
            if (!savedToken.isNullOrEmpty()) {
                editToken.setText(savedToken)
            }
            // The token is only pre-filled, not checked again; external registration sends
            // whatever editToken holds.
            serverUrl = externalServer()
        } else {
            spinnerServerMode.setSelection(0)
            isLocalServer = true
            // Local server will be re-discovered
        }
        // The shown setup section can be saved at once, in either mode, with the saved customer
        if (!savedFolder.isNullOrEmpty()) {
            // For example kunden/abc becomes abc; a folder without the prefix is kept as is.
            customerFolder = savedFolder.removePrefix("kunden/")
        }

        // Parse room ID (might carry a numeric prefix like "1-roomId", or just "roomId")
        val roomKey = if (savedRoomId.contains("-") && savedRoomId.first().isDigit()) {
            // Format: "1-wohnzimmer" -> "wohnzimmer"
            val parts = savedRoomId.split("-", limit = 2)
            // Only IDs that start with a digit and contain a dash are split, and only once.
            // 1-wohnzimmer gives wohnzimmer and 2-schlafzimmer-eltern gives schlafzimmer-eltern.
            // Plain schlafzimmer-eltern starts with a letter and stays whole.
            if (parts.size > 1) parts[1] else savedRoomId
        } else {
            savedRoomId
        }

        // Set room number
        if (!savedRoomNumber.isNullOrEmpty()) {
            editRoomNumber.setText(savedRoomNumber)
        }

        // Find and select room in spinner
        val roomKeys = roomOptions.keys.toList()
        // The index is valid for the spinner because its items are roomOptions values in the same
        // insertion order.
        val roomIndex = roomKeys.indexOf(roomKey)
        if (roomIndex >= 0) {
            spinnerRoom.setSelection(roomIndex)
        } else {
            // Custom room - select "Eigener Name..." and populate
            val customIndex = roomKeys.indexOf("custom")
            // A key not in roomOptions, such as one derived from a custom name, selects the custom
            // entry and refills the name field.
            if (customIndex >= 0) {
                spinnerRoom.setSelection(customIndex)
                // Posted so the field is filled and shown after the current setup work. The room
                // spinner's own selection callback for custom also makes the field visible.
                spinnerRoom.post {
                    layoutCustomName.visibility = View.VISIBLE
                    // Try to extract custom name from cast name
                    val savedCastName = prefs.getString("cast_name", null)
                    if (!savedCastName.isNullOrEmpty()) {
                        // Remove room number prefix if present
                        val customName = if (!savedRoomNumber.isNullOrEmpty() && savedCastName.startsWith("$savedRoomNumber ")) {
                            // For example, cast_name 101 Mein TV with room number 101 gives Mein
                            // TV, so the preview does not repeat the number.
                            savedCastName.removePrefix("$savedRoomNumber ")
                        } else {
                            savedCastName
                        }
                        editCustomTvName.setText(customName)
                    } else {
                        // With no saved cast name, the room key stands in as the name, for example
                        // mein-raum.
                        editCustomTvName.setText(roomKey)
                    }
                }
            }
        }

        // Show setup section and update preview
        spinnerServerMode.post {
            // Posted so it runs after onCreate has called updateServerModeUI, which hides the
            // setup section; called directly, the section would be hidden again at once. The
            // restored form can thus be saved without a new connection step.
            showSetupSection()
        }
    }

    /**
     * Builds every view in code in display order: title, progress bar, server mode, local section,
     * external section, setup section, Save and an optional cancel button. Every lateinit view
     * field is assigned here.
     */
    private fun createLayout(): ScrollView {
        val scrollView = ScrollView(this).apply {
            setBackgroundColor(0xFF0D1117.toInt())
            isFillViewport = true
        }

        val mainLayout = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(60, 40, 60, 40)
        }

        // Title
        val title = TextView(this).apply {
            text = "CastLauncher Setup"
            textSize = 28f
            setTextColor(Color.WHITE)
            gravity = Gravity.CENTER
            setPadding(0, 0, 0, 40)
        }
        mainLayout.addView(title)

        // Progress bar (hidden)
        progressBar = ProgressBar(this).apply {
            visibility = View.GONE
        }
        mainLayout.addView(progressBar)

        // === SERVER MODE SELECTION ===
        val lblServerMode = TextView(this).apply {
            text = "Server-Verbindung:"
            textSize = 18f
            setTextColor(0xFFC9D1D9.toInt())
            setPadding(0, 20, 0, 10)
        }
        mainLayout.addView(lblServerMode)

        // Position 0 is local and 1 is external; loadPreviousProvisioning and updateServerModeUI
        // rely on these positions.
        spinnerServerMode = Spinner(this).apply {
            val items = listOf("Lokal (automatisch)", "Extern (cast.example)")
            val adapter = ArrayAdapter(this@SetupActivity, android.R.layout.simple_spinner_dropdown_item, items)
            this.adapter = adapter
            setBackgroundColor(0xFF21262D.toInt())
            setPadding(20, 20, 20, 20)
            onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                    (view as? TextView)?.setTextColor(Color.WHITE)
                    // Only a change of mode resets the sections: the first layout reports the
                    // pre-filled selection too, after a pre-filled setup section was shown
                    if ((position == 0) != isLocalServer) updateServerModeUI()
                }
                override fun onNothingSelected(parent: AdapterView<*>?) {}
            }
        }
        mainLayout.addView(spinnerServerMode)

        // === LOCAL SERVER SECTION ===
        layoutLocalServer = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(0, 20, 0, 0)
        }

        txtLocalServerInfo = TextView(this).apply {
            text = "Suche lokalen Server..."
            textSize = 14f
            setTextColor(0xFF8B949E.toInt())
            setPadding(0, 10, 0, 10)
        }
        layoutLocalServer.addView(txtLocalServerInfo)

        btnSearchLocal = Button(this).apply {
            text = "Erneut suchen"
            setOnClickListener { searchLocalServer() }
        }
        layoutLocalServer.addView(btnSearchLocal)

        // Proceeds only when the last discovery reported a local server; a failed or non-local
        // result gives the toast instead.
        val btnLocalContinue = Button(this).apply {
            text = "Weiter mit lokalem Server"
            setOnClickListener {
                if (discoveredServer?.serverType == "local") {
                    // Server already found, proceed
                    loadSetupInfo(serverUrl)
                } else {
                    Toast.makeText(this@SetupActivity, "Kein lokaler Server gefunden", Toast.LENGTH_SHORT).show()
                }
            }
        }
        layoutLocalServer.addView(btnLocalContinue)

        mainLayout.addView(layoutLocalServer)

        // === EXTERNAL SERVER SECTION ===
        layoutExternServer = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(0, 20, 0, 0)
            visibility = View.GONE
        }

        val lblToken = TextView(this).apply {
            text = "Kunden-Token (4-stellig):"
            textSize = 16f
            setTextColor(0xFFC9D1D9.toInt())
            setPadding(0, 0, 0, 10)
        }
        layoutExternServer.addView(lblToken)

        // Not focusable or clickable, so a remote cannot edit it in place. Its text comes from the
        // token dialog or from a restored provisioning.
        editToken = EditText(this).apply {
            hint = "Token eingeben..."
            textSize = 24f
            setTextColor(Color.WHITE)
            setHintTextColor(0xFF6E7681.toInt())
            setBackgroundColor(0xFF21262D.toInt())
            setPadding(30, 25, 30, 25)
            gravity = Gravity.CENTER
            isFocusable = false
            isClickable = false
        }
        layoutExternServer.addView(editToken)

        val btnEnterToken = Button(this).apply {
            text = "Token eingeben"
            textSize = 18f
            setOnClickListener { showTokenInputDialog() }
        }
        layoutExternServer.addView(btnEnterToken)

        btnValidateToken = Button(this).apply {
            text = "Token prüfen"
            setOnClickListener { validateToken() }
        }
        layoutExternServer.addView(btnValidateToken)

        txtCustomerInfo = TextView(this).apply {
            text = ""
            textSize = 14f
            setTextColor(0xFF3FB950.toInt())
            setPadding(0, 10, 0, 0)
            visibility = View.GONE
        }
        layoutExternServer.addView(txtCustomerInfo)

        mainLayout.addView(layoutExternServer)

        // === SETUP SECTION (Number + Room) ===
        layoutSetup = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(0, 30, 0, 0)
            visibility = View.GONE
        }

        // Room Number (optional - for Hotels)
        val lblRoomNumber = TextView(this).apply {
            text = "Zimmernummer (optional, für Hotels):"
            textSize = 16f
            setTextColor(0xFF8B949E.toInt())
            setPadding(0, 0, 0, 5)
        }
        layoutSetup.addView(lblRoomNumber)

        // Editable in place by touch, while a remote's OK key opens a dialog instead.
        editRoomNumber = EditText(this).apply {
            hint = "z.B. 101, 205... (OK zum Bearbeiten)"
            textSize = 18f
            setTextColor(Color.WHITE)
            setHintTextColor(0xFF6E7681.toInt())
            setBackgroundColor(0xFF21262D.toInt())
            setPadding(20, 20, 20, 20)
            isSingleLine = true
            isFocusable = true
            isFocusableInTouchMode = true

            // TV: Dialog zum Bearbeiten beim Klick auf "OK"
            setOnKeyListener { _, keyCode, event ->
                if (event.action == KeyEvent.ACTION_DOWN &&
                    (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER)) {
                    // On key-down of centre or Enter, the dialog opens with the current text and
                    // the key is consumed. Other keys fall through to normal handling.
                    showTextInputDialog("Zimmernummer", text.toString()) { newValue ->
                        setText(newValue)
                        updateCastNamePreview()
                    }
                    true
                } else {
                    false
                }
            }

            // Updates the preview on every change, including setText from the dialog or from a
            // restored provisioning.
            addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
                override fun afterTextChanged(s: Editable?) {
                    updateCastNamePreview()
                }
            })
            // Focus only changes the background, which marks the field a remote has reached.
            setOnFocusChangeListener { v, hasFocus ->
                v.setBackgroundColor(if (hasFocus) 0xFF30363D.toInt() else 0xFF21262D.toInt())
            }
        }
        layoutSetup.addView(editRoomNumber)

        // Room Selection (dropdown with "Eigener Name..." option)
        val lblRoom = TextView(this).apply {
            text = "Raum auswählen:"
            textSize = 18f
            setTextColor(0xFFC9D1D9.toInt())
            setPadding(0, 20, 0, 10)
        }
        layoutSetup.addView(lblRoom)

        // Items are roomOptions values in insertion order, so a spinner position maps to a key by
        // its index in roomOptions.keys.
        spinnerRoom = Spinner(this).apply {
            val items = roomOptions.values.toList()
            val adapter = ArrayAdapter(this@SetupActivity, android.R.layout.simple_spinner_dropdown_item, items)
            this.adapter = adapter
            setBackgroundColor(0xFF21262D.toInt())
            setPadding(20, 20, 20, 20)
            onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                    (view as? TextView)?.setTextColor(Color.WHITE)
                    val selectedKey = roomOptions.keys.toList()[position]
                    // Show/hide custom name field
                    if (::layoutCustomName.isInitialized) {
                        // layoutCustomName is created after this spinner in createLayout, so the
                        // check guards against a callback that arrives before it exists.
                        layoutCustomName.visibility = if (selectedKey == "custom") View.VISIBLE else View.GONE
                    }
                    updateCastNamePreview()
                }
                override fun onNothingSelected(parent: AdapterView<*>?) {}
            }
        }
        layoutSetup.addView(spinnerRoom)

        // Custom TV name field (hidden by default, shown when "custom" is selected)
        layoutCustomName = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            visibility = View.GONE
            setPadding(0, 15, 0, 0)
        }

        val lblCustom = TextView(this).apply {
            text = "Eigener Name:"
            textSize = 16f
            setTextColor(0xFF8B949E.toInt())
            setPadding(0, 0, 0, 5)
        }
        layoutCustomName.addView(lblCustom)

        editCustomTvName = EditText(this).apply {
            hint = "z.B. Büro, Gästezimmer... (OK zum Bearbeiten)"
            textSize = 18f
            setTextColor(Color.WHITE)
            setHintTextColor(0xFF6E7681.toInt())
            setBackgroundColor(0xFF21262D.toInt())
            setPadding(20, 20, 20, 20)
            isSingleLine = true
            isFocusable = true
            isFocusableInTouchMode = true

            // TV: Dialog zum Bearbeiten beim Klick auf "OK"
            setOnKeyListener { _, keyCode, event ->
                if (event.action == KeyEvent.ACTION_DOWN &&
                    (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER)) {
                    showTextInputDialog("Eigener Raumname", text.toString()) { newValue ->
                        setText(newValue)
                        updateCastNamePreview()
                    }
                    true
                } else {
                    false
                }
            }

            addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
                override fun afterTextChanged(s: Editable?) {
                    updateCastNamePreview()
                }
            })
            setOnFocusChangeListener { v, hasFocus ->
                v.setBackgroundColor(if (hasFocus) 0xFF30363D.toInt() else 0xFF21262D.toInt())
            }
        }
        layoutCustomName.addView(editCustomTvName)
        layoutSetup.addView(layoutCustomName)

        // Cast Name Preview
        val lblPreview = TextView(this).apply {
            text = "Cast-Name:"
            textSize = 16f
            setTextColor(0xFF8B949E.toInt())
            setPadding(0, 30, 0, 5)
        }
        layoutSetup.addView(lblPreview)

        txtCastNamePreview = TextView(this).apply {
            // Placeholder until showSetupSection calls updateCastNamePreview.
            text = "1 TV-Sleeping"
            textSize = 24f
            setTextColor(0xFF3FB950.toInt())
            setPadding(0, 0, 0, 20)
        }
        layoutSetup.addView(txtCastNamePreview)

        mainLayout.addView(layoutSetup)

        // Save button (hidden initially)
        btnSave = Button(this).apply {
            text = "Speichern & Starten"
            textSize = 18f
            setPadding(40, 30, 40, 30)
            visibility = View.GONE
            setOnClickListener { saveAndRegister() }
        }
        mainLayout.addView(btnSave, LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        ).apply { topMargin = 40 })

        // Cancel button (if launched from admin)
        if (intent.getBooleanExtra(EXTRA_FROM_ADMIN, false)) {
            // Added only when opened with EXTRA_FROM_ADMIN; otherwise the screen has no cancel
            // button and Back is swallowed.
            val btnCancel = Button(this).apply {
                text = "Abbrechen"
                setOnClickListener { finish() }
            }
            mainLayout.addView(btnCancel, LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ).apply { topMargin = 20 })
        }

        scrollView.addView(mainLayout)
        return scrollView
    }

    /**
     * Switches sections to match the mode spinner and hides the room section and Save, so a mode
     * change always needs a new connection step.
     */
    private fun updateServerModeUI() {
        val selectedMode = spinnerServerMode.selectedItemPosition
        isLocalServer = selectedMode == 0

        layoutLocalServer.visibility = if (isLocalServer) View.VISIBLE else View.GONE
        layoutExternServer.visibility = if (isLocalServer) View.GONE else View.VISIBLE

        // Hide setup section until connection established
        layoutSetup.visibility = View.GONE
        btnSave.visibility = View.GONE
    }

    /**
     * The only place that reveals the room section and Save. It is reached after loading setup
     * info, after a token is accepted, or after a restored provisioning.
     */
    private fun showSetupSection() {
        layoutSetup.visibility = View.VISIBLE
        btnSave.visibility = View.VISIBLE
        updateCastNamePreview()
    }

    /**
     * Builds the cast name shown to the user by the same rule saveAndRegister uses: an optional
     * room number, a space, then the room name.
     */
    private fun updateCastNamePreview() {
        val roomKeys = roomOptions.keys.toList()
        // A spinner with no selection reports INVALID_POSITION (-1), which falls back to
        // wohnzimmer.
        val selectedKey = roomKeys.getOrElse(spinnerRoom.selectedItemPosition) { "wohnzimmer" }

        val roomName = if (selectedKey == "custom") {
            // These guards let text watchers and spinner callbacks call this before every view is
            // created.
            val customName = if (::editCustomTvName.isInitialized) {
                editCustomTvName.text.toString().trim()
            } else ""
            // An empty custom name shows ... here only; saveAndRegister refuses it.
            customName.ifEmpty { "..." }
        } else {
            roomOptions[selectedKey] ?: "Wohnzimmer"
        }

        val roomNumber = if (::editRoomNumber.isInitialized) editRoomNumber.text.toString().trim() else ""

        // For example, number 205 and Büro give 205 Büro; no number gives Büro.
        txtCastNamePreview.text = if (roomNumber.isNotEmpty()) {
            "$roomNumber $roomName"
        } else {
            roomName
        }
    }

    /**
     * Runs ServerDiscovery off the main thread and reports the outcome in the local section.
     */
    private fun searchLocalServer() {
        txtLocalServerInfo.text = "Suche lokalen Server..."
        txtLocalServerInfo.setTextColor(0xFF8B949E.toInt())
        progressBar.visibility = View.VISIBLE
        // Disabled while searching so repeated presses do not start parallel searches; both the
        // result path and the catch re-enable it.
        btnSearchLocal.isEnabled = false

        scope.launch {
            try {
                val result = withContext(Dispatchers.IO) {
                    ServerDiscovery.discoverServer(this@SetupActivity)
                }

                // Stored whatever its type, so the continue button and local registration see the
                // latest result.
                discoveredServer = result
                progressBar.visibility = View.GONE
                btnSearchLocal.isEnabled = true

                if (result.serverType == "local") {
                    serverUrl = result.serverUrl
                    // hotelName is shown when present, and the server URL otherwise.
                    val hostname = result.hotelName ?: result.serverUrl
                    txtLocalServerInfo.text = "Gefunden: $hostname\n\nWähle oben 'Lokal' und klicke 'Weiter'"
                    txtLocalServerInfo.setTextColor(0xFF3FB950.toInt())
                } else {
                    txtLocalServerInfo.text = "Kein lokaler Server gefunden\n\nWähle oben 'Extern' für Token-Eingabe"
                    txtLocalServerInfo.setTextColor(0xFFF85149.toInt())
                }
            } catch (e: Exception) {
                progressBar.visibility = View.GONE
                btnSearchLocal.isEnabled = true
                txtLocalServerInfo.text = "Fehler: ${e.message}"
                txtLocalServerInfo.setTextColor(0xFFF85149.toInt())
                Log.e(TAG, "Server discovery error", e)
            }
        }
    }

    /**
     * Fetches the local server's setup info to learn the customer folder, then shows the room
     * section. A response whose success is false leaves the section hidden with no message. A
     * failed request or an unparsable body shows the section with the current folder.
     */
    private fun loadSetupInfo(serverUrl: String) {
        scope.launch {
            try {
                val info = withContext(Dispatchers.IO) {
                    fetchSetupInfo(serverUrl)
                }

                val json = JSONObject(info)
                if (json.optBoolean("success", false)) {
                    // A missing client falls back to musterkunde, not to the current
                    // customerFolder.
                    customerFolder = json.optString("client", "musterkunde")
                    showSetupSection()
                }
            } catch (e: Exception) {
                Log.e(TAG, "Error loading setup info", e)
                // Continue anyway with defaults
                showSetupSection()
            }
        }
    }

    /**
     * Show a dialog for entering the token - better TV remote support.
     */
    private fun showTokenInputDialog() {
        // Opens a dialog for the customer token, since editToken itself takes no input.
        val input = EditText(this).apply {
            hint = "z.B. abcd"
            textSize = 28f
            setTextColor(Color.WHITE)
            setHintTextColor(0xFF6E7681.toInt())
            setBackgroundColor(0xFF21262D.toInt())
            setPadding(40, 30, 40, 30)
            gravity = Gravity.CENTER
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
            // Allows at most four characters and upper-cases them while typing. OK lowercases
            // them, so abcd and ABCD both end as abcd.
            filters = arrayOf(
                InputFilter.LengthFilter(4),
                InputFilter.AllCaps()
            )
            isFocusable = true
            isFocusableInTouchMode = true
        }

        // Pre-fill with current value if any
        val currentToken = editToken.text.toString()
        // Resumes from the current token, with the cursor at its end.
        if (currentToken.isNotEmpty() && currentToken != "Token eingeben...") {
            input.setText(currentToken)
            input.setSelection(currentToken.length)
        }

        val dialog = AlertDialog.Builder(this, android.R.style.Theme_Material_Dialog_Alert)
            .setTitle("Kunden-Token eingeben")
            .setMessage("Bitte den 4-stelligen Token eingeben:")
            .setView(input)
            .setPositiveButton("OK") { _, _ ->
                val token = input.text.toString().lowercase().trim()
                // Empty input keeps the previous token; validation waits for the Token prüfen
                // button.
                if (token.isNotEmpty()) {
                    editToken.setText(token)
                    // Don't auto-validate, let user click button
                }
            }
            .setNegativeButton("Abbrechen", null)
            .create()

        // Takes focus first, then asks for the soft keyboard 200 ms later, once the dialog window
        // is showing. SHOW_IMPLICIT marks the request as not made explicitly by the user.
        dialog.setOnShowListener {
            input.requestFocus()
            input.postDelayed({
                val imm = getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
                imm.showSoftInput(input, InputMethodManager.SHOW_IMPLICIT)
            }, 200)
        }

        dialog.show()
    }

    /**
     * Show a generic text input dialog for better TV remote support.
     */
    private fun showTextInputDialog(title: String, currentValue: String, onOk: (String) -> Unit) {
        // A generic form of the token dialog for the room number and custom name, with no length
        // or case filters. OK passes the trimmed text to onOk; Cancel does nothing.
        val input = EditText(this).apply {
            hint = "Text eingeben..."
            textSize = 22f
            setTextColor(Color.WHITE)
            setHintTextColor(0xFF6E7681.toInt())
            setBackgroundColor(0xFF21262D.toInt())
            setPadding(40, 30, 40, 30)
            gravity = Gravity.CENTER
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
            isFocusable = true
            isFocusableInTouchMode = true
        }

        // Pre-fill with current value
        input.setText(currentValue)
        if (currentValue.isNotEmpty()) {
            input.setSelection(currentValue.length)
        }

        val dialog = AlertDialog.Builder(this, android.R.style.Theme_Material_Dialog_Alert)
            .setTitle(title)
            .setView(input)
            .setPositiveButton("OK") { _, _ ->
                onOk(input.text.toString().trim())
            }
            .setNegativeButton("Abbrechen", null)
            .create()

        dialog.setOnShowListener {
            input.requestFocus()
            input.postDelayed({
                val imm = getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
                imm.showSoftInput(input, InputMethodManager.SHOW_IMPLICIT)
            }, 200)
        }

        dialog.show()
    }

    /**
     * Checks the token against the external server. If it is accepted, this takes the customer's
     * folder, shows the customer name and reveals the room section.
     */
    private fun validateToken() {
        val token = editToken.text.toString().lowercase().trim()
        // Checked after lowercasing and trimming: ab12 passes, while abc or an empty field gives
        // the toast and sends no request.
        if (token.length != 4) {
            Toast.makeText(this, "Token muss 4 Zeichen haben", Toast.LENGTH_SHORT).show()
            return
        }

        progressBar.visibility = View.VISIBLE
        btnValidateToken.isEnabled = false

        scope.launch {
            try {
                val (code, response) = withContext(Dispatchers.IO) {
                    checkToken(token)
                }

                progressBar.visibility = View.GONE
                btnValidateToken.isEnabled = true

                // Any status but 200, including error bodies read by request, shows a generic
                // invalid-token message.
                if (code == HttpURLConnection.HTTP_OK) {
                    val json = JSONObject(response)
                    if (json.optBoolean("success", false)) {
                        // getJSONObject and getString throw when customer, folder or name is
                        // missing; the catch below then shows the exception message.
                        val customer = json.getJSONObject("customer")
                        val folder = customer.getString("folder")
                        // serverUrl switches to the external server here, after the token is
                        // accepted.
                        customerFolder = folder.removePrefix("kunden/")
                        serverUrl = externalServer()

                        txtCustomerInfo.text = customer.getString("name")
                        txtCustomerInfo.setTextColor(0xFF3FB950.toInt())
                        txtCustomerInfo.visibility = View.VISIBLE

                        // Show setup section
                        showSetupSection()
                    } else {
                        txtCustomerInfo.text = json.optString("error", "Unbekannter Fehler")
                        txtCustomerInfo.setTextColor(0xFFF85149.toInt())
                        txtCustomerInfo.visibility = View.VISIBLE
                    }
                } else {
                    txtCustomerInfo.text = "Ungültiger Token"
                    txtCustomerInfo.setTextColor(0xFFF85149.toInt())
                    txtCustomerInfo.visibility = View.VISIBLE
                }
            } catch (e: Exception) {
                progressBar.visibility = View.GONE
                btnValidateToken.isEnabled = true
                txtCustomerInfo.text = "Fehler: ${e.message}"
                txtCustomerInfo.setTextColor(0xFFF85149.toInt())
                txtCustomerInfo.visibility = View.VISIBLE
                Log.e(TAG, "Token validation error", e)
            }
        }
    }

    /**
     * Validates the room choice, builds the room key and cast name, and registers the device. On
     * success it stores the provisioning, applies device config and replaces this task with
     * TvActivity.
     */
    private fun saveAndRegister() {
        val roomKeys = roomOptions.keys.toList()
        val selectedKey = roomKeys.getOrElse(spinnerRoom.selectedItemPosition) { "wohnzimmer" }

        // Get room name (custom or predefined)
        val roomName: String
        val roomKey: String

        if (selectedKey == "custom") {
            val customName = editCustomTvName.text.toString().trim()
            if (customName.isEmpty()) {
                Toast.makeText(this, "Bitte einen Namen eingeben", Toast.LENGTH_SHORT).show()
                return
            }
            // The key is the custom name lowercased, with umlauts and ß spelled out, each run of
            // other characters turned into one dash, and dashes trimmed from both ends. For
            // example, Gäste Büro 2 gives gaeste-buero-2.
            roomName = customName
            // Generate roomKey from custom name
            roomKey = customName.lowercase()
                .replace("ä", "ae").replace("ö", "oe").replace("ü", "ue").replace("ß", "ss")
                .replace(Regex("[^a-z0-9]+"), "-")
                .trim('-')
        } else {
            // Predefined rooms use their key and display name unchanged.
            roomName = roomOptions[selectedKey] ?: "Wohnzimmer"
            roomKey = selectedKey
        }

        val roomNumber = editRoomNumber.text.toString().trim()
        // Same rule as updateCastNamePreview: 101 and Küche give 101 Küche.
        val castName = if (roomNumber.isNotEmpty()) "$roomNumber $roomName" else roomName

        // Determine registration server
        val registrationServer = if (isLocalServer) {
            // Local mode: register on local server
            discoveredServer?.serverUrl ?: "http://10.20.1.2"
        } else {
            // External mode: register on external server
            externalServer()
        }

        // In local mode, registration goes to the discovered server's URL; in external mode, to
        // externalServer(). Progress shows and Save stays disabled until a response or an
        // exception re-enables it.
        progressBar.visibility = View.VISIBLE
        btnSave.isEnabled = false

        scope.launch {
            try {
                // Get device ID
                val deviceId = Settings.Secure.getString(
                    contentResolver,
                    Settings.Secure.ANDROID_ID
                )
                val model = Build.MODEL ?: "Unknown"
                var appVersion = "unknown"
                try {
                    // A failed lookup or a missing versionName leaves unknown.
                    appVersion = packageManager.getPackageInfo(packageName, 0).versionName ?: "unknown"
                } catch (e: Exception) {}

                // Only the HTTP exchange leaves the main thread; device ID, model and version are
                // read before it.
                val (code, response) = withContext(Dispatchers.IO) {
                    registerDevice(
                        serverUrl = registrationServer,
                        context = this@SetupActivity,
                        roomId = roomKey,
                        roomName = roomName,
                        castName = castName,
                        roomNumber = roomNumber,
                        deviceId = deviceId,
                        model = model,
                        appVersion = appVersion
                    )
                }

                progressBar.visibility = View.GONE
                btnSave.isEnabled = true

                // A non-200 status shows the code, and a 200 with success false shows the server's
                // error text. Both leave the form open for another try.
                if (code == HttpURLConnection.HTTP_OK) {
                    val json = JSONObject(response)
                    if (json.optBoolean("success", false)) {
                        val device = json.getJSONObject("device")
                        // Server values win where present, with the locally built values as
                        // defaults.
                        val serverCastName = device.optString("castName", castName)
                        val serverFolder = device.optString("customerFolder", customerFolder)
                        val serverRoomId = device.optString("roomId", roomKey)

                        // Save settings to shared preferences
                        val prefs = getPrefs(this@SetupActivity)
                        prefs.edit().apply {
                            putBoolean(KEY_SETUP_COMPLETED, true)
                            // Store server mode for provisioning
                            putString(KEY_SERVER_MODE, if (isLocalServer) "local" else "extern")
                            // Store local server URL if in local mode
                            putString("local_server", if (isLocalServer) registrationServer else null)
                            // Putting null removes a key, so local_server exists only after a
                            // local setup. registration_server ends as externalServer() in both
                            // modes, since that is also the external registrationServer.
                            putString("registration_server", if (isLocalServer) externalServer() else registrationServer)
                            putString("customer_folder", serverFolder)
                            putString("room_id", serverRoomId)
                            // An empty room number removes the key, so loadPreviousProvisioning
                            // reads null. The token line stores whatever editToken holds,
                            // lowercased, in either mode.
                            putString("room_number", roomNumber.ifEmpty { null })
                            // Store customer token
                            putString(KEY_CUSTOMER_TOKEN, editToken.text.toString().lowercase())
                            putString("cast_name", serverCastName)
                            // apply() updates the in-memory preferences at once and writes to disk
                            // in the background.
                            apply()
                        }

                        // Save device-specific config from server (voice disabled, home disabled)
                        if (device.has("config")) {
                            // A missing config leaves earlier device settings untouched.
                            val config = device.getJSONObject("config")
                            applyDeviceConfig(config)
                        }

                        Toast.makeText(this@SetupActivity, "Setup: $serverCastName", Toast.LENGTH_LONG).show()

                        // Start TvActivity
                        val intent = Intent(this@SetupActivity, TvActivity::class.java)
                        // NEW_TASK with CLEAR_TASK starts TvActivity in a fresh task, so this
                        // screen is not left behind it.
                        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                        startActivity(intent)
                        finish()
                    } else {
                        Toast.makeText(this@SetupActivity, "Fehler: ${json.optString("error")}", Toast.LENGTH_LONG).show()
                    }
                } else {
                    Toast.makeText(this@SetupActivity, "Server-Fehler: $code", Toast.LENGTH_LONG).show()
                }
            } catch (e: Exception) {
                progressBar.visibility = View.GONE
                btnSave.isEnabled = true
                Toast.makeText(this@SetupActivity, "Fehler: ${e.message}", Toast.LENGTH_LONG).show()
                Log.e(TAG, "Registration error", e)
            }
        }
    }

    /**
     * Applies device-specific configuration from the server.
     * Disables voice control and home button when the per-device settings ask for it.
     */
    private fun applyDeviceConfig(config: JSONObject) {
        // Writes only flags the server set to true. A false or missing value writes nothing, so an
        // earlier stored true remains.
        val prefs = getPrefs(this)
        val editor = prefs.edit()

        // Voice control - from device-specific config
        val voiceDisabled = config.optBoolean("voiceDisabled", false)
        if (voiceDisabled) {
            editor.putBoolean("voice_control_disabled", true)
        }

        // Home button - from device-specific config
        val homeDisabled = config.optBoolean("homeDisabled", false)
        if (homeDisabled) {
            editor.putBoolean("home_disabled", true)
        }

        editor.apply()

        // Keep screen on setting (can't be set via SharedPreferences, apply directly)
        val stayAwake = config.optBoolean("stayAwake", false)
        if (stayAwake) {
            try {
                // SCREEN_OFF_TIMEOUT is in milliseconds, so Int.MAX_VALUE keeps the screen on for
                // practical purposes. Writing system settings needs the write-settings permission
                // granted to the app; without it the call throws and only a warning is logged.
                Settings.System.putInt(
                    contentResolver,
                    Settings.System.SCREEN_OFF_TIMEOUT,
                    Int.MAX_VALUE
                )
            } catch (e: Exception) {
                Log.w(TAG, "Could not set screen timeout: ${e.message}")
            }
        }

        Log.i(TAG, "Device config applied: voiceDisabled=$voiceDisabled, homeDisabled=$homeDisabled")
    }

    /**
     * The external server: registration_server, so that a setting can point setup elsewhere.
     */
    private fun externalServer(): String =
        getPrefs(this).getString(KEY_REGISTRATION_SERVER, DEFAULT_REGISTRATION_SERVER) ?: DEFAULT_REGISTRATION_SERVER

    /**
     * Asks the external server whether the customer token is valid. Blocking; returns the HTTP
     * status and the body, {success, customer: {folder, name}} or {success: false, error}.
     */
    private fun checkToken(token: String): Pair<Int, String> =
        request("${externalServer()}/cgi-bin/check-token.php?token=${URLEncoder.encode(token, "UTF-8")}", null)

    /**
     * The local server's setup info, {success, client}. Blocking.
     */
    private fun fetchSetupInfo(serverUrl: String): String =
        request("${serverUrl.trimEnd('/')}/cgi-bin/setup-info.php", null).second

    /**
     * Registers this device with the server. Blocking; returns the HTTP status and the body,
     * {success, device: {castName, customerFolder, roomId, config}} or {success: false, error}.
     */
    private fun registerDevice(
        serverUrl: String,
        context: Context,
        roomId: String,
        roomName: String,
        castName: String,
        roomNumber: String,
        deviceId: String?,
        model: String,
        appVersion: String
    ): Pair<Int, String> {
        // Request body for registration. customerFolder is whatever the connection step or
        // restored provisioning left in that field, and a null device ID is sent as an empty
        // string.
        val body = JSONObject().apply {
            put("roomId", roomId)
            put("roomName", roomName)
            put("castName", castName)
            put("roomNumber", roomNumber)
            put("deviceId", deviceId ?: "")
            put("model", model)
            put("appVersion", appVersion)
            put("customerFolder", customerFolder)
            // Only the external server knows tokens; a local setup sends none
            put("token", if (isLocalServer) "" else editToken.text.toString().lowercase())
        }
        // Trailing slashes are removed from the server URL so the path joins with a single slash.
        return request("${serverUrl.trimEnd('/')}/cgi-bin/register-device.php", body.toString())
    }

    /**
     * GET, or POST of a JSON body; the error body is read for statuses of 400 and above.
     */
    private fun request(url: String, jsonBody: String?): Pair<Int, String> {
        // Blocking, so callers run it on Dispatchers.IO. Connecting and reading each time out
        // after 10 s, and the exception propagates to the caller's catch.
        val connection = URL(url).openConnection() as HttpURLConnection
        connection.connectTimeout = 10000
        connection.readTimeout = 10000
        if (jsonBody != null) {
            connection.requestMethod = "POST"
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/json")
            // Only a non-null body makes a POST; the body is written as UTF-8 bytes before the
            // status is read.
            connection.outputStream.use { it.write(jsonBody.toByteArray()) }
        }
        // Reading responseCode sends the request and waits for the response headers.
        val code = connection.responseCode
        // Statuses from 400 up are read from errorStream, so the server's error JSON still reaches
        // the caller; a null stream gives an empty body.
        val stream = if (code >= 400) connection.errorStream else connection.inputStream
        val body = stream?.bufferedReader()?.use { it.readText() } ?: ""
        connection.disconnect()
        return code to body
    }

    /**
     * Back is always consumed here. It closes the screen only when opened with EXTRA_FROM_ADMIN;
     * otherwise it does nothing, so setup cannot be left with Back.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (intent.getBooleanExtra(EXTRA_FROM_ADMIN, false)) {
                finish()
                return true
            }
            return true
        }
        return super.onKeyDown(keyCode, event)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancels every coroutine started from this screen.
        scope.cancel()
    }
}
