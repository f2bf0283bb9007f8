/*
 * Binds the bottom_sheet__state layout, which holds a card view and a StateViewSmall under a
 * ConstraintLayout root. inflate builds the tree and hands it to bind, which checks card_view and
 * then state_view and throws a NullPointerException naming the first one absent.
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

import com.google.android.material.card.MaterialCardView;

import sk.telvotec.core.R;
import sk.telvotec.core.ui.stateView.StateViewSmall;

public final class BottomSheetStateBinding implements ViewBinding {
    @NonNull
    public final ConstraintLayout rootView;

    @NonNull
    public final MaterialCardView cardView;

    @NonNull
    public final StateViewSmall stateView;

    @SuppressWarnings("ALL")
    public BottomSheetStateBinding(@NonNull ConstraintLayout rootView,
            @NonNull MaterialCardView cardView, @NonNull StateViewSmall stateView) {
        this.rootView = rootView;
        this.cardView = cardView;
        this.stateView = stateView;
    }

    @Override
    @NonNull
    public ConstraintLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static BottomSheetStateBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    /**
     * The view is inflated with parent for layout params but left unattached, then added only if
     * attachToParent is true; a null parent with true fails at addView.
     */
    @NonNull
    public static BottomSheetStateBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.bottom_sheet__state, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    /**
     * id holds the last ID tried, so after a break it names the missing view: if card_view is
     * found but state_view is not, the message names state_view. Both lookups must succeed before
     * the root is cast and wrapped.
     */
    @NonNull
    public static BottomSheetStateBinding bind(@NonNull View rootView) {
        int id;
        missingId: {
            id = R.id.card_view;
            MaterialCardView cardView = ViewBindings.findChildViewById(rootView, id);
            if (cardView == null) {
                break missingId;
            }

            id = R.id.state_view;
            StateViewSmall stateView = ViewBindings.findChildViewById(rootView, id);
            if (stateView == null) {
                break missingId;
            }

            return new BottomSheetStateBinding((ConstraintLayout) rootView, cardView, stateView);
        }
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
