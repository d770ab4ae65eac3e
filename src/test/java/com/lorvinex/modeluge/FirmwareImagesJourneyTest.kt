/*
 * Imports three firmware files through the settings' file picker and checks which ones the app
 * copies into its "firmware" directory. The three are a valid image, one whose ident lacks the
 * timestamp tag, and one served by PickedDocument, whose display name climbs out of that
 * directory. The test then opens the valid image's tag dialog, closes it, and deletes the image
 * through the long-press selection mode, checking that the stored file is gone. The document's
 * bytes come from a Robolectric input-stream supplier, while its name comes from the provider's
 * query.
 */
package com.lorvinex.modeluge

import android.content.ContentProvider
import android.content.ContentValues
import android.database.MatrixCursor
import android.provider.OpenableColumns
import android.net.Uri
import com.lorvinex.standin.StandInBluetooth
import com.lorvinex.testing.FreshProcessRunner
import com.lorvinex.testing.RecordingLauncher
import com.lorvinex.testing.WebUiStandIn
import com.lorvinex.testing.rowClickable
import com.lorvinex.testing.setPrefs
import com.lorvinex.testing.startSignedIn
import com.lorvinex.testing.waitUntil
import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.io.File

/** The firmware images of the settings: import from files, the list, an image's tags, delete. */
@RunWith(FreshProcessRunner::class)
@Config(shadows = [StandInBluetooth.Adapter::class, StandInBluetooth.Device::class])
class FirmwareImagesJourneyTest {
    private val server = WebUiStandIn()
    private val app = RecordingLauncher()

    /**
     * stopKoin runs first, so the app's graph is torn down before its server goes away.
     */
    @After fun stopApp() {
        org.koin.core.context.stopKoin()
        server.close()
    }

    @Test
    fun importedImagesAreListedWithTheirTagsBrokenOrEscapingOnesAreRefusedAndDeleteRemovesTheFile() {
        // Sync is off, so only the local import is exercised. The search is kept to one short
        // round on channel 15.
        setPrefs("enable_server_sync" to false, "search_channel" to 15, "motesearch_period" to 200, "motesearch_count" to 1)
        val picked = File(RuntimeEnvironment.getApplication().cacheDir, "downloads").apply { mkdirs() }
        // 40 bytes become three data records, of 16, 16 and 8 bytes, followed by the EOF record.
        val good = firmwareFile(File(picked, "detector-2.1.0.xml"), ByteArray(40) { it.toByte() }, version = "2.1.0")
        // A null value drops the tag, so this file has no timestamp in its ident block.
        val broken = firmwareFile(File(picked, "no-timestamp.xml"), ByteArray(16), ident = mapOf("timestamp" to null))
        app.startSignedIn(server)
        app.step("menu menu_settings")
        app.waitUntil(5000) { app.rowClickable("Firmware images") }
        app.step("clicktext Firmware images")
        app.waitUntil(5000) { "#upgrades_from_file" in app.screen() }

        app.step("click upgrades_from_file")
        // a document whose provider names it so that a copy by that name would leave the firmware folder
        val escape = firmwareFile(File(picked, "escape.xml"), ByteArray(16))
        // The authority must match the one PickedDocument is registered under on the next line.
        val document = Uri.parse("content://documents.standin/document/7")
        Robolectric.setupContentProvider(PickedDocument::class.java, "documents.standin")
        // The shadow resolver hands these bytes to the app when it opens the URI. The provider
        // itself only answers the name query.
        shadowOf(RuntimeEnvironment.getApplication().contentResolver).registerInputStreamSupplier(document) { escape.inputStream() }
        // All three URIs come back from one pick, as a multi-select would return them.
        app.pick(Uri.fromFile(good), Uri.fromFile(broken), document)
        app.waitUntil(5000) { app.rowClickable("detector-2.1.0.xml") }
        // Both refusals are reported in one message, in pick order. The third file appears by its
        // provider-given name, not by escape.xml.
        assertTrue(app.screen(), app.waitToSee("Could not load: no-timestamp.xml, ../escape.xml", 3000))
        // getDir creates or returns the app's private directory for "firmware", where imports are
        // copied.
        val stored = File(RuntimeEnvironment.getApplication().getDir("firmware", 0), "detector-2.1.0.xml")
        assertTrue(stored.exists())
        assertFalse(File(stored.parentFile, "no-timestamp.xml").exists())
        // This is the directory that the "../" in the provider's name would reach from the
        // firmware folder.
        assertFalse(File(stored.parentFile.parentFile, "escape.xml").exists())
        assertTrue(app.screen(), "\"2.1.0\"" in app.screen())

        app.step("clicktext detector-2.1.0.xml")
        // firmwareFile writes the uidhash with Long.toHexString, with no 0x prefix, and the type
        // 10 is shown with its label.
        assertTrue(app.screen(), "\"uidhash\"" in app.screen() && "\"1a2b3c4d\"" in app.screen() && "\"10 (detector_hdr)\"" in app.screen())
        app.step("clicktext Close")
        assertFalse(app.screen(), "\"uidhash\"" in app.screen())

        val row = app.findText("detector-2.1.0.xml").let { v ->
            var r: android.view.View = v
            // The row is found by walking up from the text view to its first long-clickable
            // ancestor. The walk stops at the top view if there is none.
            while (!r.isLongClickable && r.parent is android.view.View) r = r.parent as android.view.View
            r
        }
        row.performLongClick()
        app.settle(200)
        // The long press opens the selection mode, which counts the selected rows.
        assertTrue(app.screen(), "1 selected" in app.screen())
        app.step("click action_delete")
        assertFalse(app.screen(), "detector-2.1.0.xml" in app.screen())
        assertFalse(stored.exists())
    }
}

/** The document provider a picked file came from (a stand-in): it names it "../escape.xml"; the test serves its bytes. */
class PickedDocument : ContentProvider() {
    override fun onCreate() = true
    /**
     * Every query, whatever its URI or projection, gets one row holding only the display name.
     */
    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, sort: String?) =
        MatrixCursor(arrayOf(OpenableColumns.DISPLAY_NAME)).apply { addRow(arrayOf("../escape.xml")) }
    override fun getType(uri: Uri) = "text/xml"
    /**
     * Writes are refused or do nothing; the test only needs the name query.
     */
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) = 0
}
