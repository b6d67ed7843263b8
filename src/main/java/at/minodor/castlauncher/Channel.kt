/*
 * An immutable playlist entry; the catch-up fields feed CatchupHelper, and catchupDays 0 disables
 * catch-up.
 */
package at.minodor.castlauncher

data class Channel(
    val name: String,
    val url: String,
    val group: String? = null,
    val logo: String? = null,
    val isRadio: Boolean = false,
    val tvgId: String? = null,
    val catchupMode: String? = null,
    val catchupDays: Int = 0,
    val catchupSource: String? = null,
    val mediathekUrl: String? = null
)
