/*
 * Keeps typed references to the views of the activity__tutorial layout. These are a
 * ConstraintLayout root and ten required children, among them a Lottie animation, a ViewPager2
 * with a WormDotsIndicator, and a toolbar wrapped in ToolbarTutorialBinding. bind checks the
 * children by id in the order of the constructor's parameters. It either builds the binding or
 * throws a NullPointerException for the first missing id. The inflate methods inflate the layout
 * and hand its root to bind.
 */
package sk.telvotec.tutorial.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import androidx.viewpager2.widget.ViewPager2;

import com.airbnb.lottie.LottieAnimationView;
import com.google.android.material.button.MaterialButton;
import com.tbuonomo.viewpagerdotsindicator.WormDotsIndicator;

import sk.telvotec.tutorial.R;

public final class ActivityTutorialBinding implements ViewBinding {
  @NonNull
  public final ConstraintLayout rootView;

  @NonNull
  public final LottieAnimationView animTutorial;

  @NonNull
  public final MaterialButton btnClose;

  @NonNull
  public final MaterialButton btnContinue;

  /**
   * Typed as plain View, so only View methods are available on it without a cast.
   */
  @NonNull
  public final View centerLineTutorial;

  @NonNull
  public final ImageView imgTutorialIdCard;

  @NonNull
  public final LinearLayout layoutTutorialActions;

  @NonNull
  public final RelativeLayout layoutTutorialIdCard;

  @NonNull
  public final WormDotsIndicator stepPagerIndicator;

  /**
   * A nested binding rather than a view, built by ToolbarTutorialBinding.bind from the view with
   * id toolbar.
   */
  @NonNull
  public final ToolbarTutorialBinding toolbar;

  @NonNull
  public final ViewPager2 viewPager;

  public ActivityTutorialBinding(@NonNull ConstraintLayout rootView,
      @NonNull LottieAnimationView animTutorial, @NonNull MaterialButton btnClose,
      @NonNull MaterialButton btnContinue, @NonNull View centerLineTutorial,
      @NonNull ImageView imgTutorialIdCard, @NonNull LinearLayout layoutTutorialActions,
      @NonNull RelativeLayout layoutTutorialIdCard, @NonNull WormDotsIndicator stepPagerIndicator,
      @NonNull ToolbarTutorialBinding toolbar, @NonNull ViewPager2 viewPager) {
    this.rootView = rootView;
    this.animTutorial = animTutorial;
    this.btnClose = btnClose;
    this.btnContinue = btnContinue;
    this.centerLineTutorial = centerLineTutorial;
    this.imgTutorialIdCard = imgTutorialIdCard;
    this.layoutTutorialActions = layoutTutorialActions;
    this.layoutTutorialIdCard = layoutTutorialIdCard;
    this.stepPagerIndicator = stepPagerIndicator;
    this.toolbar = toolbar;
    this.viewPager = viewPager;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityTutorialBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first view that is missing.
    int id;
    missingId: {
      id = R.id.anim__tutorial;
      LottieAnimationView animTutorial = ViewBindings.findChildViewById(rootView, id);
      if (animTutorial == null) {
        break missingId;
      }

      id = R.id.btn_close;
      MaterialButton btnClose = ViewBindings.findChildViewById(rootView, id);
      if (btnClose == null) {
        break missingId;
      }

      id = R.id.btn_continue;
      MaterialButton btnContinue = ViewBindings.findChildViewById(rootView, id);
      if (btnContinue == null) {
        break missingId;
      }

      id = R.id.center_line__tutorial;
      View centerLineTutorial = ViewBindings.findChildViewById(rootView, id);
      if (centerLineTutorial == null) {
        break missingId;
      }

      id = R.id.img__tutorial__id_card;
      ImageView imgTutorialIdCard = ViewBindings.findChildViewById(rootView, id);
      if (imgTutorialIdCard == null) {
        break missingId;
      }

      id = R.id.layout__tutorial__actions;
      LinearLayout layoutTutorialActions = ViewBindings.findChildViewById(rootView, id);
      if (layoutTutorialActions == null) {
        break missingId;
      }

      id = R.id.layout__tutorial__id_card;
      RelativeLayout layoutTutorialIdCard = ViewBindings.findChildViewById(rootView, id);
      if (layoutTutorialIdCard == null) {
        break missingId;
      }

      id = R.id.step_pager_indicator;
      WormDotsIndicator stepPagerIndicator = ViewBindings.findChildViewById(rootView, id);
      if (stepPagerIndicator == null) {
        break missingId;
      }

      id = R.id.toolbar;
      View toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }
      // Any exception from the nested bind surfaces before view_pager is looked up, so it takes
      // precedence over a missing view_pager.
      ToolbarTutorialBinding binding_toolbar = ToolbarTutorialBinding.bind(toolbar);

      id = R.id.view_pager;
      ViewPager2 viewPager = ViewBindings.findChildViewById(rootView, id);
      if (viewPager == null) {
        break missingId;
      }

      // Throws ClassCastException if the bound root is not a ConstraintLayout.
      return new ActivityTutorialBinding((ConstraintLayout) rootView, animTutorial, btnClose,
          btnContinue, centerLineTutorial, imgTutorialIdCard, layoutTutorialActions,
          layoutTutorialIdCard, stepPagerIndicator, binding_toolbar, viewPager);
    }
    // Example: if btn_continue is absent, id still holds R.id.btn_continue when the block is left,
    // and the message names it as package:id/btn_continue.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }

  @NonNull
  public static ActivityTutorialBinding inflate(@NonNull LayoutInflater inflater) {
    // With a null parent, the root's layout_ attributes get no layout params until the view is
    // added somewhere.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityTutorialBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToParent is applied by addView rather than by the inflater, so root stays the layout's
    // own root view and not parent. parent must be non-null when attachToParent is true.
    View root = inflater.inflate(R.layout.activity__tutorial, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }
}
