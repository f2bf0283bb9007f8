/*
 * Keeps typed references to the views of the fragment__eid__nfc_test layout: a CoordinatorLayout
 * root and eight required children. These include a Lottie result animation, a StateView, a
 * content ConstraintLayout, title and message texts, and a toolbar wrapped in
 * ToolbarNfcTestBinding. bind resolves the children by id in constructor order and stops at the
 * first missing one with a NullPointerException that names it. The inflate methods inflate the
 * layout and pass its root to bind.
 */
package sk.telvotec.tutorial.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.airbnb.lottie.LottieAnimationView;
import com.google.android.material.button.MaterialButton;

import sk.telvotec.core.ui.stateView.StateView;
import sk.telvotec.tutorial.R;

public final class FragmentEidNfcTestBinding implements ViewBinding {
  @NonNull
  public final CoordinatorLayout rootView;

  @NonNull
  public final LottieAnimationView animNfcTestResult;

  /**
   * Typed as View, so only View methods are reachable without a cast.
   */
  @NonNull
  public final View borderNfcStateResult;

  @NonNull
  public final MaterialButton btnContinue;

  @NonNull
  public final ConstraintLayout layoutContent;

  @NonNull
  public final StateView stateView;

  /**
   * A nested binding for the view with id toolbar, not the view itself.
   */
  @NonNull
  public final ToolbarNfcTestBinding toolbar;

  @NonNull
  public final TextView txtNfcStateMessage;

  @NonNull
  public final TextView txtNfcStateTitle;

  public FragmentEidNfcTestBinding(@NonNull CoordinatorLayout rootView,
      @NonNull LottieAnimationView animNfcTestResult, @NonNull View borderNfcStateResult,
      @NonNull MaterialButton btnContinue, @NonNull ConstraintLayout layoutContent,
      @NonNull StateView stateView, @NonNull ToolbarNfcTestBinding toolbar,
      @NonNull TextView txtNfcStateMessage, @NonNull TextView txtNfcStateTitle) {
    this.rootView = rootView;
    this.animNfcTestResult = animNfcTestResult;
    this.borderNfcStateResult = borderNfcStateResult;
    this.btnContinue = btnContinue;
    this.layoutContent = layoutContent;
    this.stateView = stateView;
    this.toolbar = toolbar;
    this.txtNfcStateMessage = txtNfcStateMessage;
    this.txtNfcStateTitle = txtNfcStateTitle;
  }

  @Override
  @NonNull
  public CoordinatorLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentEidNfcTestBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first view that is missing.
    int id;
    missingId: {
      id = R.id.anim__nfc_test__result;
      LottieAnimationView animNfcTestResult = ViewBindings.findChildViewById(rootView, id);
      if (animNfcTestResult == null) {
        break missingId;
      }

      id = R.id.border__nfc_state__result;
      View borderNfcStateResult = ViewBindings.findChildViewById(rootView, id);
      if (borderNfcStateResult == null) {
        break missingId;
      }

      id = R.id.btn_continue;
      MaterialButton btnContinue = ViewBindings.findChildViewById(rootView, id);
      if (btnContinue == null) {
        break missingId;
      }

      id = R.id.layout_content;
      ConstraintLayout layoutContent = ViewBindings.findChildViewById(rootView, id);
      if (layoutContent == null) {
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
      // The nested bind runs as the sixth check, so its failure is raised before the two text
      // views are looked up.
      ToolbarNfcTestBinding binding_toolbar = ToolbarNfcTestBinding.bind(toolbar);

      id = R.id.txt__nfc_state__message;
      TextView txtNfcStateMessage = ViewBindings.findChildViewById(rootView, id);
      if (txtNfcStateMessage == null) {
        break missingId;
      }

      id = R.id.txt__nfc_state__title;
      TextView txtNfcStateTitle = ViewBindings.findChildViewById(rootView, id);
      if (txtNfcStateTitle == null) {
        break missingId;
      }

      // The root must be a CoordinatorLayout, or this cast throws ClassCastException.
      return new FragmentEidNfcTestBinding((CoordinatorLayout) rootView, animNfcTestResult,
          borderNfcStateResult, btnContinue, layoutContent, stateView, binding_toolbar,
          txtNfcStateMessage, txtNfcStateTitle);
    }
    // Example: with txt__nfc_state__title absent, all seven earlier lookups succeed, id ends as
    // R.id.txt__nfc_state__title, and the message names that entry.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }

  @NonNull
  public static FragmentEidNfcTestBinding inflate(@NonNull LayoutInflater inflater) {
    // Uses no parent, so the root's layout_ attributes produce no layout params until the view is
    // attached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentEidNfcTestBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater never attaches, which keeps root as the layout's own root for bind. addView
    // does the attaching and needs parent to be non-null.
    View root = inflater.inflate(R.layout.fragment__eid__nfc_test, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }
}
