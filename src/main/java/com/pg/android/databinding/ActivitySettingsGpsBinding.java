/*
 * Holds typed references to the views of the GPS settings layout, so callers can reach its
 * checkboxes, text inputs and labels without their own lookups. Both inflate overloads build
 * R.layout.activity_settings_gps and pass its root to bind. bind resolves each child id in a fixed
 * order and either returns a fully populated instance or throws, naming the first id it could not
 * find. All fields are final and set once in the private constructor.
 */
package com.pg.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.pg.android.R;

public final class ActivitySettingsGpsBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final CheckBox cbGpsActiv;

  @NonNull
  public final CheckBox cbGpsBluetoothOnOff;

  @NonNull
  public final CheckBox cbGpsDetailedMsg;

  @NonNull
  public final EditText etGpsPosCnt;

  @NonNull
  public final EditText etGpsRadius;

  @NonNull
  public final TextView tvLabelGpsPosCnt;

  @NonNull
  public final TextView tvLabelGpsRadius;

  /**
   * Only bind calls this, and only after every lookup has succeeded, so no argument is null here.
   */
  private ActivitySettingsGpsBinding(@NonNull LinearLayout rootView, @NonNull CheckBox cbGpsActiv,
      @NonNull CheckBox cbGpsBluetoothOnOff, @NonNull CheckBox cbGpsDetailedMsg,
      @NonNull EditText etGpsPosCnt, @NonNull EditText etGpsRadius,
      @NonNull TextView tvLabelGpsPosCnt, @NonNull TextView tvLabelGpsRadius) {
    this.rootView = rootView;
    this.cbGpsActiv = cbGpsActiv;
    this.cbGpsBluetoothOnOff = cbGpsBluetoothOnOff;
    this.cbGpsDetailedMsg = cbGpsDetailedMsg;
    this.etGpsPosCnt = etGpsPosCnt;
    this.etGpsRadius = etGpsRadius;
    this.tvLabelGpsPosCnt = tvLabelGpsPosCnt;
    this.tvLabelGpsRadius = tvLabelGpsRadius;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivitySettingsGpsBinding inflate(@NonNull LayoutInflater inflater) {
    // A null parent means the root element's layout_ attributes have no parent to be resolved
    // against, and nothing is attached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivitySettingsGpsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attachToRoot false makes LayoutInflater return the layout's own root rather
    // than the parent, which is what bind needs. When attachToParent is true, parent must be
    // non-null or the addView call below throws.
    View root = inflater.inflate(R.layout.activity_settings_gps, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivitySettingsGpsBinding bind(@NonNull View rootView) {
    // Each lookup records its id first so a missing view can be named in the exception.
    int id;
    // A failed lookup breaks out of this block to the lines after it. The block otherwise ends
    // only by returning, so reaching the throw means id holds the missing view's id.
    missingId: {
      id = R.id.cbGpsActiv;
      CheckBox cbGpsActiv = rootView.findViewById(id);
      if (cbGpsActiv == null) {
        break missingId;
      }

      id = R.id.cbGpsBluetoothOnOff;
      CheckBox cbGpsBluetoothOnOff = rootView.findViewById(id);
      if (cbGpsBluetoothOnOff == null) {
        break missingId;
      }

      id = R.id.cbGpsDetailedMsg;
      CheckBox cbGpsDetailedMsg = rootView.findViewById(id);
      if (cbGpsDetailedMsg == null) {
        break missingId;
      }

      id = R.id.etGpsPosCnt;
      EditText etGpsPosCnt = rootView.findViewById(id);
      if (etGpsPosCnt == null) {
        break missingId;
      }

      id = R.id.etGpsRadius;
      EditText etGpsRadius = rootView.findViewById(id);
      if (etGpsRadius == null) {
        break missingId;
      }

      id = R.id.tvLabelGpsPosCnt;
      TextView tvLabelGpsPosCnt = rootView.findViewById(id);
      if (tvLabelGpsPosCnt == null) {
        break missingId;
      }

      id = R.id.tvLabelGpsRadius;
      TextView tvLabelGpsRadius = rootView.findViewById(id);
      if (tvLabelGpsRadius == null) {
        break missingId;
      }

      // The cast throws ClassCastException if the supplied root is not a LinearLayout.
      return new ActivitySettingsGpsBinding((LinearLayout) rootView, cbGpsActiv,
          cbGpsBluetoothOnOff, cbGpsDetailedMsg, etGpsPosCnt, etGpsRadius, tvLabelGpsPosCnt,
          tvLabelGpsRadius);
    }
    // getResourceName gives the package:type/entry form, so a missing etGpsRadius produces a
    // message ending in id/etGpsRadius.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
