/*
 * Binds the view__form_item layout, a ConstraintLayout row with title and value text views and a
 * separator view. inflate builds the tree and passes it to bind, which finds the three children in
 * title, value, separator order. bind stops at the first missing one and throws a
 * NullPointerException whose message names that ID.
 */
package sk.telvotec.core.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import sk.telvotec.core.R;

public final class ViewFormItemBinding implements ViewBinding {
    @NonNull
    public final ConstraintLayout rootView;

    @NonNull
    public final TextView txtFormItemTitle;

    @NonNull
    public final TextView txtFormItemValue;

    /**
     * Typed as a plain View, so any view class under view_separator satisfies the binding.
     */
    @NonNull
    public final View viewSeparator;

    @SuppressWarnings("ALL")
    public ViewFormItemBinding(@NonNull ConstraintLayout rootView,
            @NonNull TextView txtFormItemTitle, @NonNull TextView txtFormItemValue,
            @NonNull View viewSeparator) {
        this.rootView = rootView;
        this.txtFormItemTitle = txtFormItemTitle;
        this.txtFormItemValue = txtFormItemValue;
        this.viewSeparator = viewSeparator;
    }

    @Override
    @NonNull
    public ConstraintLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ViewFormItemBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    /**
     * Inflates against parent only for layout params, then attaches by hand when attachToParent is
     * true; parent may be null only when that flag is false.
     */
    @NonNull
    public static ViewFormItemBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.view__form_item, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ViewFormItemBinding bind(@NonNull View rootView) {
        // Holds whichever ID was tried last; with title and value present but separator absent,
        // the break leaves id at view_separator and the message reports its resource name.
        int id;
        missingId: {
            id = R.id.txt_form_item_title;
            TextView txtFormItemTitle = ViewBindings.findChildViewById(rootView, id);
            if (txtFormItemTitle == null) {
                break missingId;
            }

            id = R.id.txt_form_item_value;
            TextView txtFormItemValue = ViewBindings.findChildViewById(rootView, id);
            if (txtFormItemValue == null) {
                break missingId;
            }

            id = R.id.view_separator;
            View viewSeparator = ViewBindings.findChildViewById(rootView, id);
            if (viewSeparator == null) {
                break missingId;
            }

            // The root cast here fails with ClassCastException for a root that is not a
            // ConstraintLayout.
            return new ViewFormItemBinding((ConstraintLayout) rootView, txtFormItemTitle,
                    txtFormItemValue, viewSeparator);
        }
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
