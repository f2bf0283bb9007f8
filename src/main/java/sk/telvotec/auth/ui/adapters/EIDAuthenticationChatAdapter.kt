/*
 * Shows a list of Chat entries as checkboxes labelled from string resources, which the user can
 * toggle only when the adapter is built with optional set to true. Each holder gets a click
 * callback from the adapter that flips the Chat's own checked flag and then redraws the list.
 */
package sk.telvotec.auth.ui.adapters

import android.content.Context
import android.view.View
import android.widget.CheckBox
import androidx.recyclerview.widget.RecyclerView
import sk.telvotec.auth.R
import sk.telvotec.base.base.adapter.BaseAdapter
import sk.telvotec.base.utils.common.StringUtils
import sk.telvotec.core.data.interactors.result.Chat

internal class EIDAuthenticationChatAdapter(context: Context,
                                            private val optional: Boolean)
    : BaseAdapter<Chat, EIDAuthenticationChatAdapter.AuthenticationChatViewHolder>(context) {

    /**
     * Returns the base adapter's items as they stand, each with its current checked flag; this
     * getter does no filtering.
     */
    val selectedItems: List<Chat>?
        get() = items

    override fun createViewHolder(view: View, viewType: Int): AuthenticationChatViewHolder {
        return AuthenticationChatViewHolder(view, optional) {
            // Changes the Chat object itself, then rebinds every row so each checkbox shows the
            // new flag.
            it.checked = !it.checked
            notifyDataSetChanged()
        }
    }

    override fun getLayoutXml(viewType: Int): Int {
        return R.layout.list_item__eid__auth_chat
    }

    override fun onBindViewHolder(holder: AuthenticationChatViewHolder, item: Chat) {
        holder.bind(context, item)
    }

    internal class AuthenticationChatViewHolder(
            view: View,
            val editable: Boolean,
            val onClick: (item: Chat) -> Unit
    )
    : RecyclerView.ViewHolder(view) {

        private val itemLayout = view.findViewById(R.id.layout_item) as View
        private val checkBox = view.findViewById(R.id.check_box) as CheckBox

        fun bind(context: Context, chat: Chat) {
            // The label is a string resource looked up by the "auth.data." prefix plus the chat's
            // name.
            checkBox.text = StringUtils.getStringByName(context, "auth.data.", chat.name)
            checkBox.isChecked = chat.checked
            checkBox.isEnabled = editable
            // Row clicks are wired only when editable; the listener sits on the row layout, not on
            // the checkbox.
            if (editable) {
                itemLayout.setOnClickListener { onClick(chat) }
            }
        }
    }


}
