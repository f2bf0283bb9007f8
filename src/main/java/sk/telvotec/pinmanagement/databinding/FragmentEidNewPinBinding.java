/*
 * Binds the fragment__eid__new_pin layout to typed fields. inflate builds the view tree and passes
 * it to bind, which finds the bottom sheet, state view and toolbar beneath the root. It then binds
 * the toolbar's own children through ToolbarPinManagementBinding and constructs the instance. A
 * missing child stops binding with a NullPointerException naming that resource.
 */
package sk.telvotec.pinmanagement.databinding;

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
import sk.telvotec.pinmanagement.R;

public final
class FragmentEidNewPinBinding implements ViewBinding {
  @NonNull
  public final CoordinatorLayout rootView;

  @NonNull
  public final PinViewBottomSheet pinViewBottomSheet;

  @NonNull
  public final StateView stateView;

  /**
   * This is a nested binding, so the back button and title are reached as toolbar.btnMenuBack and
   * toolbar.txtToolbarTitle.
   */
  @NonNull
  public final ToolbarPinManagementBinding toolbar;

  public FragmentEidNewPinBinding(@NonNull CoordinatorLayout rootView,
      @NonNull PinViewBottomSheet pinViewBottomSheet, @NonNull StateView stateView,
      @NonNull ToolbarPinManagementBinding toolbar) {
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
  public static FragmentEidNewPinBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentEidNewPinBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater is always told not to attach, so the parent only lends layout params.
    // Attachment happens through addView, which throws if attachToParent is true and parent is
    // null.
    View root = inflater.inflate(R.layout.fragment__eid__new_pin, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentEidNewPinBinding bind(@NonNull View rootView) {
    // Looks up each required child in turn; the first missing one is reported by its ID.
    int id;
    missingId: {
      // Setting id before each lookup means a break leaves it on the missing resource; if
      // state_view is absent, the message names state_view.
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
      // A toolbar lacking btn_menu_back or txt_toolbar_title throws from this nested bind, naming
      // that child.
      ToolbarPinManagementBinding binding_toolbar = ToolbarPinManagementBinding.bind(toolbar);

      return new FragmentEidNewPinBinding((CoordinatorLayout) rootView, pinViewBottomSheet,
          stateView, binding_toolbar);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
