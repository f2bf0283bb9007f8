/*
 * Holds typed references to the views of the certificates fragment layout, created by inflating
 * that layout or by binding a view tree that is already inflated. Both inflate overloads pass
 * their root to bind, which checks each required child by id in a fixed order and throws naming
 * the first one that is absent. The root CoordinatorLayout is stored twice, as rootView and as
 * rootLayout, and the included toolbar is held as its own ToolbarSignBinding. The fields are final
 * and are set only by the constructor.
 */
package sk.telvotec.sign.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import sk.telvotec.core.ui.pinView.PinViewBottomSheet;
import sk.telvotec.core.ui.stateView.StateView;
import sk.telvotec.sign.R;

public final class FragmentEidCertificatesBinding implements ViewBinding {
  /**
   * The layout's root; bind casts the passed view to CoordinatorLayout, so the layout must have
   * that root type.
   */
  @NonNull
  public final CoordinatorLayout rootView;

  @NonNull
  public final LinearLayout btnEnc;

  @NonNull
  public final LinearLayout btnEs;

  @NonNull
  public final RelativeLayout btnImgEnc;

  @NonNull
  public final RelativeLayout btnImgEs;

  @NonNull
  public final RelativeLayout btnImgQes;

  @NonNull
  public final LinearLayout btnQes;

  @NonNull
  public final ImageView imgEncValidationStatus;

  @NonNull
  public final ImageView imgEsValidationStatus;

  @NonNull
  public final ImageView imgQesValidationStatus;

  @NonNull
  public final ScrollView layoutContent;

  /**
   * The bottom-sheet view found by its id; its type must match PinViewBottomSheet or the typed
   * lookup fails at assignment.
   */
  @NonNull
  public final PinViewBottomSheet pinViewBottomSheet;

  /**
   * The same object as rootView, because bind fills it from the root itself instead of searching
   * for it.
   */
  @NonNull
  public final CoordinatorLayout rootLayout;

  @NonNull
  public final StateView stateView;

  @NonNull
  public final ToolbarSignBinding toolbar;

  /**
   * Assigns each argument with no checks; bind only calls it after every lookup has returned a
   * view.
   */
  public FragmentEidCertificatesBinding(@NonNull CoordinatorLayout rootView,
      @NonNull LinearLayout btnEnc, @NonNull LinearLayout btnEs, @NonNull RelativeLayout btnImgEnc,
      @NonNull RelativeLayout btnImgEs, @NonNull RelativeLayout btnImgQes,
      @NonNull LinearLayout btnQes, @NonNull ImageView imgEncValidationStatus,
      @NonNull ImageView imgEsValidationStatus, @NonNull ImageView imgQesValidationStatus,
      @NonNull ScrollView layoutContent, @NonNull PinViewBottomSheet pinViewBottomSheet,
      @NonNull CoordinatorLayout rootLayout, @NonNull StateView stateView,
      @NonNull ToolbarSignBinding toolbar) {
    this.rootView = rootView;
    this.btnEnc = btnEnc;
    this.btnEs = btnEs;
    this.btnImgEnc = btnImgEnc;
    this.btnImgEs = btnImgEs;
    this.btnImgQes = btnImgQes;
    this.btnQes = btnQes;
    this.imgEncValidationStatus = imgEncValidationStatus;
    this.imgEsValidationStatus = imgEsValidationStatus;
    this.imgQesValidationStatus = imgQesValidationStatus;
    this.layoutContent = layoutContent;
    this.pinViewBottomSheet = pinViewBottomSheet;
    this.rootLayout = rootLayout;
    this.stateView = stateView;
    this.toolbar = toolbar;
  }

  @Override
  @NonNull
  public CoordinatorLayout getRoot() {
    // Returns the CoordinatorLayout root, narrowing the ViewBinding return type.
    return rootView;
  }

  @NonNull
  public static FragmentEidCertificatesBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent, so the root stays detached and gets no layout params from a parent.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentEidCertificatesBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent with false takes layout params from the parent but leaves attaching to the
    // addView below.
    View root = inflater.inflate(R.layout.fragment__eid__certificates, parent, false);
    // attachToParent set to true needs a non-null parent, because addView is called on it
    // directly.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentEidCertificatesBinding bind(@NonNull View rootView) {
    // On the first missing view, break out with its id left in "id".
    int id;
    // Labeled block: a failed lookup breaks to the throw below with its id left in id, and only a
    // run in which every lookup succeeds returns from inside.
    missingId: {
      // Checks run in this order, so the first absent view is reported; for example, if btn_es and
      // state_view are both missing, the message names btn_es.
      id = R.id.btn_enc;
      LinearLayout btnEnc = ViewBindings.findChildViewById(rootView, id);
      if (btnEnc == null) {
        break missingId;
      }

      id = R.id.btn_es;
      LinearLayout btnEs = ViewBindings.findChildViewById(rootView, id);
      if (btnEs == null) {
        break missingId;
      }

      id = R.id.btn_img_enc;
      RelativeLayout btnImgEnc = ViewBindings.findChildViewById(rootView, id);
      if (btnImgEnc == null) {
        break missingId;
      }

      id = R.id.btn_img_es;
      RelativeLayout btnImgEs = ViewBindings.findChildViewById(rootView, id);
      if (btnImgEs == null) {
        break missingId;
      }

      id = R.id.btn_img_qes;
      RelativeLayout btnImgQes = ViewBindings.findChildViewById(rootView, id);
      if (btnImgQes == null) {
        break missingId;
      }

      id = R.id.btn_qes;
      LinearLayout btnQes = ViewBindings.findChildViewById(rootView, id);
      if (btnQes == null) {
        break missingId;
      }

      id = R.id.img_enc_validation_status;
      ImageView imgEncValidationStatus = ViewBindings.findChildViewById(rootView, id);
      if (imgEncValidationStatus == null) {
        break missingId;
      }

      id = R.id.img_es_validation_status;
      ImageView imgEsValidationStatus = ViewBindings.findChildViewById(rootView, id);
      if (imgEsValidationStatus == null) {
        break missingId;
      }

      id = R.id.img_qes_validation_status;
      ImageView imgQesValidationStatus = ViewBindings.findChildViewById(rootView, id);
      if (imgQesValidationStatus == null) {
        break missingId;
      }

      id = R.id.layout_content;
      ScrollView layoutContent = ViewBindings.findChildViewById(rootView, id);
      if (layoutContent == null) {
        break missingId;
      }

      id = R.id.pin_view_bottom_sheet;
      PinViewBottomSheet pinViewBottomSheet = ViewBindings.findChildViewById(rootView, id);
      if (pinViewBottomSheet == null) {
        break missingId;
      }

      // The root is cast and reused rather than looked up, so no id check guards this step; a root
      // of another type throws ClassCastException here.
      CoordinatorLayout rootLayout = (CoordinatorLayout) rootView;

      id = R.id.state_view;
      StateView stateView = ViewBindings.findChildViewById(rootView, id);
      if (stateView == null) {
        break missingId;
      }

      id = R.id.toolbar;
      // Looked up as a plain View because only the included layout's binding is stored.
      View toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }
      // Wraps the toolbar view in its own binding, which is kept in place of the raw view.
      ToolbarSignBinding binding_toolbar = ToolbarSignBinding.bind(toolbar);

      // Reached only after every lookup has succeeded, so no field is null.
      return new FragmentEidCertificatesBinding((CoordinatorLayout) rootView, btnEnc, btnEs,
          btnImgEnc, btnImgEs, btnImgQes, btnQes, imgEncValidationStatus, imgEsValidationStatus,
          imgQesValidationStatus, layoutContent, pinViewBottomSheet, rootLayout, stateView,
          binding_toolbar);
    }
    // id holds the id of the lookup that failed, and getResourceName turns it into its full
    // package:type/entry name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    // The missing view fails here with its resource name, rather than later as a null field.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
