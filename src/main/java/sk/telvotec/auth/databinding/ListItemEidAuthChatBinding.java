/*
 * Binds one row of the chat list. Bind finds the check box below the root and reuses the root
 * itself as the item layout, and the inflate methods feed bind. A missing check box fails with a
 * NullPointerException naming its id.
 */
package sk.telvotec.auth.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.checkbox.MaterialCheckBox;

import sk.telvotec.auth.R;

public final class ListItemEidAuthChatBinding implements ViewBinding {
  @NonNull
  public final ConstraintLayout rootView;

  @NonNull
  public final MaterialCheckBox checkBox;

  @NonNull
  public final ConstraintLayout layoutItem;

  public ListItemEidAuthChatBinding(@NonNull ConstraintLayout rootView,
      @NonNull MaterialCheckBox checkBox, @NonNull ConstraintLayout layoutItem) {
    this.rootView = rootView;
    this.checkBox = checkBox;
    this.layoutItem = layoutItem;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ListItemEidAuthChatBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ListItemEidAuthChatBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated against parent without attaching, so parent's layout params apply to the row; a
    // true attachToParent with a null parent fails at addView.
    View root = inflater.inflate(R.layout.list_item__eid__auth_chat, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ListItemEidAuthChatBinding bind(@NonNull View rootView) {
    int id = R.id.check_box;
    MaterialCheckBox checkBox = ViewBindings.findChildViewById(rootView, id);
    if (checkBox == null) {
      // Turns the id into a readable resource name, one ending in id/check_box, for the exception
      // message.
      String missingId = rootView.getResources().getResourceName(id);
      throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }

    // The root view itself is the item layout.
    ConstraintLayout layoutItem = (ConstraintLayout) rootView;

    // The same view goes in as both rootView and layoutItem, so the two fields always refer to one
    // object; a root that is not a ConstraintLayout fails at the cast above with
    // ClassCastException.
    return new ListItemEidAuthChatBinding(layoutItem, checkBox, layoutItem);
  }
}
