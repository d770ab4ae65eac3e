/*
 * Shows the list of workspaces as rows, each with the workspace name and a circular logo, and
 * reports taps through the click callback. ListAdapter uses WorkspaceDiffCallback to work out row
 * changes when a new list is submitted. The adapter passes the same server URL and click callback
 * to every row. Each row resolves the logo into a data URI, an absolute URL or a server-relative
 * path, then loads it with Coil. When the logo is missing or fails to load, a generated identicon
 * is shown instead.
 */
package com.lorvinex.auth.ui.workspace

import android.graphics.drawable.BitmapDrawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import coil.Coil
import coil.request.Disposable
import coil.request.ImageRequest
import coil.transform.CircleCropTransformation
import com.lorvinex.server.api.webui.v3.model.Workspace
import com.lorvinex.smartexp.R
import com.lorvinex.util.IdenticonGenerator

/**
 * serverUrl may be null; it is only used to prefix logo paths that start with "/".
 */
class WorkspaceAdapter(
    private val serverUrl: String?,
    private val onItemClick: (Workspace) -> Unit
) : ListAdapter<Workspace, WorkspaceAdapter.WorkspaceViewHolder>(WorkspaceDiffCallback()) {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): WorkspaceViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_workspace, parent, false)
        return WorkspaceViewHolder(view, onItemClick)
    }

    override fun onBindViewHolder(holder: WorkspaceViewHolder, position: Int) {
        val workspace = getItem(position)
        holder.bind(workspace, serverUrl)
    }

    class WorkspaceViewHolder(
        itemView: View,
        val onItemClick: (Workspace) -> Unit
    ) : RecyclerView.ViewHolder(itemView) {

        private val nameTextView: TextView = itemView.findViewById(R.id.tvWorkspaceName)!!
        private val logoImageView: ImageView = itemView.findViewById(R.id.ivWorkspaceLogo)!!
        /**
         * Holds the Coil load in flight so a rebind to a workspace with no logo can dispose it;
         * without this, a late load could replace the identicon.
         */
        private var logoRequest: Disposable? = null

        fun bind(workspace: Workspace, serverUrl: String?) {
            nameTextView.text = workspace.name

            val logo = workspace.meta.logo
            if (logo.isNullOrEmpty()) {
                // No logo - show generated identicon
                logoRequest?.dispose()
                logoRequest = null
                // The identicon comes from the workspace name, so the same name gets the same
                // fallback image in both branches.
                logoImageView.setImageBitmap(IdenticonGenerator.generate(workspace.name))
            } else {
                // Has logo - load it with fallback to identicon
                val imageUrl = when {
                    logo.startsWith("data:") -> logo
                    logo.startsWith("http") -> logo
                    logo.startsWith("/") -> {
                        // With no server URL, the relative path is passed to Coil unchanged.
                        if (serverUrl != null) "${serverUrl.trimEnd('/')}$logo" else logo
                    }
                    else -> "data:image/png;base64,$logo"
                }

                val imageLoader = Coil.imageLoader(logoImageView.context)
                val request = ImageRequest.Builder(logoImageView.context)
                    .data(imageUrl)
                    .target(logoImageView)
                    .crossfade(true)
                    .transformations(CircleCropTransformation())
                    .error(BitmapDrawable(itemView.resources, IdenticonGenerator.generate(workspace.name)))
                    .build()
                logoRequest = imageLoader.enqueue(request)
            }

            // The listener is replaced on every bind so a recycled row reports the workspace it
            // currently shows.
            itemView.setOnClickListener {
                onItemClick(workspace)
            }
        }
    }

    class WorkspaceDiffCallback : DiffUtil.ItemCallback<Workspace>() {
        override fun areItemsTheSame(oldItem: Workspace, newItem: Workspace): Boolean {
            // Rows are matched by id, so a renamed workspace updates in place instead of being
            // removed and re-added.
            return oldItem.id == newItem.id
        }

        override fun areContentsTheSame(oldItem: Workspace, newItem: Workspace): Boolean {
            // Relies on Workspace equality to decide whether a matched row needs rebinding.
            return oldItem == newItem
        }
    }
}
