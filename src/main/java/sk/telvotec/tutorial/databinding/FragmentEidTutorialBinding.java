/*
 * Keeps typed references to the views of the fragment__eid__tutorial layout: a ConstraintLayout
 * root, two plain View children and a message TextView. bind looks them up by id in constructor
 * order. It either builds the binding or throws a NullPointerException naming the first absent id.
 * The inflate methods inflate the layout and pass its root to bind.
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

public final class FragmentEidTutorialBinding implements ViewBinding {
  @NonNull
  public final ConstraintLayout rootView;

  /**
   * bottomSpace and centerLineTutorial are typed as View, so only View methods are available on
   * them without a cast.
   */
  @NonNull
  public final View bottomSpace;

  @NonNull
  public final View centerLineTutorial;

  @NonNull
  public final TextView txtTutorialMessage;

  public FragmentEidTutorialBinding(@NonNull ConstraintLayout rootView,
      @NonNull View bottomSpace, @NonNull View centerLineTutorial,
      @NonNull TextView txtTutorialMessage) {
    this.rootView = rootView;
    this.bottomSpace = bottomSpace;
    this.centerLineTutorial = centerLineTutorial;
    this.txtTutorialMessage = txtTutorialMessage;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentEidTutorialBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first view that is missing.
    int id;
    missingId: {
      id = R.id.bottom_space;
      View bottomSpace = ViewBindings.findChildViewById(rootView, id);
      if (bottomSpace == null) {
        break missingId;
      }

      id = R.id.center_line__tutorial;
      View centerLineTutorial = ViewBindings.findChildViewById(rootView, id);
      if (centerLineTutorial == null) {
        break missingId;
      }

      id = R.id.txt__tutorial__message;
      TextView txtTutorialMessage = ViewBindings.findChildViewById(rootView, id);
      if (txtTutorialMessage == null) {
        break missingId;
      }

      // Throws ClassCastException if the bound root is not a ConstraintLayout.
      return new FragmentEidTutorialBinding((ConstraintLayout) rootView, bottomSpace,
          centerLineTutorial, txtTutorialMessage);
    }
    // Example: with bottom_space absent, the block is left on the first check, so the message
    // names id/bottom_space even if the others are also missing.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }

  @NonNull
  public static FragmentEidTutorialBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentEidTutorialBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated unattached so bind gets the layout's root rather than parent. When attachToParent
    // is true, addView needs a non-null parent.
    View root = inflater.inflate(R.layout.fragment__eid__tutorial, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }
}
