/*
 * Binds the toolbar_tutorial layout to a ConstraintLayout root and its one title TextView. inflate
 * builds the view tree, adds it to the parent on request and passes the root to bind. bind looks
 * up the title by ID and throws an exception naming that ID if the view is absent.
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

import sk.telvotec.tutorial.R;

/** Binding implementation for layout/toolbar_tutorial. */
public final class ToolbarTutorialBinding implements ViewBinding {
  @NonNull
  public final ConstraintLayout rootView;

  @NonNull
  public final TextView txtToolbarTitle;

  public ToolbarTutorialBinding(@NonNull ConstraintLayout rootView,
      @NonNull TextView txtToolbarTitle) {
    this.rootView = rootView;
    this.txtToolbarTitle = txtToolbarTitle;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ToolbarTutorialBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ToolbarTutorialBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The root is inflated unattached so that bind receives the layout root; a true attachToParent
    // with a null parent fails at addView.
    View root = inflater.inflate(R.layout.toolbar_tutorial, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ToolbarTutorialBinding bind(@NonNull View rootView) {
    // Reports the required child view if it is missing.
    int id;
    // The labeled block keeps the searched ID in id when the lookup fails, so the error message
    // below names the missing view.
    missingId: {
      id = R.id.txt_toolbar_title;
      TextView txtToolbarTitle = ViewBindings.findChildViewById(rootView, id);
      if (txtToolbarTitle == null) {
        break missingId;
      }

      // The root must be a ConstraintLayout or this cast throws ClassCastException.
      return new ToolbarTutorialBinding((ConstraintLayout) rootView, txtToolbarTitle);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
