/*
 * Lets the user pick a .nks certificate file, keeps its name and bytes in the app preferences, and
 * then enter the main screen with no server. A picked file goes through loadCertificate, which
 * checks and stores it, and showCertificate then refreshes the label and the continue button from
 * the stored name. Continue clears the sync server and opens SmartexpActivity as a new task.
 */
package com.lorvinex.auth.ui.offline

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import com.lorvinex.smartexp.BaseActivity
import com.lorvinex.smartexp.R
import com.lorvinex.smartexp.SmartexpActivity
import com.lorvinex.smartexp.databinding.ActivityOfflineModeBinding
import com.lorvinex.util.FileUtils
import com.lorvinex.util.Utility
import java.io.IOException
import timber.log.Timber

/**
 * Use without a server: the devices are reached with a certificate stored on this phone (the
 * DSec certificate file, as in the settings).
 */
class OfflineModeActivity : BaseActivity() {

    private lateinit var binding: ActivityOfflineModeBinding

    /**
     * Registered as a field initializer so the launcher exists before the activity starts; a null
     * uri, as when the picker is cancelled, changes nothing.
     */
    private val getContent = registerForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) loadCertificate(uri)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        binding = ActivityOfflineModeBinding.inflate(layoutInflater)
        setContentView(binding.root)

        binding.selectCertificateButton.setOnClickListener {
            try {
                // ActivityNotFoundException means no installed app can handle this content
                // request; the toast replaces the picker.
                getContent.launch("application/octet-stream")
            } catch (e: ActivityNotFoundException) {
                Toast.makeText(this, R.string.no_pick_file_intent_handler, Toast.LENGTH_LONG).show()
            }
        }
        binding.backButton.setOnClickListener { finish() }
        binding.continueButton.setOnClickListener {
            // Offline use has no server, so the session check does not send the user back here.
            appPrefs.syncServer = null
            val mainIntent = Intent(this, SmartexpActivity::class.java)
            // NEW_TASK with CLEAR_TASK drops this screen and the login screens, so Back from the
            // main screen does not return here.
            mainIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
            startActivity(mainIntent)
            finish()
        }
        showCertificate()
    }

    private fun loadCertificate(uri: Uri) {
        val name = FileUtils.getName(uri, applicationContext)
        var data: ByteArray? = null
        // only named .nks certificate files are accepted, as in the DSec certificate preference
        if (FileUtils.getExtension(uri, applicationContext)?.lowercase() == "nks" && !name.isNullOrEmpty()) {
            try {
                data = Utility.getBytesFromUri(uri, applicationContext)
            } catch (e: IOException) {
                Timber.e(e, "dsec cert file not read")
            }
        }
        // data stays null for a wrong extension, an empty name or a failed read; all three give
        // the same toast and store nothing.
        if (data == null) {
            Toast.makeText(this, R.string.preference_dsec_cert_wrong_file, Toast.LENGTH_LONG).show()
            return
        }
        appPrefs.dsecCertName = name
        appPrefs.dsecCert = data
        showCertificate()
    }

    private fun showCertificate() {
        val name = appPrefs.dsecCertName
        binding.certificateNameText.text = name ?: getString(R.string.offline_mode_no_certificate)
        // Continue depends only on the stored name, so a certificate stored before this screen
        // opened enables it at once.
        binding.continueButton.isEnabled = name != null
    }
}
