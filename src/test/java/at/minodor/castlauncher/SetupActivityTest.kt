/*
 * Walks SetupActivity through local and external setup against the stub, finding views by text,
 * label or hint rather than by id. Each test clears the setup-completed flag and waits until
 * discovery names the demo hotel; a local setup then picks a room in the second spinner, an
 * external one checks a token after switching the first. Saving registers the device with the
 * stub, stores server mode, server, customer folder, room id and cast name, and starts TvActivity.
 */
package at.minodor.castlauncher

import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

class SetupActivityTest : StubServerTest() {

    private lateinit var activity: SetupActivity

    /**
     * Depth-first walk from the decor view that includes hidden views, so checks of what is on
     * screen need isShown.
     */
    private fun views(): List<View> {
        val all = mutableListOf<View>()
        fun visit(view: View) {
            all.add(view)
            if (view is ViewGroup) for (i in 0 until view.childCount) visit(view.getChildAt(i))
        }
        visit(activity.window.decorView)
        return all
    }

    /**
     * Each helper takes the first match in walk order and throws when none exists, so a label
     * shown twice resolves to the earlier view.
     */
    private fun text(startsWith: String) = views().filterIsInstance<TextView>().first { it.text.startsWith(startsWith) }
    private fun button(label: String) = views().filterIsInstance<Button>().first { it.text == label }
    private fun field(hint: String) = views().filterIsInstance<EditText>().first { it.hint.startsWith(hint) }
    private fun spinners() = views().filterIsInstance<Spinner>()

    private fun start() {
        prefs.edit().remove(SetupActivity.KEY_SETUP_COMPLETED).commit()
        activity = Robolectric.buildActivity(SetupActivity::class.java).setup().get()
        // The discovery text appears after an asynchronous search, so later lookups wait for it.
        waitFor("discovery") { views().filterIsInstance<TextView>().any { it.text.startsWith("Gefunden: Demo Hotel") } }
    }

    private fun startToSetupSection() {
        prefs.edit().remove(KEY_ROOM_ID).commit()  // a new device: nothing to pre-fill
        start()
        // Choosing the local server reveals the setup section with the save button.
        button("Weiter mit lokalem Server").performClick()
        waitFor("setup section") { button("Speichern & Starten").isShown }
    }

    private fun select(spinner: Spinner, position: Int) {
        spinner.setSelection(position)
        // setSelection may apply later, so the position is polled.
        waitFor("selection") { spinner.selectedItemPosition == position }
    }

    @Test
    fun localSetupRegistersAndOpensLiveTv() {
        startToSetupSection()

        // Room option 1 with number 101 yields the name "101 Küche" and, once saved, room id
        // "101-kueche".
        select(spinners()[1], 1)
        field("z.B. 101").setText("101")
        assertEquals("101 Küche", text("101 ").text.toString())

        button("Speichern & Starten").performClick()
        waitFor("registration") { shadowOf(app).peekNextStartedActivity() != null }
        assertEquals(TvActivity::class.java.name, shadowOf(app).nextStartedActivity.component?.className)

        // single fails if the device registered twice.
        val device = stub.registeredDevices.single { it.getString("source") == "register-device.php" }
        assertEquals("101 Küche", device.getString("castName"))
        assertTrue(prefs.getBoolean(SetupActivity.KEY_SETUP_COMPLETED, false))
        assertEquals("local", prefs.getString(SetupActivity.KEY_SERVER_MODE, null))
        assertEquals(stub.url, prefs.getString(KEY_LOCAL_SERVER, null))
        assertEquals("kunden/demo", prefs.getString(KEY_CUSTOMER_FOLDER, null))
        assertEquals("101-kueche", prefs.getString(KEY_ROOM_ID, null))
        assertEquals("101 Küche", prefs.getString("cast_name", null))
        // The server's per-device config
        assertTrue(prefs.getBoolean(KEY_VOICE_CONTROL_DISABLED, false))
    }

    @Test
    fun customRoomNeedsAName() {
        startToSetupSection()
        // Position 11 is the custom room entry, which needs a name; a blank one is refused before
        // any request.
        select(spinners()[1], 11)
        field("z.B. Büro").setText(" ")

        button("Speichern & Starten").performClick()
        waitFor("refusal") { ShadowToast.getTextOfLatestToast() == "Bitte einen Namen eingeben" }
        assertTrue(stub.requestsTo("/cgi-bin/register-device.php").isEmpty())
    }

    @Test
    fun externalSetupChecksTokenThenRegisters() {
        start()
        select(spinners()[0], 1)
        val token = views().filterIsInstance<EditText>().first { it.hint == "Token eingeben..." }

        token.setText("abc")
        button("Token prüfen").performClick()
        // Length is checked locally: three characters are refused with no request to
        // check-token.php.
        assertEquals("Token muss 4 Zeichen haben", ShadowToast.getTextOfLatestToast())
        assertTrue(stub.requestsTo("/cgi-bin/check-token.php").isEmpty())

        token.setText("zzzz")
        button("Token prüfen").performClick()
        // A four-character token the server rejects shows its error text.
        waitFor("server error") { views().filterIsInstance<TextView>().any { it.text == "Token unbekannt" && it.isShown } }

        token.setText("abcd")
        button("Token prüfen").performClick()
        waitFor("customer name") { views().filterIsInstance<TextView>().any { it.text == "Demo Hotel GmbH" && it.isShown } }

        button("Speichern & Starten").performClick()
        waitFor("registration") { shadowOf(app).peekNextStartedActivity() != null }
        assertEquals("abcd", stub.registeredDevices.single { it.getString("source") == "register-device.php" }.getString("token"))
        assertEquals("extern", prefs.getString(SetupActivity.KEY_SERVER_MODE, null))
        assertEquals(stub.url, prefs.getString(KEY_REGISTRATION_SERVER, null))
        // External setup leaves the local server unset.
        assertNull(prefs.getString(KEY_LOCAL_SERVER, null))
        assertEquals("kunden/demo", prefs.getString(KEY_CUSTOMER_FOLDER, null))
    }

    @Test
    fun previousProvisioningIsPrefilled() {
        // A stored room id, room number and local mode make setup go straight to the setup section
        // with the fields filled.
        prefs.edit().putString(KEY_ROOM_ID, "101-kueche").putString(KEY_ROOM_NUMBER, "101").putString(SetupActivity.KEY_SERVER_MODE, "local").commit()
        start()
        assertTrue(button("Speichern & Starten").isShown)
        assertEquals("101", field("z.B. 101").text.toString())
        assertEquals(1, spinners()[1].selectedItemPosition)
        button("Speichern & Starten").performClick()
        waitFor("registration") { shadowOf(app).peekNextStartedActivity() != null }
        // The registration reports customerFolder as "demo".
        assertEquals("demo", stub.registeredDevices.single().getString("customerFolder"))

        // Room id "bar" matches no list entry, so the custom entry at 11 is selected and its name
        // "Bar" is cast name "101 Bar" without the room number.
        prefs.edit().putString(KEY_ROOM_ID, "bar").putString("cast_name", "101 Bar").commit()
        start()
        assertEquals(11, spinners()[1].selectedItemPosition)
        waitFor("custom name") { field("z.B. Büro").text.toString() == "Bar" }
    }
}
