/*
 * Lets the user pick a workspace, or continue without one, and then enters the main app. onCreate
 * inflates the views, applies window insets, connects the adapter and the view-model observers,
 * and then asks the view model to load workspaces. A row tap sends that workspace's id to
 * selectWorkspace, and the Continue button sends null. When the view model publishes a non-null
 * token, the activity stores it through tokenManager and opens SmartexpActivity. The Continue
 * button's visibility depends on both loading and hasRoleBasedAccess, so two observers keep it
 * consistent.
 */
package com.lorvinex.auth.ui.workspace

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ProgressBar
import android.widget.Toast
import androidx.activity.enableEdgeToEdge
import androidx.activity.viewModels
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.lorvinex.smartexp.BaseActivity
import com.lorvinex.smartexp.R
import com.lorvinex.smartexp.SmartexpActivity
import com.lorvinex.util.getViewModelFactory
import com.lorvinex.server.api.webui.v3.model.Workspace

class WorkspacePickerActivity : BaseActivity() {

    private val viewModel: WorkspacePickerViewModel by viewModels {
        // The view-model factory is keyed by the app's account type string.
        getViewModelFactory(getString(R.string.app_account_type))
    }

    private lateinit var progressBar: ProgressBar
    private lateinit var btnContinue: Button
    private lateinit var adapter: WorkspaceAdapter
    private lateinit var rvWorkspaces: androidx.recyclerview.widget.RecyclerView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        enableEdgeToEdge()
        setContentView(R.layout.activity_workspace_picker)

        progressBar = findViewById(R.id.progressBar)!!
        btnContinue = findViewById(R.id.btnContinue)!!
        rvWorkspaces = findViewById(R.id.rvWorkspaces)!!

        ViewCompat.setOnApplyWindowInsetsListener(findViewById(android.R.id.content)!!) { v, insets ->
            val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            // Because edge-to-edge drawing is on, the content view is padded by the system bar
            // insets so the list and button stay clear of the bars.
            v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom)
            insets
        }

        setupRecyclerView()
        setupObservers()
        setupListeners()
        // Loading starts only after the adapter and observers are set up.
        viewModel.loadWorkspaces()
    }

    private fun setupRecyclerView() {
        // Passes the configured sync server so the adapter can resolve server-relative logo paths.
        adapter = WorkspaceAdapter(appPrefs.syncServer) { workspace ->
            onWorkspaceSelected(workspace)
        }
        rvWorkspaces.layoutManager = LinearLayoutManager(this)
        rvWorkspaces.adapter = adapter
    }

    private fun setupObservers() {
        viewModel.workspaces.observe(this) { workspaces ->
            adapter.submitList(workspaces)
        }

        viewModel.hasRoleBasedAccess.observe(this) { hasRoleBasedAccess ->
            if (viewModel.loading.value != true) {
                btnContinue.visibility = if (hasRoleBasedAccess) View.VISIBLE else View.GONE
            }
        }

        // A non-null token means a selection succeeded; null values are ignored.
        viewModel.token.observe(this) { token ->
            if (token != null) {
                tokenManager.setToken(token)
                navigateToMain()
            }
        }

        // The list and the spinner are shown alternately, never together.
        viewModel.loading.observe(this) { loading ->
            progressBar.visibility = if (loading) View.VISIBLE else View.GONE
            rvWorkspaces.visibility = if (loading) View.GONE else View.VISIBLE
            // Hide button while loading
            if (loading) {
                btnContinue.visibility = View.GONE
            } else {
                // Restore button visibility based on role check after loading
                val hasRoleBasedAccess = viewModel.hasRoleBasedAccess.value ?: false
                btnContinue.visibility = if (hasRoleBasedAccess) View.VISIBLE else View.GONE
            }
        }

        viewModel.error.observe(this) { error ->
            if (error != null) {
                // The error message is shown as a long toast; null errors are skipped.
                Toast.makeText(this, error, Toast.LENGTH_LONG).show()
            }
        }
    }

    private fun setupListeners() {
        btnContinue.setOnClickListener {
            onContinueWithoutWorkspace()
        }
    }

    private fun onWorkspaceSelected(workspace: Workspace) {
        viewModel.selectWorkspace(workspace.id)
    }

    private fun onContinueWithoutWorkspace() {
        // A null workspace id means continuing without a workspace, which the button offers only
        // when role-based access is true.
        viewModel.selectWorkspace(null)
    }

    private fun navigateToMain() {
        val intent = Intent(this, SmartexpActivity::class.java)
        // CLEAR_TOP with NEW_TASK clears any activities above an existing SmartexpActivity when
        // the main screen opens.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK)
        startActivity(intent)
        // Finishing removes the picker, so Back from the main screen does not return here.
        finish()
    }

}
