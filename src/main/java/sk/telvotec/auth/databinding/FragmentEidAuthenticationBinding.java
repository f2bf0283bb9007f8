/*
 * Holds direct references to every view of the eID authentication fragment layout, so callers
 * avoid repeated lookups. Either inflate method turns the layout resource into a view tree and
 * passes its root to bind. Bind looks up each child by id, binds the nested toolbar through
 * ToolbarAuthBinding, and feeds everything to the constructor. The result exposes the views as
 * final fields and the root through getRoot. A view missing from the tree makes bind fail at once
 * with a NullPointerException naming that id, so a layout change that drops or renames a view
 * breaks binding immediately rather than later.
 */
package sk.telvotec.auth.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;

import sk.telvotec.auth.R;
import sk.telvotec.core.ui.pinView.PinViewBottomSheet;
import sk.telvotec.core.ui.stateView.StateView;
import sk.telvotec.core.ui.widgets.FormItemView;

/**
 * All fields are final and set once in the constructor, so a binding reflects only the view tree
 * passed to bind and must be rebuilt if that tree is inflated again.
 */
public final class FragmentEidAuthenticationBinding implements ViewBinding {
  /**
   * Root of the bound tree, returned by getRoot; bind casts the view it receives to this type.
   */
  @NonNull
  public final CoordinatorLayout rootView;

  @NonNull
  public final MaterialButton btnCancel;

  @NonNull
  public final MaterialButton btnGdprCancel;

  @NonNull
  public final MaterialButton btnGdprContinue;

  @NonNull
  public final FormItemView formItemGdprInfo;

  @NonNull
  public final FormItemView formItemGdprProvider;

  @NonNull
  public final FormItemView formItemGdprProviderAddress;

  @NonNull
  public final RelativeLayout layoutCode;

  @NonNull
  public final RelativeLayout layoutContent;

  @NonNull
  public final NestedScrollView layoutGdprContent;

  @NonNull
  public final RecyclerView listOptionalChat;

  @NonNull
  public final RecyclerView listRequiredChat;

  @NonNull
  public final PinViewBottomSheet pinViewBottomSheet;

  @NonNull
  public final StateView stateView;

  /**
   * A nested binding for the included toolbar layout rather than a plain view; its own fields
   * reach the toolbar's back control, verify icon and title.
   */
  @NonNull
  public final ToolbarAuthBinding toolbar;

  @NonNull
  public final View toolbarShadow;

  @NonNull
  public final TextView txtCode;

  @NonNull
  public final TextView txtMessage;

  @NonNull
  public final TextView txtOptionalChatTitle;

  @NonNull
  public final TextView txtRequiredChatTitle;

  @NonNull
  public final TextView txtTitle;

  @NonNull
  public final TextView txtWarningAddress;

  @NonNull
  public final TextView txtWarningMessage;

  @NonNull
  public final TextView txtWarningTitle;

  /**
   * Stores the given references without checking them; the NonNull annotations guide tools but are
   * not enforced at runtime, so any caller other than bind must supply a complete set itself.
   */
  public FragmentEidAuthenticationBinding(@NonNull CoordinatorLayout rootView,
      @NonNull MaterialButton btnCancel, @NonNull MaterialButton btnGdprCancel,
      @NonNull MaterialButton btnGdprContinue, @NonNull FormItemView formItemGdprInfo,
      @NonNull FormItemView formItemGdprProvider, @NonNull FormItemView formItemGdprProviderAddress,
      @NonNull RelativeLayout layoutCode, @NonNull RelativeLayout layoutContent,
      @NonNull NestedScrollView layoutGdprContent, @NonNull RecyclerView listOptionalChat,
      @NonNull RecyclerView listRequiredChat, @NonNull PinViewBottomSheet pinViewBottomSheet,
      @NonNull StateView stateView, @NonNull ToolbarAuthBinding toolbar,
      @NonNull View toolbarShadow, @NonNull TextView txtCode, @NonNull TextView txtMessage,
      @NonNull TextView txtOptionalChatTitle, @NonNull TextView txtRequiredChatTitle,
      @NonNull TextView txtTitle, @NonNull TextView txtWarningAddress,
      @NonNull TextView txtWarningMessage, @NonNull TextView txtWarningTitle) {
    this.rootView = rootView;
    this.btnCancel = btnCancel;
    this.btnGdprCancel = btnGdprCancel;
    this.btnGdprContinue = btnGdprContinue;
    this.formItemGdprInfo = formItemGdprInfo;
    this.formItemGdprProvider = formItemGdprProvider;
    this.formItemGdprProviderAddress = formItemGdprProviderAddress;
    this.layoutCode = layoutCode;
    this.layoutContent = layoutContent;
    this.layoutGdprContent = layoutGdprContent;
    this.listOptionalChat = listOptionalChat;
    this.listRequiredChat = listRequiredChat;
    this.pinViewBottomSheet = pinViewBottomSheet;
    this.stateView = stateView;
    this.toolbar = toolbar;
    this.toolbarShadow = toolbarShadow;
    this.txtCode = txtCode;
    this.txtMessage = txtMessage;
    this.txtOptionalChatTitle = txtOptionalChatTitle;
    this.txtRequiredChatTitle = txtRequiredChatTitle;
    this.txtTitle = txtTitle;
    this.txtWarningAddress = txtWarningAddress;
    this.txtWarningMessage = txtWarningMessage;
    this.txtWarningTitle = txtWarningTitle;
  }

  /**
   * Returns the very view bind received, so the host must attach this view and not a fresh
   * inflation of the layout.
   */
  @Override
  @NonNull
  public CoordinatorLayout getRoot() {
    return rootView;
  }

  /**
   * With no parent there is nothing to build layout params from, so the root's own layout
   * attributes in the XML are ignored.
   */
  @NonNull
  public static FragmentEidAuthenticationBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentEidAuthenticationBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates against parent but never attaches there, so parent supplies layout params for the
    // root while attaching stays under this method's control.
    View root = inflater.inflate(R.layout.fragment__eid__authentication, parent, false);
    // A true attachToParent needs a non-null parent, or addView throws a NullPointerException; the
    // view is attached before binding, so a failing bind still leaves it in the parent.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Expects a tree whose root is a CoordinatorLayout holding every listed id below it. Lookups run
   * in a fixed order, so the first absent id in that order is the one reported.
   */
  @NonNull
  public static FragmentEidAuthenticationBinding bind(@NonNull View rootView) {
    // Each lookup records its id so a missing view can be reported by name.
    int id;
    // Any failed lookup breaks out of this labeled block with id still holding the failing
    // identifier and skips the return. For example, if btn_cancel is found but btn_gdpr_cancel is
    // not, id equals R.id.btn_gdpr_cancel at the break.
    missingId: {
      id = R.id.btn_cancel;
      MaterialButton btnCancel = ViewBindings.findChildViewById(rootView, id);
      if (btnCancel == null) {
        break missingId;
      }

      id = R.id.btn_gdpr_cancel;
      MaterialButton btnGdprCancel = ViewBindings.findChildViewById(rootView, id);
      if (btnGdprCancel == null) {
        break missingId;
      }

      id = R.id.btn_gdpr_continue;
      MaterialButton btnGdprContinue = ViewBindings.findChildViewById(rootView, id);
      if (btnGdprContinue == null) {
        break missingId;
      }

      id = R.id.form_item_gdpr_info;
      FormItemView formItemGdprInfo = ViewBindings.findChildViewById(rootView, id);
      if (formItemGdprInfo == null) {
        break missingId;
      }

      id = R.id.form_item_gdpr_provider;
      FormItemView formItemGdprProvider = ViewBindings.findChildViewById(rootView, id);
      if (formItemGdprProvider == null) {
        break missingId;
      }

      id = R.id.form_item_gdpr_provider_address;
      FormItemView formItemGdprProviderAddress = ViewBindings.findChildViewById(rootView, id);
      if (formItemGdprProviderAddress == null) {
        break missingId;
      }

      id = R.id.layout_code;
      RelativeLayout layoutCode = ViewBindings.findChildViewById(rootView, id);
      if (layoutCode == null) {
        break missingId;
      }

      id = R.id.layout_content;
      RelativeLayout layoutContent = ViewBindings.findChildViewById(rootView, id);
      if (layoutContent == null) {
        break missingId;
      }

      id = R.id.layout_gdpr_content;
      NestedScrollView layoutGdprContent = ViewBindings.findChildViewById(rootView, id);
      if (layoutGdprContent == null) {
        break missingId;
      }

      id = R.id.list_optional_chat;
      RecyclerView listOptionalChat = ViewBindings.findChildViewById(rootView, id);
      if (listOptionalChat == null) {
        break missingId;
      }

      id = R.id.list_required_chat;
      RecyclerView listRequiredChat = ViewBindings.findChildViewById(rootView, id);
      if (listRequiredChat == null) {
        break missingId;
      }

      id = R.id.pin_view_bottom_sheet;
      PinViewBottomSheet pinViewBottomSheet = ViewBindings.findChildViewById(rootView, id);
      if (pinViewBottomSheet == null) {
        break missingId;
      }

      id = R.id.state_view;
      StateView stateView = ViewBindings.findChildViewById(rootView, id);
      if (stateView == null) {
        break missingId;
      }

      // Fetched as a plain View because it is an included layout that gets its own binding below.
      id = R.id.toolbar;
      View toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }
      // Can throw ToolbarAuthBinding's own exception, which names a toolbar child rather than an
      // id from this layout; it runs before the toolbar_shadow lookup, so a broken toolbar is
      // reported first.
      ToolbarAuthBinding binding_toolbar = ToolbarAuthBinding.bind(toolbar);

      id = R.id.toolbar_shadow;
      View toolbarShadow = ViewBindings.findChildViewById(rootView, id);
      if (toolbarShadow == null) {
        break missingId;
      }

      id = R.id.txt_code;
      TextView txtCode = ViewBindings.findChildViewById(rootView, id);
      if (txtCode == null) {
        break missingId;
      }

      id = R.id.txt_message;
      TextView txtMessage = ViewBindings.findChildViewById(rootView, id);
      if (txtMessage == null) {
        break missingId;
      }

      id = R.id.txt_optional_chat_title;
      TextView txtOptionalChatTitle = ViewBindings.findChildViewById(rootView, id);
      if (txtOptionalChatTitle == null) {
        break missingId;
      }

      id = R.id.txt_required_chat_title;
      TextView txtRequiredChatTitle = ViewBindings.findChildViewById(rootView, id);
      if (txtRequiredChatTitle == null) {
        break missingId;
      }

      id = R.id.txt_title;
      TextView txtTitle = ViewBindings.findChildViewById(rootView, id);
      if (txtTitle == null) {
        break missingId;
      }

      id = R.id.txt_warning_address;
      TextView txtWarningAddress = ViewBindings.findChildViewById(rootView, id);
      if (txtWarningAddress == null) {
        break missingId;
      }

      id = R.id.txt_warning_message;
      TextView txtWarningMessage = ViewBindings.findChildViewById(rootView, id);
      if (txtWarningMessage == null) {
        break missingId;
      }

      id = R.id.txt_warning_title;
      TextView txtWarningTitle = ViewBindings.findChildViewById(rootView, id);
      if (txtWarningTitle == null) {
        break missingId;
      }

      // Reached only when every lookup succeeded; the cast throws ClassCastException if bind was
      // handed a view that is not a CoordinatorLayout.
      return new FragmentEidAuthenticationBinding((CoordinatorLayout) rootView, btnCancel,
          btnGdprCancel, btnGdprContinue, formItemGdprInfo, formItemGdprProvider,
          formItemGdprProviderAddress, layoutCode, layoutContent, layoutGdprContent,
          listOptionalChat, listRequiredChat, pinViewBottomSheet, stateView, binding_toolbar,
          toolbarShadow, txtCode, txtMessage, txtOptionalChatTitle, txtRequiredChatTitle, txtTitle,
          txtWarningAddress, txtWarningMessage, txtWarningTitle);
    }
    // Converts the numeric id into its full package:type/entry resource name, so the message ends
    // in, for example, id/txt_code instead of a bare number.
    String missingId = rootView.getResources().getResourceName(id);
    // Thrown before any binding object exists, so no partly filled binding can escape.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
