/*
 * Holds typed references to the views of the certificate-detail fragment layout, built either by
 * inflating that layout or by binding a view tree that is already inflated. Both inflate overloads
 * end in bind, which looks up each required child by id in a fixed order and stops at the first id
 * it cannot find. The toolbar is an included layout, so its view is wrapped in a
 * ToolbarSignBinding rather than stored as a plain View. Every field is final and set once in the
 * constructor, so a binding never changes after it is created.
 */
package sk.telvotec.sign.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import sk.telvotec.sign.R;

public final class FragmentEidCertificateDetailBinding implements ViewBinding {
  /**
   * The layout's root; bind casts the passed view to ConstraintLayout, so the layout must have
   * that root type.
   */
  @NonNull
  public final ConstraintLayout rootView;

  @NonNull
  public final ImageView btnValidationInfo;

  @NonNull
  public final ScrollView contentLayout;

  @NonNull
  public final ImageView imgValidationStatus;

  @NonNull
  public final RelativeLayout layoutValidationStatus;

  @NonNull
  public final ProgressBar progressValidationStatus;

  /**
   * A binding for the included toolbar layout rather than a View, so the toolbar's own children
   * are reached through it.
   */
  @NonNull
  public final ToolbarSignBinding toolbar;

  @NonNull
  public final View toolbarShadow;

  @NonNull
  public final TextView txtCity;

  @NonNull
  public final TextView txtCountry;

  @NonNull
  public final TextView txtExpiration;

  @NonNull
  public final TextView txtFullName;

  @NonNull
  public final TextView txtGivenName;

  @NonNull
  public final TextView txtSerialNumber;

  @NonNull
  public final TextView txtStreet;

  @NonNull
  public final TextView txtSurname;

  @NonNull
  public final TextView txtValidationStatus;

  @NonNull
  public final View view;

  /**
   * Stores each argument as given without checks; bind is the path that finds every view first and
   * never passes a missing one.
   */
  public FragmentEidCertificateDetailBinding(@NonNull ConstraintLayout rootView,
      @NonNull ImageView btnValidationInfo, @NonNull ScrollView contentLayout,
      @NonNull ImageView imgValidationStatus, @NonNull RelativeLayout layoutValidationStatus,
      @NonNull ProgressBar progressValidationStatus, @NonNull ToolbarSignBinding toolbar,
      @NonNull View toolbarShadow, @NonNull TextView txtCity, @NonNull TextView txtCountry,
      @NonNull TextView txtExpiration, @NonNull TextView txtFullName,
      @NonNull TextView txtGivenName, @NonNull TextView txtSerialNumber,
      @NonNull TextView txtStreet, @NonNull TextView txtSurname,
      @NonNull TextView txtValidationStatus, @NonNull View view) {
    this.rootView = rootView;
    this.btnValidationInfo = btnValidationInfo;
    this.contentLayout = contentLayout;
    this.imgValidationStatus = imgValidationStatus;
    this.layoutValidationStatus = layoutValidationStatus;
    this.progressValidationStatus = progressValidationStatus;
    this.toolbar = toolbar;
    this.toolbarShadow = toolbarShadow;
    this.txtCity = txtCity;
    this.txtCountry = txtCountry;
    this.txtExpiration = txtExpiration;
    this.txtFullName = txtFullName;
    this.txtGivenName = txtGivenName;
    this.txtSerialNumber = txtSerialNumber;
    this.txtStreet = txtStreet;
    this.txtSurname = txtSurname;
    this.txtValidationStatus = txtValidationStatus;
    this.view = view;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    // Returns the ConstraintLayout root, narrowing the ViewBinding return type so callers need no
    // cast.
    return rootView;
  }

  @NonNull
  public static FragmentEidCertificateDetailBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent, so the root gets no layout params from a parent and stays detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentEidCertificateDetailBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent with false lets the parent supply layout params, while attaching is left to
    // the explicit addView below.
    View root = inflater.inflate(R.layout.fragment__eid__certificate_detail, parent, false);
    // attachToParent set to true needs a non-null parent, because addView is called on parent
    // directly.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentEidCertificateDetailBinding bind(@NonNull View rootView) {
    // On the first missing view, break out with its id left in "id".
    int id;
    // Labeled block: each failed lookup breaks out to the throw after it, and only a run in which
    // every lookup succeeds reaches the return inside.
    missingId: {
      // Lookups run in this fixed order, so when several views are missing the earliest one here
      // is reported; for example, if txt_city and txt_street are both absent, the error names
      // txt_city.
      id = R.id.btn_validation_info;
      ImageView btnValidationInfo = ViewBindings.findChildViewById(rootView, id);
      if (btnValidationInfo == null) {
        break missingId;
      }

      id = R.id.content_layout;
      ScrollView contentLayout = ViewBindings.findChildViewById(rootView, id);
      if (contentLayout == null) {
        break missingId;
      }

      id = R.id.img_validation_status;
      ImageView imgValidationStatus = ViewBindings.findChildViewById(rootView, id);
      if (imgValidationStatus == null) {
        break missingId;
      }

      id = R.id.layout_validation_status;
      RelativeLayout layoutValidationStatus = ViewBindings.findChildViewById(rootView, id);
      if (layoutValidationStatus == null) {
        break missingId;
      }

      id = R.id.progress_validation_status;
      ProgressBar progressValidationStatus = ViewBindings.findChildViewById(rootView, id);
      if (progressValidationStatus == null) {
        break missingId;
      }

      id = R.id.toolbar;
      // Looked up as a plain View because only the included layout's binding is kept, not the view
      // itself.
      View toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }
      // Wraps the found toolbar view in its own binding before the remaining lookups continue.
      ToolbarSignBinding binding_toolbar = ToolbarSignBinding.bind(toolbar);

      id = R.id.toolbar_shadow;
      View toolbarShadow = ViewBindings.findChildViewById(rootView, id);
      if (toolbarShadow == null) {
        break missingId;
      }

      id = R.id.txt_city;
      TextView txtCity = ViewBindings.findChildViewById(rootView, id);
      if (txtCity == null) {
        break missingId;
      }

      id = R.id.txt_country;
      TextView txtCountry = ViewBindings.findChildViewById(rootView, id);
      if (txtCountry == null) {
        break missingId;
      }

      id = R.id.txt_expiration;
      TextView txtExpiration = ViewBindings.findChildViewById(rootView, id);
      if (txtExpiration == null) {
        break missingId;
      }

      id = R.id.txt_full_name;
      TextView txtFullName = ViewBindings.findChildViewById(rootView, id);
      if (txtFullName == null) {
        break missingId;
      }

      id = R.id.txt_given_name;
      TextView txtGivenName = ViewBindings.findChildViewById(rootView, id);
      if (txtGivenName == null) {
        break missingId;
      }

      id = R.id.txt_serial_number;
      TextView txtSerialNumber = ViewBindings.findChildViewById(rootView, id);
      if (txtSerialNumber == null) {
        break missingId;
      }

      id = R.id.txt_street;
      TextView txtStreet = ViewBindings.findChildViewById(rootView, id);
      if (txtStreet == null) {
        break missingId;
      }

      id = R.id.txt_surname;
      TextView txtSurname = ViewBindings.findChildViewById(rootView, id);
      if (txtSurname == null) {
        break missingId;
      }

      id = R.id.txt_validation_status;
      TextView txtValidationStatus = ViewBindings.findChildViewById(rootView, id);
      if (txtValidationStatus == null) {
        break missingId;
      }

      // The last lookup; once it succeeds, no break can happen and the binding is built.
      id = R.id.view;
      View view = ViewBindings.findChildViewById(rootView, id);
      if (view == null) {
        break missingId;
      }

      // Reached only when every lookup found its view; the cast throws ClassCastException if the
      // root is not a ConstraintLayout.
      return new FragmentEidCertificateDetailBinding((ConstraintLayout) rootView, btnValidationInfo,
          contentLayout, imgValidationStatus, layoutValidationStatus, progressValidationStatus,
          binding_toolbar, toolbarShadow, txtCity, txtCountry, txtExpiration, txtFullName,
          txtGivenName, txtSerialNumber, txtStreet, txtSurname, txtValidationStatus, view);
    }
    // id still holds the id of the failed lookup, and getResourceName turns it into the full
    // package:type/entry name used in the message. This local String shares its name with the
    // label, which Java keeps in a separate namespace.
    String missingId = rootView.getResources().getResourceName(id);
    // A missing view fails here, naming its id, instead of showing up later as a null field.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
