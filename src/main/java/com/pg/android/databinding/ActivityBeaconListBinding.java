/*
 * Inflates the beacon list layout and binds its single ListView, failing fast with a
 * NullPointerException that names the view id when the ListView is absent.
 */
package com.pg.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.pg.android.R;

@SuppressWarnings("unused")
public final class ActivityBeaconListBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ListView lvBeaconList;

  private ActivityBeaconListBinding(@NonNull LinearLayout rootView,
      @NonNull ListView lvBeaconList) {
    this.rootView = rootView;
    this.lvBeaconList = lvBeaconList;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityBeaconListBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityBeaconListBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater never attaches the view itself; parent only supplies layout parameters, and the
    // view is added below when requested, so attachToParent true requires a non-null parent.
    View root = inflater.inflate(R.layout.activity_beacon_list, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityBeaconListBinding bind(@NonNull View rootView) {
    int id;
    // A break out of this labeled block skips the constructor and reaches the throw, with id still
    // holding the lookup that failed.
    missingId: {
      id = R.id.lvBeaconList;
      ListView lvBeaconList = rootView.findViewById(id);
      if (lvBeaconList == null) {
        break missingId;
      }

      // The cast requires the layout root to be a LinearLayout; otherwise it throws
      // ClassCastException.
      return new ActivityBeaconListBinding((LinearLayout) rootView, lvBeaconList);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
