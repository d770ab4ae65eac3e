package com.lorvinex.testing

import androidx.appcompat.widget.Toolbar
import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.RecyclerView
import com.lorvinex.launcher.AppLauncher
import com.lorvinex.smartexp.AppData
import com.lorvinex.smartexp.db.AppDatabase
import com.lorvinex.smartexp.R
import com.lorvinex.standin.StandInConnector
import org.koin.core.context.GlobalContext
import org.robolectric.RuntimeEnvironment
import java.util.concurrent.Executors

/** The launcher that keeps every screen it settles on, for what shows only for a moment (a status, a snackbar). */
class RecordingLauncher : AppLauncher() {
    val seen = mutableListOf<String>()
    /** Runs once the stand-in connector is on, before the app links to it. */
    var beforeLink: (StandInConnector) -> Unit = {}

    override fun start(): android.app.Activity = super.start().also { beforeLink(connector) }

    override fun settle(millis: Long) {
        super.settle(millis)
        seen += screen()
    }

    fun saw(text: String) = seen.any { text in it }

    /** Lets time pass until text has been shown, at most ms; tells whether it was. */
    fun waitToSee(text: String, ms: Long = 20000): Boolean {
        var waited = 0L
        while (!saw(text) && waited < ms) { waitFor(200); waited += 200 }
        return saw(text)
    }

    /**
     * Whether the key exchange with the open mote 1001 has ended well: its "done" status was shown,
     * or the activity enabled the reboot item, as it does on that end (the next status may hide the
     * ended exchange's at once).
     */
    fun keyExchangeDone() = saw("Key exchange with 1001 done")
        || top()?.findViewById<Toolbar>(R.id.action_bar)?.menu?.findItem(R.id.menu_reboot)?.isEnabled == true

    /** Scrolls the device list to its end, where the unclaimed devices are. */
    fun scrollListDown() {
        val list = find("list") as RecyclerView
        list.scrollToPosition(list.adapter!!.itemCount - 1)
        settle(200)
    }
}

/** Sets the app's settings (ints and booleans, as its settings screens store them) before it starts. */
fun setPrefs(vararg values: Pair<String, Any>) {
    val edit = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
    values.forEach { (key, v) -> if (v is Boolean) edit.putBoolean(key, v) else edit.putInt(key, v as Int) }
    edit.commit()
}

/** The name the phone's database holds for the device [guid]. */
fun storedName(guid: String): String? = fromDatabase { it.deviceDao().getDeviceDataByGUIDBlocking(guid)?.name }

/** What [read] gets from the phone's database, read off the main thread, as Room requires. */
fun <T> fromDatabase(read: (AppDatabase) -> T): T {
    val database = GlobalContext.get().get<AppData>().database
    val reader = Executors.newSingleThreadExecutor()
    try { return reader.submit<T> { read(database) }.get() } finally { reader.shutdown() }
}
