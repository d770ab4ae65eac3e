package com.lorvinex.testing

import com.lorvinex.communication.Communication
import com.lorvinex.launcher.AppLauncher
import com.lorvinex.smartexp.DataRepository
import com.lorvinex.smartexp.SmartApp
import com.lorvinex.smartexp.db.AppDatabase
import org.greenrobot.eventbus.EventBus
import org.robolectric.RuntimeEnvironment

/**
 * The app's process ends and the phone's launcher starts it again: its activities go, and with
 * them its in-memory state (Koin and the app's singletons, the link); its files (the database, the
 * settings with the stored cookie) stay. Then the application is created again and the launcher
 * activity started, as for a new process.
 */
fun AppLauncher.restart() {
    while (stack.isNotEmpty()) stack.removeLast().pause().stop().destroy()
    connector.dropLink()
    org.koin.core.context.stopKoin()
    AppDatabase::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }.let { field ->
        (field.get(null) as AppDatabase?)?.close()
        field.set(null, null)
    }
    DataRepository::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }.set(null, null)
    Communication::class.java.getDeclaredField("comm").apply { isAccessible = true }.set(null, null)
    (Communication::class.java.getDeclaredField("users").apply { isAccessible = true }.get(null) as MutableSet<*>).clear()
    EventBus::class.java.getDeclaredField("defaultInstance").apply { isAccessible = true }.set(null, null)
    // the application's Koin look-up made on first use, kept in a static field
    val lazy = SmartApp::class.java.getDeclaredField("appData").apply { isAccessible = true }.get(null)
    lazy.javaClass.getDeclaredField("_value").apply { isAccessible = true }
        .set(lazy, Class.forName("kotlin.UNINITIALIZED_VALUE").getField("INSTANCE").get(null))
    RuntimeEnvironment.getApplication().onCreate()
    start()
}
