/*
 * Gives typed access to the fragment__eid__pin_management layout. inflate produces the view tree,
 * and bind looks up twenty children beneath the root in a fixed order. bind then passes them, with
 * the root cast to CoordinatorLayout, to the constructor. The toolbar child is wrapped in its own
 * ToolbarPinManagementBinding rather than stored as a plain view. For BOK, KEP and PUK the fields
 * come in parallel sets: an action TextView, an info ImageView, a state ImageView and a state
 * TextView. Beside these sit the LinearLayout rows btnPinAuth, btnPinSig and btnPuk.
 */
package sk.telvotec.pinmanagement.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import sk.telvotec.core.ui.pinView.PinViewBottomSheet;
import sk.telvotec.core.ui.stateView.StateView;
import sk.telvotec.pinmanagement.R;

public final
class FragmentEidPinManagementBinding implements ViewBinding {
  @NonNull
  public final CoordinatorLayout rootView;

  @NonNull
  public final TextView btnBokAction;

  @NonNull
  public final ImageView btnBokInfo;

  @NonNull
  public final TextView btnKepAction;

  @NonNull
  public final ImageView btnKepInfo;

  @NonNull
  public final LinearLayout btnPinAuth;

  @NonNull
  public final LinearLayout btnPinSig;

  @NonNull
  public final LinearLayout btnPuk;

  @NonNull
  public final TextView btnPukAction;

  @NonNull
  public final ImageView btnPukInfo;

  @NonNull
  public final ConstraintLayout container;

  @NonNull
  public final ImageView imgBokState;

  @NonNull
  public final ImageView imgKepState;

  @NonNull
  public final ImageView imgPukState;

  @NonNull
  public final LinearLayout layoutContent;

  @NonNull
  public final PinViewBottomSheet pinViewBottomSheet;

  @NonNull
  public final StateView stateView;

  @NonNull
  public final ToolbarPinManagementBinding toolbar;

  @NonNull
  public final TextView txtBokState;

  @NonNull
  public final TextView txtKepState;

  @NonNull
  public final TextView txtPukState;

  public FragmentEidPinManagementBinding(@NonNull CoordinatorLayout rootView,
      @NonNull TextView btnBokAction, @NonNull ImageView btnBokInfo,
      @NonNull TextView btnKepAction, @NonNull ImageView btnKepInfo,
      @NonNull LinearLayout btnPinAuth, @NonNull LinearLayout btnPinSig,
      @NonNull LinearLayout btnPuk, @NonNull TextView btnPukAction, @NonNull ImageView btnPukInfo,
      @NonNull ConstraintLayout container, @NonNull ImageView imgBokState,
      @NonNull ImageView imgKepState, @NonNull ImageView imgPukState,
      @NonNull LinearLayout layoutContent, @NonNull PinViewBottomSheet pinViewBottomSheet,
      @NonNull StateView stateView, @NonNull ToolbarPinManagementBinding toolbar,
      @NonNull TextView txtBokState, @NonNull TextView txtKepState, @NonNull TextView txtPukState) {
    this.rootView = rootView;
    this.btnBokAction = btnBokAction;
    this.btnBokInfo = btnBokInfo;
    this.btnKepAction = btnKepAction;
    this.btnKepInfo = btnKepInfo;
    this.btnPinAuth = btnPinAuth;
    this.btnPinSig = btnPinSig;
    this.btnPuk = btnPuk;
    this.btnPukAction = btnPukAction;
    this.btnPukInfo = btnPukInfo;
    this.container = container;
    this.imgBokState = imgBokState;
    this.imgKepState = imgKepState;
    this.imgPukState = imgPukState;
    this.layoutContent = layoutContent;
    this.pinViewBottomSheet = pinViewBottomSheet;
    this.stateView = stateView;
    this.toolbar = toolbar;
    this.txtBokState = txtBokState;
    this.txtKepState = txtKepState;
    this.txtPukState = txtPukState;
  }

  @Override
  @NonNull
  public CoordinatorLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentEidPinManagementBinding inflate(@NonNull LayoutInflater inflater) {
    // Convenience overload with no parent and no attachment, so the inflated root gets no layout
    // params from a container and stays detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentEidPinManagementBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passes false so the inflater never attaches; the parent only shapes layout params, and
    // attachment is done explicitly below.
    View root = inflater.inflate(R.layout.fragment__eid__pin_management, parent, false);
    if (attachToParent) {
      // This branch is reached only when attachToParent is true; a null parent here throws
      // NullPointerException, so callers asking for attachment must pass one.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentEidPinManagementBinding bind(@NonNull View rootView) {
    // Looks up each required child in turn; the first missing one is reported by its ID.
    int id;
    // Each step assigns id before its lookup, so a break leaves id holding exactly the resource
    // that was not found. For example, if btn_kep_info is absent, id equals R.id.btn_kep_info when
    // control reaches the message.
    missingId: {
      id = R.id.btn_bok_action;
      // findChildViewById searches the descendants of rootView, not rootView itself, and returns
      // null when no match exists.
      TextView btnBokAction = ViewBindings.findChildViewById(rootView, id);
      if (btnBokAction == null) {
        break missingId;
      }

      id = R.id.btn_bok_info;
      ImageView btnBokInfo = ViewBindings.findChildViewById(rootView, id);
      if (btnBokInfo == null) {
        break missingId;
      }

      id = R.id.btn_kep_action;
      TextView btnKepAction = ViewBindings.findChildViewById(rootView, id);
      if (btnKepAction == null) {
        break missingId;
      }

      id = R.id.btn_kep_info;
      ImageView btnKepInfo = ViewBindings.findChildViewById(rootView, id);
      if (btnKepInfo == null) {
        break missingId;
      }

      id = R.id.btn_pin_auth;
      LinearLayout btnPinAuth = ViewBindings.findChildViewById(rootView, id);
      if (btnPinAuth == null) {
        break missingId;
      }

      id = R.id.btn_pin_sig;
      LinearLayout btnPinSig = ViewBindings.findChildViewById(rootView, id);
      if (btnPinSig == null) {
        break missingId;
      }

      id = R.id.btn_puk;
      LinearLayout btnPuk = ViewBindings.findChildViewById(rootView, id);
      if (btnPuk == null) {
        break missingId;
      }

      id = R.id.btn_puk_action;
      TextView btnPukAction = ViewBindings.findChildViewById(rootView, id);
      if (btnPukAction == null) {
        break missingId;
      }

      id = R.id.btn_puk_info;
      ImageView btnPukInfo = ViewBindings.findChildViewById(rootView, id);
      if (btnPukInfo == null) {
        break missingId;
      }

      id = R.id.container;
      ConstraintLayout container = ViewBindings.findChildViewById(rootView, id);
      if (container == null) {
        break missingId;
      }

      id = R.id.img_bok_state;
      ImageView imgBokState = ViewBindings.findChildViewById(rootView, id);
      if (imgBokState == null) {
        break missingId;
      }

      id = R.id.img_kep_state;
      ImageView imgKepState = ViewBindings.findChildViewById(rootView, id);
      if (imgKepState == null) {
        break missingId;
      }

      id = R.id.img_puk_state;
      ImageView imgPukState = ViewBindings.findChildViewById(rootView, id);
      if (imgPukState == null) {
        break missingId;
      }

      id = R.id.layout_content;
      LinearLayout layoutContent = ViewBindings.findChildViewById(rootView, id);
      if (layoutContent == null) {
        break missingId;
      }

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
      // The toolbar is fetched as a plain View because its children are resolved by the nested
      // binding on the next step.
      View toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }
      // The toolbar's children are bound here, before the three state TextViews are looked up. So
      // a missing btn_menu_back or txt_toolbar_title throws from the nested bind and is reported
      // ahead of any missing txt_*_state view.
      ToolbarPinManagementBinding binding_toolbar = ToolbarPinManagementBinding.bind(toolbar);

      id = R.id.txt_bok_state;
      TextView txtBokState = ViewBindings.findChildViewById(rootView, id);
      if (txtBokState == null) {
        break missingId;
      }

      id = R.id.txt_kep_state;
      TextView txtKepState = ViewBindings.findChildViewById(rootView, id);
      if (txtKepState == null) {
        break missingId;
      }

      id = R.id.txt_puk_state;
      TextView txtPukState = ViewBindings.findChildViewById(rootView, id);
      if (txtPukState == null) {
        break missingId;
      }

      // Reached only when all twenty lookups succeeded; the cast is the last check and throws
      // ClassCastException if the root is not a CoordinatorLayout.
      return new FragmentEidPinManagementBinding((CoordinatorLayout) rootView, btnBokAction,
          btnBokInfo, btnKepAction, btnKepInfo, btnPinAuth, btnPinSig, btnPuk, btnPukAction,
          btnPukInfo, container, imgBokState, imgKepState, imgPukState, layoutContent,
          pinViewBottomSheet, stateView, binding_toolbar, txtBokState, txtKepState, txtPukState);
    }
    // getResourceName turns the numeric id into its package:type/entry name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    // NullPointerException is thrown even though nothing was dereferenced, so callers catching
    // binding failures must catch that type.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
