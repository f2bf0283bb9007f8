/*
 * Holds typed references to the views of the view__state_small layout so that callers can reach
 * them without repeated lookups. Both inflate overloads inflate that layout and pass its root to
 * bind. bind looks up each required child by id and fails on the first one that is absent.
 * Otherwise it builds the binding through the constructor, whose fields are final and so are set
 * once. getRoot returns the layout's root itself as a ConstraintLayout. The other sixteen fields
 * are views found under that root, looked up in the order the constructor takes them.
 */
package sk.telvotec.core.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.airbnb.lottie.LottieAnimationView;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.progressindicator.LinearProgressIndicator;

import sk.telvotec.core.R;

/**
 * Instances come from bind, directly or through inflate. When bind builds one, every field holds a
 * view found under the same root.
 */
public final class ViewStateSmallBinding implements ViewBinding {
  /**
   * This is the root passed to bind, not a child. bind casts it to ConstraintLayout, so a root of
   * another type throws ClassCastException, but only after all sixteen children have been found.
   */
  @NonNull
  public final ConstraintLayout rootView;

  @NonNull
  public final LottieAnimationView animStateViewSmallPhone;

  @NonNull
  public final LottieAnimationView animStateViewSmallResult;

  /**
   * It is typed as a plain View, so widget-specific methods need a cast.
   */
  @NonNull
  public final View borderStateViewSmallResult;

  @NonNull
  public final MaterialButton btnStateViewSmallNegative;

  @NonNull
  public final MaterialButton btnStateViewSmallPositive;

  @NonNull
  public final ImageView imgStateViewIdCard;

  @NonNull
  public final ImageView imgStateViewSmallResult;

  @NonNull
  public final RelativeLayout layoutStateViewIdCard;

  @NonNull
  public final LinearLayout layoutStateViewSmallActions;

  @NonNull
  public final ConstraintLayout layoutStateViewSmallImages;

  @NonNull
  public final RelativeLayout layoutStateViewSmallMessages;

  @NonNull
  public final LinearProgressIndicator progressStateViewSmallPhone;

  @NonNull
  public final TextView txtStateViewSmallMessage;

  @NonNull
  public final TextView txtStateViewSmallMessageHigh;

  @NonNull
  public final TextView txtStateViewSmallMessageLow;

  @NonNull
  public final TextView txtStateViewSmallTitle;

  /**
   * Takes the root first and then the sixteen children, in the same order bind looks them up. It
   * only stores the references and does no checks, so a direct caller must pass views from one
   * inflated layout to keep the fields consistent.
   */
  public ViewStateSmallBinding(@NonNull ConstraintLayout rootView,
      @NonNull LottieAnimationView animStateViewSmallPhone,
      @NonNull LottieAnimationView animStateViewSmallResult,
      @NonNull View borderStateViewSmallResult, @NonNull MaterialButton btnStateViewSmallNegative,
      @NonNull MaterialButton btnStateViewSmallPositive, @NonNull ImageView imgStateViewIdCard,
      @NonNull ImageView imgStateViewSmallResult, @NonNull RelativeLayout layoutStateViewIdCard,
      @NonNull LinearLayout layoutStateViewSmallActions,
      @NonNull ConstraintLayout layoutStateViewSmallImages,
      @NonNull RelativeLayout layoutStateViewSmallMessages,
      @NonNull LinearProgressIndicator progressStateViewSmallPhone,
      @NonNull TextView txtStateViewSmallMessage, @NonNull TextView txtStateViewSmallMessageHigh,
      @NonNull TextView txtStateViewSmallMessageLow, @NonNull TextView txtStateViewSmallTitle) {
    this.rootView = rootView;
    this.animStateViewSmallPhone = animStateViewSmallPhone;
    this.animStateViewSmallResult = animStateViewSmallResult;
    this.borderStateViewSmallResult = borderStateViewSmallResult;
    this.btnStateViewSmallNegative = btnStateViewSmallNegative;
    this.btnStateViewSmallPositive = btnStateViewSmallPositive;
    this.imgStateViewIdCard = imgStateViewIdCard;
    this.imgStateViewSmallResult = imgStateViewSmallResult;
    this.layoutStateViewIdCard = layoutStateViewIdCard;
    this.layoutStateViewSmallActions = layoutStateViewSmallActions;
    this.layoutStateViewSmallImages = layoutStateViewSmallImages;
    this.layoutStateViewSmallMessages = layoutStateViewSmallMessages;
    this.progressStateViewSmallPhone = progressStateViewSmallPhone;
    this.txtStateViewSmallMessage = txtStateViewSmallMessage;
    this.txtStateViewSmallMessageHigh = txtStateViewSmallMessageHigh;
    this.txtStateViewSmallMessageLow = txtStateViewSmallMessageLow;
    this.txtStateViewSmallTitle = txtStateViewSmallTitle;
  }

  /**
   * This covariant override of ViewBinding.getRoot returns the narrower ConstraintLayout type, so
   * callers need no cast.
   */
  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates with a null parent and no attachment. The layout_ attributes on the XML root are
   * therefore not turned into LayoutParams until the caller adds the root to some parent.
   */
  @NonNull
  public static ViewStateSmallBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewStateSmallBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passes false even when attachToParent is true. With true, the inflater would return the
    // parent rather than the inflated root, and bind needs the root. Here the parent only supplies
    // LayoutParams, and attaching is done separately below.
    View root = inflater.inflate(R.layout.view__state_small, parent, false);
    // If attachToParent is true and parent is null, addView throws NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Throws NullPointerException whose message names the first id not found. For example, if only
   * txt__state_view_small__title is absent, the fifteen earlier lookups succeed and the message
   * ends with that id's resource name.
   */
  @NonNull
  public static ViewStateSmallBinding bind(@NonNull View rootView) {
    // Stops at the first missing child view; id then holds that view's resource id.
    int id;
    // The labeled block has two kinds of exit. The return at its end is reached only when all
    // sixteen lookups succeed. Each break falls through to the throw after the block.
    missingId: {
      id = R.id.anim__state_view_small__phone;
      // findChildViewById is generic, so the declared local type is the cast target. A view with
      // this id but of another class throws ClassCastException here instead of being reported as
      // missing.
      LottieAnimationView animStateViewSmallPhone = ViewBindings.findChildViewById(rootView, id);
      if (animStateViewSmallPhone == null) {
        break missingId;
      }

      id = R.id.anim__state_view_small__result;
      LottieAnimationView animStateViewSmallResult = ViewBindings.findChildViewById(rootView, id);
      if (animStateViewSmallResult == null) {
        break missingId;
      }

      id = R.id.border__state_view_small__result;
      View borderStateViewSmallResult = ViewBindings.findChildViewById(rootView, id);
      if (borderStateViewSmallResult == null) {
        break missingId;
      }

      id = R.id.btn__state_view_small__negative;
      MaterialButton btnStateViewSmallNegative = ViewBindings.findChildViewById(rootView, id);
      if (btnStateViewSmallNegative == null) {
        break missingId;
      }

      id = R.id.btn__state_view_small__positive;
      MaterialButton btnStateViewSmallPositive = ViewBindings.findChildViewById(rootView, id);
      if (btnStateViewSmallPositive == null) {
        break missingId;
      }

      id = R.id.img__state_view__id_card;
      ImageView imgStateViewIdCard = ViewBindings.findChildViewById(rootView, id);
      if (imgStateViewIdCard == null) {
        break missingId;
      }

      id = R.id.img__state_view_small__result;
      ImageView imgStateViewSmallResult = ViewBindings.findChildViewById(rootView, id);
      if (imgStateViewSmallResult == null) {
        break missingId;
      }

      id = R.id.layout__state_view__id_card;
      RelativeLayout layoutStateViewIdCard = ViewBindings.findChildViewById(rootView, id);
      if (layoutStateViewIdCard == null) {
        break missingId;
      }

      id = R.id.layout__state_view_small__actions;
      LinearLayout layoutStateViewSmallActions = ViewBindings.findChildViewById(rootView, id);
      if (layoutStateViewSmallActions == null) {
        break missingId;
      }

      id = R.id.layout__state_view_small__images;
      ConstraintLayout layoutStateViewSmallImages = ViewBindings.findChildViewById(rootView, id);
      if (layoutStateViewSmallImages == null) {
        break missingId;
      }

      id = R.id.layout__state_view_small__messages;
      RelativeLayout layoutStateViewSmallMessages = ViewBindings.findChildViewById(rootView, id);
      if (layoutStateViewSmallMessages == null) {
        break missingId;
      }

      id = R.id.progress__state_view_small__phone;
      LinearProgressIndicator progressStateViewSmallPhone = ViewBindings.findChildViewById(rootView, id);
      if (progressStateViewSmallPhone == null) {
        break missingId;
      }

      id = R.id.txt__state_view_small__message;
      TextView txtStateViewSmallMessage = ViewBindings.findChildViewById(rootView, id);
      if (txtStateViewSmallMessage == null) {
        break missingId;
      }

      id = R.id.txt__state_view_small__message_high;
      TextView txtStateViewSmallMessageHigh = ViewBindings.findChildViewById(rootView, id);
      if (txtStateViewSmallMessageHigh == null) {
        break missingId;
      }

      id = R.id.txt__state_view_small__message_low;
      TextView txtStateViewSmallMessageLow = ViewBindings.findChildViewById(rootView, id);
      if (txtStateViewSmallMessageLow == null) {
        break missingId;
      }

      id = R.id.txt__state_view_small__title;
      TextView txtStateViewSmallTitle = ViewBindings.findChildViewById(rootView, id);
      if (txtStateViewSmallTitle == null) {
        break missingId;
      }

      // The root is cast only after all the lookups, so a missing child is reported before a
      // wrongly typed root.
      return new ViewStateSmallBinding((ConstraintLayout) rootView, animStateViewSmallPhone,
          animStateViewSmallResult, borderStateViewSmallResult, btnStateViewSmallNegative,
          btnStateViewSmallPositive, imgStateViewIdCard, imgStateViewSmallResult,
          layoutStateViewIdCard, layoutStateViewSmallActions, layoutStateViewSmallImages,
          layoutStateViewSmallMessages, progressStateViewSmallPhone, txtStateViewSmallMessage,
          txtStateViewSmallMessageHigh, txtStateViewSmallMessageLow, txtStateViewSmallTitle);
    }
    // getResourceName turns the numeric id into a package:type/name string for the message. It is
    // called only on the failure path.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
