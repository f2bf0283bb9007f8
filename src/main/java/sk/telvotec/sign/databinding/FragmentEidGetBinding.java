/*
 * Keeps typed references to the views of the fragment__eid__get layout: a CoordinatorLayout root,
 * a PinViewBottomSheet, a StateView and a toolbar wrapped in its own ToolbarSignBinding. Both
 * inflate methods inflate that layout and pass its root to bind. bind finds each child by id in a
 * fixed order. It then either builds the binding or throws a NullPointerException naming the first
 * id it could not find. All fields are final and set only by the constructor.
 */
package sk.telvotec.sign.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import sk.telvotec.core.ui.pinView.PinViewBottomSheet;
import sk.telvotec.core.ui.stateView.StateView;
import sk.telvotec.sign.R;

public final class FragmentEidGetBinding implements ViewBinding {
  @NonNull
  public final CoordinatorLayout rootView;

  @NonNull
  public final PinViewBottomSheet pinViewBottomSheet;

  @NonNull
  public final StateView stateView;

  @NonNull
  public final ToolbarSignBinding toolbar;

  public FragmentEidGetBinding(@NonNull CoordinatorLayout rootView,
      @NonNull PinViewBottomSheet pinViewBottomSheet, @NonNull StateView stateView,
      @NonNull ToolbarSignBinding toolbar) {
    this.rootView = rootView;
    this.pinViewBottomSheet = pinViewBottomSheet;
    this.stateView = stateView;
    this.toolbar = toolbar;
  }

  @Override
  @NonNull
  public CoordinatorLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentEidGetBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first view that is missing.
    int id;
    missingId: {
      id = R.id.pin_view_bottom_sheet;
      PinViewBottomSheet pinViewBottomSheet = ViewBindings.findChildViewById(rootView, id);
      if (pinViewBottomSheet == null) {
        break missingId;
      }

      id = R.id.state_view;
      StateView stateView = ViewBindings.findChildViewById(rootView, id);
      if (stateView == null) {
        break missingId;
      }

      id = R.id.toolbar;
      View toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }
      // The toolbar view is wrapped by ToolbarSignBinding.bind, which checks the toolbar's own
      // children and throws with their id if one is absent.
      ToolbarSignBinding binding_toolbar = ToolbarSignBinding.bind(toolbar);

      // The cast throws ClassCastException when the bound root is not a CoordinatorLayout.
      return new FragmentEidGetBinding((CoordinatorLayout) rootView, pinViewBottomSheet,
          stateView, binding_toolbar);
    }
    // getResourceName returns package:type/entry, so a missing state view yields a message ending
    // in :id/state_view.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }

  @NonNull
  public static FragmentEidGetBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentEidGetBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false keeps the returned view as the layout's own root, which bind expects, while
    // parent still supplies layout params. Attaching with a null parent throws at addView.
    View root = inflater.inflate(R.layout.fragment__eid__get, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }
}
