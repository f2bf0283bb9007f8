/*
 * Binds the toolbar_nfc_test layout to typed fields for the layout's root, back card and title
 * text. inflate builds the view tree and can add it to a parent. bind then finds both child views
 * by ID and returns a binding that holds them. If either child is missing, bind throws an
 * exception naming the first ID that was absent.
 */
package sk.telvotec.tutorial.databinding;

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

import sk.telvotec.tutorial.R;

/** Binding implementation for layout/toolbar_nfc_test. */
public final class ToolbarNfcTestBinding implements ViewBinding {
  @NonNull
  public final ConstraintLayout rootView;

  @NonNull
  public final MaterialCardView btnMenuBack;

  @NonNull
  public final TextView txtToolbarTitle;

  public ToolbarNfcTestBinding(@NonNull ConstraintLayout rootView,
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
  public static ToolbarNfcTestBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ToolbarNfcTestBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The layout is always inflated with attach set to false, so the returned view is the layout
    // root itself and not the parent; when attachToParent is true, the parent must be non-null for
    // addView below.
    View root = inflater.inflate(R.layout.toolbar_nfc_test, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ToolbarNfcTestBinding bind(@NonNull View rootView) {
    // Reports the first required child view that is missing.
    int id;
    // Each failed lookup leaves this labeled block with id still holding the ID that was just
    // searched, so the lines after the block can name it; a successful lookup of both views
    // returns from inside the block.
    missingId: {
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

      // The cast requires the layout root to be a ConstraintLayout; any other root type throws
      // ClassCastException here.
      return new ToolbarNfcTestBinding((ConstraintLayout) rootView, btnMenuBack, txtToolbarTitle);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
