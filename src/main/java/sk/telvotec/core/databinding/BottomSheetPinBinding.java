/*
 * Binds the bottom_sheet__pin layout: the inflate overloads build the view tree and pass it to
 * bind. bind looks up the close button, the step pager and its dots indicator by ID and wraps them
 * together with the root. Lookup stops at the first missing view, and the thrown message names
 * that view's resource ID. Callers reach the tree through getRoot and the public fields.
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
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.card.MaterialCardView;
import com.tbuonomo.viewpagerdotsindicator.WormDotsIndicator;

import sk.telvotec.core.R;

public final class BottomSheetPinBinding implements ViewBinding {
    @NonNull
    public final ConstraintLayout rootView;

    @NonNull
    public final MaterialCardView btnClose;

    @NonNull
    public final ViewPager2 pinStepPager;

    @NonNull
    public final WormDotsIndicator pinStepPagerIndicator;

    /**
     * Same object as rootView, because bind passes the root cast to ConstraintLayout for both.
     */
    @NonNull
    public final ConstraintLayout rootLayout;

    @SuppressWarnings("ALL")
    public BottomSheetPinBinding(@NonNull ConstraintLayout rootView,
            @NonNull MaterialCardView btnClose, @NonNull ViewPager2 pinStepPager,
            @NonNull WormDotsIndicator pinStepPagerIndicator, @NonNull ConstraintLayout rootLayout) {
        this.rootView = rootView;
        this.btnClose = btnClose;
        this.pinStepPager = pinStepPager;
        this.pinStepPagerIndicator = pinStepPagerIndicator;
        this.rootLayout = rootLayout;
    }

    @Override
    @NonNull
    public ConstraintLayout getRoot() {
        return rootView;
    }

    /**
     * Inflates with no parent and no attachment, so the root gets no layout params from a parent.
     */
    @NonNull
    public static BottomSheetPinBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    /**
     * Inflates against parent without attaching, so parent can supply layout params, then adds the
     * view itself; parent must be non-null whenever attachToParent is true.
     */
    @NonNull
    public static BottomSheetPinBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.bottom_sheet__pin, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    /**
     * Each step stores the ID in id before the lookup, so a break out of missingId leaves id
     * naming the absent view. For example, a missing pager gives a message ending in
     * id/pin_step_pager. The cast of rootView throws if the root is not a ConstraintLayout.
     */
    @NonNull
    public static BottomSheetPinBinding bind(@NonNull View rootView) {
        int id;
        missingId: {
            id = R.id.btn_close;
            MaterialCardView btnClose = ViewBindings.findChildViewById(rootView, id);
            if (btnClose == null) {
                break missingId;
            }

            id = R.id.pin_step_pager;
            ViewPager2 pinStepPager = ViewBindings.findChildViewById(rootView, id);
            if (pinStepPager == null) {
                break missingId;
            }

            id = R.id.pin_step_pager_indicator;
            WormDotsIndicator pinStepPagerIndicator = ViewBindings.findChildViewById(rootView, id);
            if (pinStepPagerIndicator == null) {
                break missingId;
            }

            ConstraintLayout rootLayout = (ConstraintLayout) rootView;

            return new BottomSheetPinBinding((ConstraintLayout) rootView, btnClose, pinStepPager,
                    pinStepPagerIndicator, rootLayout);
        }
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
