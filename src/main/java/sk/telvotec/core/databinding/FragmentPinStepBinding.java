/*
 * Binds the fragment__pin_step layout, whose ConstraintLayout root must contain a PinView with ID
 * pin_view. inflate passes the new tree to bind, which either wraps the root and PinView or throws
 * naming the missing ID.
 */
package sk.telvotec.core.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import sk.telvotec.core.R;
import sk.telvotec.core.ui.pinView.PinView;

public final class FragmentPinStepBinding implements ViewBinding {
    @NonNull
    public final ConstraintLayout rootView;

    @NonNull
    public final PinView pinView;

    @SuppressWarnings("ALL")
    public FragmentPinStepBinding(@NonNull ConstraintLayout rootView, @NonNull PinView pinView) {
        this.rootView = rootView;
        this.pinView = pinView;
    }

    @Override
    @NonNull
    public ConstraintLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static FragmentPinStepBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static FragmentPinStepBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // Passing parent while leaving attachment false lets the inflater build layout params from
        // it; the manual addView below then attaches the view when asked.
        View root = inflater.inflate(R.layout.fragment__pin_step, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static FragmentPinStepBinding bind(@NonNull View rootView) {
        int id;
        missingId: {
            // Set before the search so the error path below can resolve the name of the ID that
            // failed.
            id = R.id.pin_view;
            PinView pinView = ViewBindings.findChildViewById(rootView, id);
            if (pinView == null) {
                break missingId;
            }

            // Throws ClassCastException if the layout's root is not a ConstraintLayout.
            return new FragmentPinStepBinding((ConstraintLayout) rootView, pinView);
        }
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
