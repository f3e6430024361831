/*
 * Binds the main activity screen, a CoordinatorLayout holding a floating action button, a toolbar
 * and an included content view. bind checks the fab, then the included view, then the toolbar. It
 * wraps the included view with ContentMblBinding.bind, so the result exposes that nested binding
 * rather than a raw View. A NullPointerException names the first id not found.
 */
package com.pg.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.viewbinding.ViewBinding;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.pg.android.R;

@SuppressWarnings("unused")
public final class ActivityMblBinding implements ViewBinding {
  @NonNull
  private final CoordinatorLayout rootView;

  @NonNull
  public final FloatingActionButton fab;

  @NonNull
  public final ContentMblBinding relLayoutMainView;

  @NonNull
  public final Toolbar toolbar;

  private ActivityMblBinding(@NonNull CoordinatorLayout rootView,
      @NonNull FloatingActionButton fab, @NonNull ContentMblBinding relLayoutMainView,
      @NonNull Toolbar toolbar) {
    this.rootView = rootView;
    this.fab = fab;
    this.relLayoutMainView = relLayoutMainView;
    this.toolbar = toolbar;
  }

  @Override
  @NonNull
  public CoordinatorLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityMblBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMblBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.activity_mbl, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityMblBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.fab;
      FloatingActionButton fab = rootView.findViewById(id);
      if (fab == null) {
        break missingId;
      }

      id = R.id.relLayoutMainView;
      // Looked up as a plain View because only its binding is kept; its own children are checked
      // by ContentMblBinding.bind.
      View relLayoutMainView = rootView.findViewById(id);
      if (relLayoutMainView == null) {
        break missingId;
      }
      // Runs before the toolbar lookup, so a failure inside the nested bind surfaces before a
      // missing toolbar would be reported.
      ContentMblBinding binding_relLayoutMainView = ContentMblBinding.bind(relLayoutMainView);

      id = R.id.toolbar;
      Toolbar toolbar = rootView.findViewById(id);
      if (toolbar == null) {
        break missingId;
      }

      // The root must be a CoordinatorLayout for this cast to succeed.
      return new ActivityMblBinding((CoordinatorLayout) rootView, fab, binding_relLayoutMainView,
          toolbar);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
