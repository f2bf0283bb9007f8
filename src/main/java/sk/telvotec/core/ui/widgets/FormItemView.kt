/*
 * A form row that inflates a title, value and separator layout into itself and fills those views
 * from XML attributes during construction. The setters later change the same child views, which
 * initViews binds from init.
 */
package sk.telvotec.core.ui.widgets

import android.content.Context
import android.text.TextUtils
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import sk.telvotec.core.R

class FormItemView(
    context: Context,
    attrs: AttributeSet?
) : ConstraintLayout(context, attrs) {

    lateinit var titleView: TextView

    lateinit var valueView: TextView

    lateinit var separatorView: View

    init {
        initViews(
            LayoutInflater.from(context)
                .inflate(R.layout.view__form_item, this, true), attrs
        )
    }

    fun initViews(view: View, attrs: AttributeSet?) {
        titleView = view.findViewById(R.id.txt_form_item_title)
        valueView = view.findViewById(R.id.txt_form_item_value)
        separatorView = view.findViewById(R.id.view_separator)
        val attributes = context.obtainStyledAttributes(attrs, R.styleable.FormItemView)
        val title = attributes.getString(R.styleable.FormItemView_formItemTitle)
        val value = attributes.getString(R.styleable.FormItemView_formItemValue)
        // With no attribute set, the separator stays VISIBLE; the stored int is used directly as a
        // View visibility value.
        val separatorVisibility =
            attributes.getInt(R.styleable.FormItemView_formItemSeparatorVisibility, View.VISIBLE)
        titleView.text = title
        // A missing or empty value keeps the layout's own text, whereas a missing title sets the
        // title text to null.
        if(!TextUtils.isEmpty(value)) {
            valueView.text = value
        }
        separatorView.visibility = separatorVisibility
        attributes.recycle()
    }

    fun setSeparatorVisible(visible: Boolean) {
        // GONE rather than INVISIBLE, so a hidden separator takes no space.
        val visibility = if (visible) View.VISIBLE else View.GONE
        separatorView.visibility = visibility
    }

    fun setTitle(title: String) {
        titleView.text = title
    }

    fun setValue(value: String) {
        valueView.text = value
    }
}
