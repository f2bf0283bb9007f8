/*
 * Gathers the views of the state layout into one holder whose fields never change: two Lottie
 * animations, a linear progress indicator, result image and texts, an ID card area and three
 * action buttons. The two inflate methods inflate the layout and then call bind; bind can also be
 * called on a root inflated elsewhere. bind resolves all 17 child ids in a fixed order, throws a
 * NullPointerException naming the first one absent, and otherwise hands them to the constructor.
 * getRoot returns the same ConstraintLayout under which the children were found.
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
 * Implements ViewBinding so code that knows only the interface can fetch the root.
 */
public final class ViewStateBinding implements ViewBinding {
  @NonNull
  public final ConstraintLayout rootView;

  /**
   * Both Lottie views, the phone one and the result one, are required; bind fails if either id is
   * absent from the layout.
   */
  @NonNull
  public final LottieAnimationView animStateViewPhone;

  @NonNull
  public final LottieAnimationView animStateViewResult;

  /**
   * Typed only as View, so any view class under this id satisfies the lookup.
   */
  @NonNull
  public final View borderStateViewResult;

  @NonNull
  public final MaterialButton btnStateViewNegative;

  @NonNull
  public final MaterialButton btnStateViewPositive;

  /**
   * Kept as a separate field from btnStateViewPositive; the layout must contain all three buttons
   * for bind to succeed.
   */
  @NonNull
  public final MaterialButton btnStateViewPositive2;

  @NonNull
  public final ImageView imgStateViewIdCard;

  @NonNull
  public final ImageView imgStateViewResult;

  @NonNull
  public final LinearLayout layoutStateViewActions;

  @NonNull
  public final RelativeLayout layoutStateViewIdCard;

  /**
   * The lookup result is assigned to this type, so the view under this id must be a
   * LinearProgressIndicator or a subclass, or the assignment throws ClassCastException.
   */
  @NonNull
  public final LinearProgressIndicator progressStateViewPhone;

  @NonNull
  public final TextView txtStateViewIdCardMessage;

  @NonNull
  public final TextView txtStateViewPhoneMessage;

  @NonNull
  public final TextView txtStateViewProgressMessage;

  @NonNull
  public final TextView txtStateViewResultMessage;

  @NonNull
  public final TextView txtStateViewResultTitle;

  @NonNull
  public final TextView txtStateViewResultTitleMessage;

  /**
   * Only assigns fields; bind is the path that guarantees no argument is null.
   */
  public ViewStateBinding(@NonNull ConstraintLayout rootView,
      @NonNull LottieAnimationView animStateViewPhone,
      @NonNull LottieAnimationView animStateViewResult, @NonNull View borderStateViewResult,
      @NonNull MaterialButton btnStateViewNegative, @NonNull MaterialButton btnStateViewPositive,
      @NonNull MaterialButton btnStateViewPositive2, @NonNull ImageView imgStateViewIdCard,
      @NonNull ImageView imgStateViewResult, @NonNull LinearLayout layoutStateViewActions,
      @NonNull RelativeLayout layoutStateViewIdCard,
      @NonNull LinearProgressIndicator progressStateViewPhone,
      @NonNull TextView txtStateViewIdCardMessage, @NonNull TextView txtStateViewPhoneMessage,
      @NonNull TextView txtStateViewProgressMessage, @NonNull TextView txtStateViewResultMessage,
      @NonNull TextView txtStateViewResultTitle, @NonNull TextView txtStateViewResultTitleMessage) {
    this.rootView = rootView;
    this.animStateViewPhone = animStateViewPhone;
    this.animStateViewResult = animStateViewResult;
    this.borderStateViewResult = borderStateViewResult;
    this.btnStateViewNegative = btnStateViewNegative;
    this.btnStateViewPositive = btnStateViewPositive;
    this.btnStateViewPositive2 = btnStateViewPositive2;
    this.imgStateViewIdCard = imgStateViewIdCard;
    this.imgStateViewResult = imgStateViewResult;
    this.layoutStateViewActions = layoutStateViewActions;
    this.layoutStateViewIdCard = layoutStateViewIdCard;
    this.progressStateViewPhone = progressStateViewPhone;
    this.txtStateViewIdCardMessage = txtStateViewIdCardMessage;
    this.txtStateViewPhoneMessage = txtStateViewPhoneMessage;
    this.txtStateViewProgressMessage = txtStateViewProgressMessage;
    this.txtStateViewResultMessage = txtStateViewResultMessage;
    this.txtStateViewResultTitle = txtStateViewResultTitle;
    this.txtStateViewResultTitleMessage = txtStateViewResultTitleMessage;
  }

  /**
   * Narrows the View return of ViewBinding.getRoot to ConstraintLayout.
   */
  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewStateBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root's layout_ attributes are not converted to LayoutParams, so the
    // caller must set them when adding the view.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewStateBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attach stays false so inflate returns the new root rather than parent, and bind searches the
    // right view; parent is passed only so LayoutParams are built against it.
    View root = inflater.inflate(R.layout.view__state, parent, false);
    // attachToParent true with a null parent throws a NullPointerException at addView.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Requires rootView to be a ConstraintLayout and to contain all 17 child ids.
   */
  @NonNull
  public static ViewStateBinding bind(@NonNull View rootView) {
    // Stops at the first missing child view; id then holds the id to report.
    int id;
    // A failed lookup breaks to the error code below, while success returns from inside, so the
    // code after this block runs only when a view is missing.
    missingId: {
      // If both Lottie views exist but border__state_view__result does not, id holds
      // R.id.border__state_view__result when the block is left, and no later lookup runs.
      id = R.id.anim__state_view__phone;
      LottieAnimationView animStateViewPhone = ViewBindings.findChildViewById(rootView, id);
      if (animStateViewPhone == null) {
        break missingId;
      }

      id = R.id.anim__state_view__result;
      LottieAnimationView animStateViewResult = ViewBindings.findChildViewById(rootView, id);
      if (animStateViewResult == null) {
        break missingId;
      }

      id = R.id.border__state_view__result;
      View borderStateViewResult = ViewBindings.findChildViewById(rootView, id);
      if (borderStateViewResult == null) {
        break missingId;
      }

      id = R.id.btn__state_view__negative;
      MaterialButton btnStateViewNegative = ViewBindings.findChildViewById(rootView, id);
      if (btnStateViewNegative == null) {
        break missingId;
      }

      id = R.id.btn__state_view__positive;
      MaterialButton btnStateViewPositive = ViewBindings.findChildViewById(rootView, id);
      if (btnStateViewPositive == null) {
        break missingId;
      }

      id = R.id.btn__state_view__positive_2;
      MaterialButton btnStateViewPositive2 = ViewBindings.findChildViewById(rootView, id);
      if (btnStateViewPositive2 == null) {
        break missingId;
      }

      id = R.id.img__state_view__id_card;
      ImageView imgStateViewIdCard = ViewBindings.findChildViewById(rootView, id);
      if (imgStateViewIdCard == null) {
        break missingId;
      }

      id = R.id.img__state_view__result;
      ImageView imgStateViewResult = ViewBindings.findChildViewById(rootView, id);
      if (imgStateViewResult == null) {
        break missingId;
      }

      id = R.id.layout__state_view__actions;
      LinearLayout layoutStateViewActions = ViewBindings.findChildViewById(rootView, id);
      if (layoutStateViewActions == null) {
        break missingId;
      }

      id = R.id.layout__state_view__id_card;
      RelativeLayout layoutStateViewIdCard = ViewBindings.findChildViewById(rootView, id);
      if (layoutStateViewIdCard == null) {
        break missingId;
      }

      id = R.id.progress__state_view__phone;
      LinearProgressIndicator progressStateViewPhone = ViewBindings.findChildViewById(rootView, id);
      if (progressStateViewPhone == null) {
        break missingId;
      }

      id = R.id.txt__state_view__id_card_message;
      TextView txtStateViewIdCardMessage = ViewBindings.findChildViewById(rootView, id);
      if (txtStateViewIdCardMessage == null) {
        break missingId;
      }

      id = R.id.txt__state_view__phone_message;
      TextView txtStateViewPhoneMessage = ViewBindings.findChildViewById(rootView, id);
      if (txtStateViewPhoneMessage == null) {
        break missingId;
      }

      id = R.id.txt__state_view__progress_message;
      TextView txtStateViewProgressMessage = ViewBindings.findChildViewById(rootView, id);
      if (txtStateViewProgressMessage == null) {
        break missingId;
      }

      id = R.id.txt__state_view__result_message;
      TextView txtStateViewResultMessage = ViewBindings.findChildViewById(rootView, id);
      if (txtStateViewResultMessage == null) {
        break missingId;
      }

      id = R.id.txt__state_view__result_title;
      TextView txtStateViewResultTitle = ViewBindings.findChildViewById(rootView, id);
      if (txtStateViewResultTitle == null) {
        break missingId;
      }

      id = R.id.txt__state_view__result_title_message;
      TextView txtStateViewResultTitleMessage = ViewBindings.findChildViewById(rootView, id);
      if (txtStateViewResultTitleMessage == null) {
        break missingId;
      }

      // The cast happens after every lookup succeeded, so a root of the wrong type raises
      // ClassCastException, not the missing-view error.
      return new ViewStateBinding((ConstraintLayout) rootView, animStateViewPhone,
          animStateViewResult, borderStateViewResult, btnStateViewNegative, btnStateViewPositive,
          btnStateViewPositive2, imgStateViewIdCard, imgStateViewResult, layoutStateViewActions,
          layoutStateViewIdCard, progressStateViewPhone, txtStateViewIdCardMessage,
          txtStateViewPhoneMessage, txtStateViewProgressMessage, txtStateViewResultMessage,
          txtStateViewResultTitle, txtStateViewResultTitleMessage);
    }
    // Converts the numeric id to its package:type/entry resource name for the message; an id
    // unknown to rootView's resources raises Resources.NotFoundException instead.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
