/*
 * Collects typed references to every view of the PIN layout so callers can reach them without
 * their own lookups. Callers either inflate the layout through one of the two inflate methods or
 * pass an already inflated root to bind, and both inflate paths end in bind. bind looks up each
 * child by id, throws a NullPointerException naming the first one absent, and otherwise passes
 * them all to the constructor. The resulting object never changes: every field is final and
 * assigned once, and getRoot returns the ConstraintLayout under which the children were found.
 */
package sk.telvotec.core.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;

import sk.telvotec.core.R;

/**
 * Implements ViewBinding so code written only against that interface can still obtain the root
 * through getRoot.
 */
public final class ViewPinBinding implements ViewBinding {
  /**
   * Holds the root that bind received, narrowed to ConstraintLayout.
   */
  @NonNull
  public final ConstraintLayout rootView;

  /**
   * The digit keys btnKeyboard0 to btnKeyboard9 are held as MaterialCardView, unlike the help,
   * GDPR and forgotten-PIN actions, which are MaterialButton, so code changing a key must use card
   * APIs.
   */
  @NonNull
  public final MaterialCardView btnKeyboard0;

  @NonNull
  public final MaterialCardView btnKeyboard1;

  @NonNull
  public final MaterialCardView btnKeyboard2;

  @NonNull
  public final MaterialCardView btnKeyboard3;

  @NonNull
  public final MaterialCardView btnKeyboard4;

  @NonNull
  public final MaterialCardView btnKeyboard5;

  @NonNull
  public final MaterialCardView btnKeyboard6;

  @NonNull
  public final MaterialCardView btnKeyboard7;

  @NonNull
  public final MaterialCardView btnKeyboard8;

  @NonNull
  public final MaterialCardView btnKeyboard9;

  @NonNull
  public final MaterialCardView btnKeyboardBack;

  @NonNull
  public final MaterialButton btnKeyboardForgottenPin;

  @NonNull
  public final MaterialButton btnKeyboardGdpr;

  @NonNull
  public final MaterialButton btnKeyboardHelp;

  @NonNull
  public final MaterialCardView btnKeyboardOk;

  /**
   * Looked up under its own id, separate from btnKeyboardOk and txtBtnKeyboardOk, so the layout
   * must contain all three for bind to succeed.
   */
  @NonNull
  public final RelativeLayout btnKeyboardOkBackground;

  @NonNull
  public final GridLayout keyboardLayout;

  @NonNull
  public final LinearLayout layoutPinViewError;

  /**
   * The eight input slots pinViewInput1 to pinViewInput8 are typed only as View, so any view class
   * under these ids satisfies the lookup.
   */
  @NonNull
  public final View pinViewInput1;

  @NonNull
  public final View pinViewInput2;

  @NonNull
  public final View pinViewInput3;

  @NonNull
  public final View pinViewInput4;

  @NonNull
  public final View pinViewInput5;

  @NonNull
  public final View pinViewInput6;

  @NonNull
  public final View pinViewInput7;

  @NonNull
  public final View pinViewInput8;

  @NonNull
  public final LinearLayout pinViewInputLayout;

  @NonNull
  public final TextView txtBtnKeyboardOk;

  @NonNull
  public final TextView txtPinViewErrorMessage;

  @NonNull
  public final TextView txtPinViewErrorTitle;

  @NonNull
  public final TextView txtPinViewTitle;

  public ViewPinBinding(@NonNull ConstraintLayout rootView, @NonNull MaterialCardView btnKeyboard0,
      @NonNull MaterialCardView btnKeyboard1, @NonNull MaterialCardView btnKeyboard2,
      @NonNull MaterialCardView btnKeyboard3, @NonNull MaterialCardView btnKeyboard4,
      @NonNull MaterialCardView btnKeyboard5, @NonNull MaterialCardView btnKeyboard6,
      @NonNull MaterialCardView btnKeyboard7, @NonNull MaterialCardView btnKeyboard8,
      @NonNull MaterialCardView btnKeyboard9, @NonNull MaterialCardView btnKeyboardBack,
      @NonNull MaterialButton btnKeyboardForgottenPin, @NonNull MaterialButton btnKeyboardGdpr,
      @NonNull MaterialButton btnKeyboardHelp, @NonNull MaterialCardView btnKeyboardOk,
      @NonNull RelativeLayout btnKeyboardOkBackground, @NonNull GridLayout keyboardLayout,
      @NonNull LinearLayout layoutPinViewError, @NonNull View pinViewInput1,
      @NonNull View pinViewInput2, @NonNull View pinViewInput3, @NonNull View pinViewInput4,
      @NonNull View pinViewInput5, @NonNull View pinViewInput6, @NonNull View pinViewInput7,
      @NonNull View pinViewInput8, @NonNull LinearLayout pinViewInputLayout,
      @NonNull TextView txtBtnKeyboardOk, @NonNull TextView txtPinViewErrorMessage,
      @NonNull TextView txtPinViewErrorTitle, @NonNull TextView txtPinViewTitle) {
    this.rootView = rootView;
    this.btnKeyboard0 = btnKeyboard0;
    this.btnKeyboard1 = btnKeyboard1;
    this.btnKeyboard2 = btnKeyboard2;
    this.btnKeyboard3 = btnKeyboard3;
    this.btnKeyboard4 = btnKeyboard4;
    this.btnKeyboard5 = btnKeyboard5;
    this.btnKeyboard6 = btnKeyboard6;
    this.btnKeyboard7 = btnKeyboard7;
    this.btnKeyboard8 = btnKeyboard8;
    this.btnKeyboard9 = btnKeyboard9;
    this.btnKeyboardBack = btnKeyboardBack;
    this.btnKeyboardForgottenPin = btnKeyboardForgottenPin;
    this.btnKeyboardGdpr = btnKeyboardGdpr;
    this.btnKeyboardHelp = btnKeyboardHelp;
    this.btnKeyboardOk = btnKeyboardOk;
    this.btnKeyboardOkBackground = btnKeyboardOkBackground;
    this.keyboardLayout = keyboardLayout;
    this.layoutPinViewError = layoutPinViewError;
    this.pinViewInput1 = pinViewInput1;
    this.pinViewInput2 = pinViewInput2;
    this.pinViewInput3 = pinViewInput3;
    this.pinViewInput4 = pinViewInput4;
    this.pinViewInput5 = pinViewInput5;
    this.pinViewInput6 = pinViewInput6;
    this.pinViewInput7 = pinViewInput7;
    this.pinViewInput8 = pinViewInput8;
    this.pinViewInputLayout = pinViewInputLayout;
    this.txtBtnKeyboardOk = txtBtnKeyboardOk;
    this.txtPinViewErrorMessage = txtPinViewErrorMessage;
    this.txtPinViewErrorTitle = txtPinViewErrorTitle;
    this.txtPinViewTitle = txtPinViewTitle;
  }

  /**
   * Narrows the View returned by ViewBinding.getRoot to ConstraintLayout, so callers can use
   * layout-specific methods without a cast.
   */
  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewPinBinding inflate(@NonNull LayoutInflater inflater) {
    // With a null parent, LayoutInflater does not turn the root's layout_ attributes into
    // LayoutParams, so whoever later adds this root to a container must set them.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewPinBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
    // Attach is forced to false even when attachToParent is true, because inflate with attach true
    // would return parent instead of the new root, and bind would then search the wrong view;
    // passing parent still builds the LayoutParams against it.
    View root = inflater.inflate(R.layout.view__pin, parent, false);
    // When attachToParent is true, parent must not be null, or addView throws a
    // NullPointerException here.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Works on any root, whether inflated above or elsewhere; all 31 child ids must resolve below
   * rootView, and rootView must be a ConstraintLayout.
   */
  @NonNull
  public static ViewPinBinding bind(@NonNull View rootView) {
    // Stops at the first missing child view; id then holds the id to report.
    int id;
    // Each failed lookup breaks out of this labeled block to the error code after it, while the
    // success path returns from inside it, so the code after the block runs only when a view is
    // missing.
    missingId: {
      // Each id is assigned before its lookup. For example, if btn_keyboard_0 and btn_keyboard_1
      // are found but btn_keyboard_2 is absent, the break leaves id equal to R.id.btn_keyboard_2
      // and no later id is checked.
      id = R.id.btn_keyboard_0;
      MaterialCardView btnKeyboard0 = ViewBindings.findChildViewById(rootView, id);
      if (btnKeyboard0 == null) {
        break missingId;
      }

      id = R.id.btn_keyboard_1;
      MaterialCardView btnKeyboard1 = ViewBindings.findChildViewById(rootView, id);
      if (btnKeyboard1 == null) {
        break missingId;
      }

      id = R.id.btn_keyboard_2;
      MaterialCardView btnKeyboard2 = ViewBindings.findChildViewById(rootView, id);
      if (btnKeyboard2 == null) {
        break missingId;
      }

      id = R.id.btn_keyboard_3;
      MaterialCardView btnKeyboard3 = ViewBindings.findChildViewById(rootView, id);
      if (btnKeyboard3 == null) {
        break missingId;
      }

      id = R.id.btn_keyboard_4;
      MaterialCardView btnKeyboard4 = ViewBindings.findChildViewById(rootView, id);
      if (btnKeyboard4 == null) {
        break missingId;
      }

      id = R.id.btn_keyboard_5;
      MaterialCardView btnKeyboard5 = ViewBindings.findChildViewById(rootView, id);
      if (btnKeyboard5 == null) {
        break missingId;
      }

      id = R.id.btn_keyboard_6;
      MaterialCardView btnKeyboard6 = ViewBindings.findChildViewById(rootView, id);
      if (btnKeyboard6 == null) {
        break missingId;
      }

      id = R.id.btn_keyboard_7;
      MaterialCardView btnKeyboard7 = ViewBindings.findChildViewById(rootView, id);
      if (btnKeyboard7 == null) {
        break missingId;
      }

      id = R.id.btn_keyboard_8;
      MaterialCardView btnKeyboard8 = ViewBindings.findChildViewById(rootView, id);
      if (btnKeyboard8 == null) {
        break missingId;
      }

      id = R.id.btn_keyboard_9;
      MaterialCardView btnKeyboard9 = ViewBindings.findChildViewById(rootView, id);
      if (btnKeyboard9 == null) {
        break missingId;
      }

      id = R.id.btn_keyboard_back;
      MaterialCardView btnKeyboardBack = ViewBindings.findChildViewById(rootView, id);
      if (btnKeyboardBack == null) {
        break missingId;
      }

      // These three action ids use double underscores, unlike the digit-key ids; an id renamed in
      // the XML but not here makes bind fail at this step.
      id = R.id.btn__keyboard__forgotten_pin;
      MaterialButton btnKeyboardForgottenPin = ViewBindings.findChildViewById(rootView, id);
      if (btnKeyboardForgottenPin == null) {
        break missingId;
      }

      id = R.id.btn__keyboard__gdpr;
      MaterialButton btnKeyboardGdpr = ViewBindings.findChildViewById(rootView, id);
      if (btnKeyboardGdpr == null) {
        break missingId;
      }

      id = R.id.btn__keyboard__help;
      MaterialButton btnKeyboardHelp = ViewBindings.findChildViewById(rootView, id);
      if (btnKeyboardHelp == null) {
        break missingId;
      }

      id = R.id.btn_keyboard_ok;
      MaterialCardView btnKeyboardOk = ViewBindings.findChildViewById(rootView, id);
      if (btnKeyboardOk == null) {
        break missingId;
      }

      id = R.id.btn_keyboard_ok_background;
      RelativeLayout btnKeyboardOkBackground = ViewBindings.findChildViewById(rootView, id);
      if (btnKeyboardOkBackground == null) {
        break missingId;
      }

      id = R.id.keyboard_layout;
      GridLayout keyboardLayout = ViewBindings.findChildViewById(rootView, id);
      if (keyboardLayout == null) {
        break missingId;
      }

      id = R.id.layout__pin_view__error;
      LinearLayout layoutPinViewError = ViewBindings.findChildViewById(rootView, id);
      if (layoutPinViewError == null) {
        break missingId;
      }

      // The eight input lookups run in order 1 to 8, so with several slots absent, only the
      // lowest-numbered one is reported.
      id = R.id.pin_view__input_1;
      View pinViewInput1 = ViewBindings.findChildViewById(rootView, id);
      if (pinViewInput1 == null) {
        break missingId;
      }

      id = R.id.pin_view__input_2;
      View pinViewInput2 = ViewBindings.findChildViewById(rootView, id);
      if (pinViewInput2 == null) {
        break missingId;
      }

      id = R.id.pin_view__input_3;
      View pinViewInput3 = ViewBindings.findChildViewById(rootView, id);
      if (pinViewInput3 == null) {
        break missingId;
      }

      id = R.id.pin_view__input_4;
      View pinViewInput4 = ViewBindings.findChildViewById(rootView, id);
      if (pinViewInput4 == null) {
        break missingId;
      }

      id = R.id.pin_view__input_5;
      View pinViewInput5 = ViewBindings.findChildViewById(rootView, id);
      if (pinViewInput5 == null) {
        break missingId;
      }

      id = R.id.pin_view__input_6;
      View pinViewInput6 = ViewBindings.findChildViewById(rootView, id);
      if (pinViewInput6 == null) {
        break missingId;
      }

      id = R.id.pin_view__input_7;
      View pinViewInput7 = ViewBindings.findChildViewById(rootView, id);
      if (pinViewInput7 == null) {
        break missingId;
      }

      id = R.id.pin_view__input_8;
      View pinViewInput8 = ViewBindings.findChildViewById(rootView, id);
      if (pinViewInput8 == null) {
        break missingId;
      }

      id = R.id.pin_view__input_layout;
      LinearLayout pinViewInputLayout = ViewBindings.findChildViewById(rootView, id);
      if (pinViewInputLayout == null) {
        break missingId;
      }

      id = R.id.txt_btn_keyboard_ok;
      TextView txtBtnKeyboardOk = ViewBindings.findChildViewById(rootView, id);
      if (txtBtnKeyboardOk == null) {
        break missingId;
      }

      id = R.id.txt__pin_view__error_message;
      TextView txtPinViewErrorMessage = ViewBindings.findChildViewById(rootView, id);
      if (txtPinViewErrorMessage == null) {
        break missingId;
      }

      id = R.id.txt__pin_view__error_title;
      TextView txtPinViewErrorTitle = ViewBindings.findChildViewById(rootView, id);
      if (txtPinViewErrorTitle == null) {
        break missingId;
      }

      id = R.id.txt__pin_view__title;
      TextView txtPinViewTitle = ViewBindings.findChildViewById(rootView, id);
      if (txtPinViewTitle == null) {
        break missingId;
      }

      // The cast runs only after every child was found, so a root of the wrong type raises
      // ClassCastException rather than the missing-view error.
      return new ViewPinBinding((ConstraintLayout) rootView, btnKeyboard0, btnKeyboard1,
          btnKeyboard2, btnKeyboard3, btnKeyboard4, btnKeyboard5, btnKeyboard6, btnKeyboard7,
          btnKeyboard8, btnKeyboard9, btnKeyboardBack, btnKeyboardForgottenPin, btnKeyboardGdpr,
          btnKeyboardHelp, btnKeyboardOk, btnKeyboardOkBackground, keyboardLayout,
          layoutPinViewError, pinViewInput1, pinViewInput2, pinViewInput3, pinViewInput4,
          pinViewInput5, pinViewInput6, pinViewInput7, pinViewInput8, pinViewInputLayout,
          txtBtnKeyboardOk, txtPinViewErrorMessage, txtPinViewErrorTitle, txtPinViewTitle);
    }
    // getResourceName turns the numeric id into its package:type/entry name, which makes the
    // message readable; it throws Resources.NotFoundException if rootView's resources do not know
    // the id.
    String missingId = rootView.getResources().getResourceName(id);
    // Throwing here rather than returning null means every caller gets either a binding with all
    // fields set or an exception.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
