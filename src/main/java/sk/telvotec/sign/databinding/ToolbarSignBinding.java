/*
 * Keeps typed references to the views of the toolbar_sign layout: a ConstraintLayout root, a
 * MaterialCardView back button and a title TextView. bind looks up the two children by id and
 * either builds the binding or throws a NullPointerException naming the missing id. The inflate
 * methods inflate the layout first and then call bind. FragmentEidGetBinding.bind also calls this
 * bind on its toolbar view, so a layout that includes this toolbar must keep both ids.
 */
package sk.telvotec.sign.databinding;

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

import sk.telvotec.sign.R;

public final class ToolbarSignBinding implements ViewBinding {
  @NonNull
  public final ConstraintLayout rootView;

  @NonNull
  public final MaterialCardView btnMenuBack;

  @NonNull
  public final TextView txtToolbarTitle;

  public ToolbarSignBinding(@NonNull ConstraintLayout rootView,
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
  public static ToolbarSignBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first view that is missing.
    int id;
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

      // Throws ClassCastException if the root passed to bind is not a ConstraintLayout, including
      // a toolbar view found by an enclosing binding.
      return new ToolbarSignBinding((ConstraintLayout) rootView, btnMenuBack, txtToolbarTitle);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }

  @NonNull
  public static ToolbarSignBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent the inflater cannot build layout params, so the root's layout_ attributes are
    // not applied until a parent is given.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ToolbarSignBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.toolbar_sign, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }
}
