/*
 * Binds the toolbar layout's back control, verify icon and title so screens can reach them as
 * fields. Either inflate method builds the tree and hands its root to bind. The eID fragment
 * binding calls bind directly on the toolbar view it found inside its own layout. Any missing
 * child makes bind throw a NullPointerException naming that child's id.
 */
package sk.telvotec.auth.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.card.MaterialCardView;

import sk.telvotec.auth.R;

public final class ToolbarAuthBinding implements ViewBinding {
  @NonNull
  public final ConstraintLayout rootView;

  @NonNull
  public final MaterialCardView btnMenuBack;

  @NonNull
  public final ImageView btnMenuVerify;

  @NonNull
  public final TextView txtToolbarTitle;

  public ToolbarAuthBinding(@NonNull ConstraintLayout rootView,
      @NonNull MaterialCardView btnMenuBack, @NonNull ImageView btnMenuVerify,
      @NonNull TextView txtToolbarTitle) {
    this.rootView = rootView;
    this.btnMenuBack = btnMenuBack;
    this.btnMenuVerify = btnMenuVerify;
    this.txtToolbarTitle = txtToolbarTitle;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ToolbarAuthBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ToolbarAuthBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Parent supplies layout params for the root without attaching it; a true attachToParent with
    // a null parent throws at addView.
    View root = inflater.inflate(R.layout.toolbar_auth, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ToolbarAuthBinding bind(@NonNull View rootView) {
    // Each lookup records its id so a missing view can be reported by name.
    int id;
    // Lookups run back control, verify icon, title; the first one missing leaves its id in id and
    // jumps past the return to the error below.
    missingId: {
      id = R.id.btn_menu_back;
      MaterialCardView btnMenuBack = ViewBindings.findChildViewById(rootView, id);
      if (btnMenuBack == null) {
        break missingId;
      }

      id = R.id.btn_menu_verify;
      ImageView btnMenuVerify = ViewBindings.findChildViewById(rootView, id);
      if (btnMenuVerify == null) {
        break missingId;
      }

      id = R.id.txt_toolbar_title;
      TextView txtToolbarTitle = ViewBindings.findChildViewById(rootView, id);
      if (txtToolbarTitle == null) {
        break missingId;
      }

      // The cast needs the toolbar layout's root to be a ConstraintLayout; when called from the
      // fragment binding, that root is the view found under R.id.toolbar.
      return new ToolbarAuthBinding((ConstraintLayout) rootView, btnMenuBack, btnMenuVerify,
          txtToolbarTitle);
    }
    // Resolves the failing id to its resource name, such as one ending in id/btn_menu_verify, so
    // the message names the absent view.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
