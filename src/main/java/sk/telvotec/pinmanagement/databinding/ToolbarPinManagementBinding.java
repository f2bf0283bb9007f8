/*
 * Binds the toolbar_pin_management layout: a ConstraintLayout root holding a MaterialCardView back
 * control and a title TextView. inflate creates it standalone. The two fragment bindings in this
 * package call bind on the toolbar view they found, so a failure here surfaces from their bind
 * calls.
 */
package sk.telvotec.pinmanagement.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.card.MaterialCardView;

import sk.telvotec.pinmanagement.R;

public final
class ToolbarPinManagementBinding implements ViewBinding {
  @NonNull
  public final ConstraintLayout rootView;

  @NonNull
  public final MaterialCardView btnMenuBack;

  @NonNull
  public final TextView txtToolbarTitle;

  public ToolbarPinManagementBinding(@NonNull ConstraintLayout rootView,
      @NonNull MaterialCardView btnMenuBack, @NonNull TextView txtToolbarTitle) {
    this.rootView = rootView;
    this.btnMenuBack = btnMenuBack;
    this.txtToolbarTitle = txtToolbarTitle;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ToolbarPinManagementBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ToolbarPinManagementBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToParent is never forwarded to the inflater; the parent only lends layout params, and
    // addView below attaches when asked, which needs a non-null parent.
    View root = inflater.inflate(R.layout.toolbar_pin_management, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ToolbarPinManagementBinding bind(@NonNull View rootView) {
    // Looks up each required child in turn; the first missing one is reported by its ID.
    int id;
    missingId: {
      // In the nested case rootView is the fragment's toolbar view, so these lookups search only
      // beneath it, not the whole fragment.
      id = R.id.btn_menu_back;
      MaterialCardView btnMenuBack = ViewBindings.findChildViewById(rootView, id);
      if (btnMenuBack == null) {
        break missingId;
      }

      id = R.id.txt_toolbar_title;
      TextView txtToolbarTitle = ViewBindings.findChildViewById(rootView, id);
      if (txtToolbarTitle == null) {
        break missingId;
      }

      // The cast throws ClassCastException unless the toolbar layout's root is a ConstraintLayout.
      return new ToolbarPinManagementBinding((ConstraintLayout) rootView, btnMenuBack,
          txtToolbarTitle);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
