/*
 * Binds the admin settings screen, whose root is a ScrollView, to eighteen child views: five
 * buttons, two check boxes, four text fields, three text labels and four radio buttons. inflate
 * builds the layout without attaching it, adds it to a parent on request and delegates to bind.
 * bind finds each view by id in a fixed order inside a labeled block. The first lookup that
 * returns null breaks out to a NullPointerException carrying that view's resource name, so the
 * constructor only ever receives non-null views.
 */
package com.pg.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.pg.android.R;

@SuppressWarnings("unused")
public final class ActivitySettingsAdminBinding implements ViewBinding {
  /**
   * Kept private and exposed only through getRoot, typed as ScrollView.
   */
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final Button btnGpsSettings;

  @NonNull
  public final Button btnSetToneDefault;

  @NonNull
  public final Button btnSoundCheck;

  @NonNull
  public final Button btnSoundStart;

  @NonNull
  public final Button btnSoundStop;

  @NonNull
  public final CheckBox cbAdmin;

  @NonNull
  public final CheckBox cbSonarTone;

  /**
   * Start and stop each have both a meter field and an RSSI field, paired with the radio buttons
   * further down.
   */
  @NonNull
  public final EditText etMeterStart;

  @NonNull
  public final EditText etMeterStop;

  @NonNull
  public final EditText etRSSIStart;

  @NonNull
  public final EditText etRSSIStop;

  @NonNull
  public final TextView lblStart;

  @NonNull
  public final TextView lblStop;

  /**
   * The four radio buttons are bound individually; the binding neither groups them nor ties them
   * to the text fields.
   */
  @NonNull
  public final RadioButton rbMeterStart;

  @NonNull
  public final RadioButton rbMeterStop;

  @NonNull
  public final RadioButton rbRSSIStart;

  @NonNull
  public final RadioButton rbRSSIStop;

  @NonNull
  public final TextView tVSound;

  /**
   * Private; bind is the only caller and passes the views in the same order as the fields.
   */
  private ActivitySettingsAdminBinding(@NonNull ScrollView rootView,
      @NonNull Button btnGpsSettings, @NonNull Button btnSetToneDefault,
      @NonNull Button btnSoundCheck, @NonNull Button btnSoundStart, @NonNull Button btnSoundStop,
      @NonNull CheckBox cbAdmin, @NonNull CheckBox cbSonarTone, @NonNull EditText etMeterStart,
      @NonNull EditText etMeterStop, @NonNull EditText etRSSIStart, @NonNull EditText etRSSIStop,
      @NonNull TextView lblStart, @NonNull TextView lblStop, @NonNull RadioButton rbMeterStart,
      @NonNull RadioButton rbMeterStop, @NonNull RadioButton rbRSSIStart,
      @NonNull RadioButton rbRSSIStop, @NonNull TextView tVSound) {
    this.rootView = rootView;
    this.btnGpsSettings = btnGpsSettings;
    this.btnSetToneDefault = btnSetToneDefault;
    this.btnSoundCheck = btnSoundCheck;
    this.btnSoundStart = btnSoundStart;
    this.btnSoundStop = btnSoundStop;
    this.cbAdmin = cbAdmin;
    this.cbSonarTone = cbSonarTone;
    this.etMeterStart = etMeterStart;
    this.etMeterStop = etMeterStop;
    this.etRSSIStart = etRSSIStart;
    this.etRSSIStop = etRSSIStop;
    this.lblStart = lblStart;
    this.lblStop = lblStop;
    this.rbMeterStart = rbMeterStart;
    this.rbMeterStop = rbMeterStop;
    this.rbRSSIStart = rbRSSIStart;
    this.rbRSSIStop = rbRSSIStop;
    this.tVSound = tVSound;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivitySettingsAdminBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent, so the returned root has no parent and no parent layout parameters.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivitySettingsAdminBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToParent is not forwarded to the inflater; the root is added afterward, which needs a
    // non-null parent when attachToParent is true.
    View root = inflater.inflate(R.layout.activity_settings_admin, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivitySettingsAdminBinding bind(@NonNull View rootView) {
    // Updated before each lookup so that, after a break, it still identifies the view that was not
    // found.
    int id;
    missingId: {
      // Lookups follow the field order; if several views are missing, only the first in this order
      // is reported.
      id = R.id.btnGpsSettings;
      Button btnGpsSettings = rootView.findViewById(id);
      if (btnGpsSettings == null) {
        break missingId;
      }

      id = R.id.btnSetToneDefault;
      Button btnSetToneDefault = rootView.findViewById(id);
      if (btnSetToneDefault == null) {
        break missingId;
      }

      id = R.id.btnSoundCheck;
      Button btnSoundCheck = rootView.findViewById(id);
      if (btnSoundCheck == null) {
        break missingId;
      }

      id = R.id.btnSoundStart;
      Button btnSoundStart = rootView.findViewById(id);
      if (btnSoundStart == null) {
        break missingId;
      }

      id = R.id.btnSoundStop;
      Button btnSoundStop = rootView.findViewById(id);
      if (btnSoundStop == null) {
        break missingId;
      }

      id = R.id.cbAdmin;
      CheckBox cbAdmin = rootView.findViewById(id);
      if (cbAdmin == null) {
        break missingId;
      }

      id = R.id.cbSonarTone;
      CheckBox cbSonarTone = rootView.findViewById(id);
      if (cbSonarTone == null) {
        break missingId;
      }

      id = R.id.etMeterStart;
      // Each findViewById result is cast to the declared variable type, so an id bound to a
      // different widget class throws ClassCastException rather than the NullPointerException
      // below.
      EditText etMeterStart = rootView.findViewById(id);
      if (etMeterStart == null) {
        break missingId;
      }

      id = R.id.etMeterStop;
      EditText etMeterStop = rootView.findViewById(id);
      if (etMeterStop == null) {
        break missingId;
      }

      id = R.id.etRSSIStart;
      EditText etRSSIStart = rootView.findViewById(id);
      if (etRSSIStart == null) {
        break missingId;
      }

      id = R.id.etRSSIStop;
      EditText etRSSIStop = rootView.findViewById(id);
      if (etRSSIStop == null) {
        break missingId;
      }

      id = R.id.lblStart;
      TextView lblStart = rootView.findViewById(id);
      if (lblStart == null) {
        break missingId;
      }

      id = R.id.lblStop;
      TextView lblStop = rootView.findViewById(id);
      if (lblStop == null) {
        break missingId;
      }

      id = R.id.rbMeterStart;
      RadioButton rbMeterStart = rootView.findViewById(id);
      if (rbMeterStart == null) {
        break missingId;
      }

      id = R.id.rbMeterStop;
      RadioButton rbMeterStop = rootView.findViewById(id);
      if (rbMeterStop == null) {
        break missingId;
      }

      id = R.id.rbRSSIStart;
      RadioButton rbRSSIStart = rootView.findViewById(id);
      if (rbRSSIStart == null) {
        break missingId;
      }

      id = R.id.rbRSSIStop;
      RadioButton rbRSSIStop = rootView.findViewById(id);
      if (rbRSSIStop == null) {
        break missingId;
      }

      // Last required view; once it is found, control falls through to the constructor.
      id = R.id.tVSound;
      TextView tVSound = rootView.findViewById(id);
      if (tVSound == null) {
        break missingId;
      }

      // Casting the root requires the layout's top element to be a ScrollView.
      return new ActivitySettingsAdminBinding((ScrollView) rootView, btnGpsSettings,
          btnSetToneDefault, btnSoundCheck, btnSoundStart, btnSoundStop, cbAdmin, cbSonarTone,
          etMeterStart, etMeterStop, etRSSIStart, etRSSIStop, lblStart, lblStop, rbMeterStart,
          rbMeterStop, rbRSSIStart, rbRSSIStop, tVSound);
    }
    // getResourceName converts the numeric id into its full resource name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
