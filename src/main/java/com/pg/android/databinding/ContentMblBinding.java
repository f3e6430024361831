/*
 * Collects typed references to the main content screen's views into final fields. The inflate
 * overloads build R.layout.content_mbl and hand its root to bind. bind resolves each id in a fixed
 * order, stops at the first one absent from the hierarchy and throws with that id's resource name.
 * The root must be a RelativeLayout: it is kept both as the private rootView returned by getRoot
 * and as the public relLayoutMainView field.
 */
package com.pg.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Space;
import android.widget.TableLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.pg.android.R;

public final class ContentMblBinding implements ViewBinding {
  /**
   * Exposed only through getRoot, which narrows the ViewBinding return type to RelativeLayout.
   */
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final FloatingActionButton btnCodeScanner;

  @NonNull
  public final FloatingActionButton btnSoundCheck;

  @NonNull
  public final Button btnSport1;

  @NonNull
  public final Button btnSport2;

  @NonNull
  public final Button btnSport3;

  @NonNull
  public final Button btnStart;

  @NonNull
  public final Button btnStart2;

  @NonNull
  public final Button btnStart3;

  @NonNull
  public final LinearLayout footer;

  @NonNull
  public final LinearLayout header;

  @NonNull
  public final ImageView ivLogo;

  @NonNull
  public final LinearLayout layoutSportButtons;

  @NonNull
  public final LinearLayout mainView;

  /**
   * Not looked up by id: bind assigns it the root view itself, so it refers to the same object as
   * rootView.
   */
  @NonNull
  public final RelativeLayout relLayoutMainView;

  @NonNull
  public final TableLayout tlResults;

  @NonNull
  public final TextView tvBeacon;

  @NonNull
  public final TextView tvDistance;

  @NonNull
  public final TextView tvHdr1;

  @NonNull
  public final TextView tvHdr2;

  @NonNull
  public final TextView tvResult;

  @NonNull
  public final TextView tvSportLabel;

  @NonNull
  public final TextView tvStrecke;

  @NonNull
  public final TextView tvTime;

  @NonNull
  public final Space vSpace;

  /**
   * Parameter order must match the argument order at the call in bind. Many parameters share a
   * type, so swapping two of them would still compile but bind the wrong view to a field.
   */
  private ContentMblBinding(@NonNull RelativeLayout rootView,
      @NonNull FloatingActionButton btnCodeScanner, @NonNull FloatingActionButton btnSoundCheck,
      @NonNull Button btnSport1, @NonNull Button btnSport2, @NonNull Button btnSport3,
      @NonNull Button btnStart, @NonNull Button btnStart2, @NonNull Button btnStart3,
      @NonNull LinearLayout footer, @NonNull LinearLayout header, @NonNull ImageView ivLogo,
      @NonNull LinearLayout layoutSportButtons, @NonNull LinearLayout mainView,
      @NonNull RelativeLayout relLayoutMainView, @NonNull TableLayout tlResults,
      @NonNull TextView tvBeacon, @NonNull TextView tvDistance, @NonNull TextView tvHdr1,
      @NonNull TextView tvHdr2, @NonNull TextView tvResult, @NonNull TextView tvSportLabel,
      @NonNull TextView tvStrecke, @NonNull TextView tvTime, @NonNull Space vSpace) {
    this.rootView = rootView;
    this.btnCodeScanner = btnCodeScanner;
    this.btnSoundCheck = btnSoundCheck;
    this.btnSport1 = btnSport1;
    this.btnSport2 = btnSport2;
    this.btnSport3 = btnSport3;
    this.btnStart = btnStart;
    this.btnStart2 = btnStart2;
    this.btnStart3 = btnStart3;
    this.footer = footer;
    this.header = header;
    this.ivLogo = ivLogo;
    this.layoutSportButtons = layoutSportButtons;
    this.mainView = mainView;
    this.relLayoutMainView = relLayoutMainView;
    this.tlResults = tlResults;
    this.tvBeacon = tvBeacon;
    this.tvDistance = tvDistance;
    this.tvHdr1 = tvHdr1;
    this.tvHdr2 = tvHdr2;
    this.tvResult = tvResult;
    this.tvSportLabel = tvSportLabel;
    this.tvStrecke = tvStrecke;
    this.tvTime = tvTime;
    this.vSpace = vSpace;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ContentMblBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ContentMblBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false so that the returned view is the layout's own root, not the parent;
    // attaching, if requested, happens afterwards.
    View root = inflater.inflate(R.layout.content_mbl, parent, false);
    if (attachToParent) {
      // A null parent with attachToParent true throws NullPointerException here.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ContentMblBinding bind(@NonNull View rootView) {
    // Each lookup records its id first so a missing view can be named in the exception.
    int id;
    // Lookups run in a fixed order, so only the first missing id is reported. If both btn_sport_1
    // and tvTime were absent, the exception would name btn_sport_1.
    missingId: {
      id = R.id.btnCodeScanner;
      FloatingActionButton btnCodeScanner = rootView.findViewById(id);
      if (btnCodeScanner == null) {
        break missingId;
      }

      id = R.id.btnSoundCheck;
      FloatingActionButton btnSoundCheck = rootView.findViewById(id);
      if (btnSoundCheck == null) {
        break missingId;
      }

      // These resource ids contain underscores while the fields do not, so an error message names
      // btn_sport_1 rather than btnSport1.
      id = R.id.btn_sport_1;
      Button btnSport1 = rootView.findViewById(id);
      if (btnSport1 == null) {
        break missingId;
      }

      id = R.id.btn_sport_2;
      Button btnSport2 = rootView.findViewById(id);
      if (btnSport2 == null) {
        break missingId;
      }

      id = R.id.btn_sport_3;
      Button btnSport3 = rootView.findViewById(id);
      if (btnSport3 == null) {
        break missingId;
      }

      id = R.id.btnStart;
      Button btnStart = rootView.findViewById(id);
      if (btnStart == null) {
        break missingId;
      }

      id = R.id.btnStart2;
      Button btnStart2 = rootView.findViewById(id);
      if (btnStart2 == null) {
        break missingId;
      }

      id = R.id.btnStart3;
      Button btnStart3 = rootView.findViewById(id);
      if (btnStart3 == null) {
        break missingId;
      }

      id = R.id.footer;
      LinearLayout footer = rootView.findViewById(id);
      if (footer == null) {
        break missingId;
      }

      id = R.id.header;
      LinearLayout header = rootView.findViewById(id);
      if (header == null) {
        break missingId;
      }

      id = R.id.ivLogo;
      ImageView ivLogo = rootView.findViewById(id);
      if (ivLogo == null) {
        break missingId;
      }

      id = R.id.layoutSportButtons;
      LinearLayout layoutSportButtons = rootView.findViewById(id);
      if (layoutSportButtons == null) {
        break missingId;
      }

      id = R.id.mainView;
      LinearLayout mainView = rootView.findViewById(id);
      if (mainView == null) {
        break missingId;
      }

      // This cast runs before the remaining lookups. A root that is not a RelativeLayout therefore
      // fails here with ClassCastException, even if tlResults or later views are also missing. id
      // is not updated here because no lookup takes place.
      RelativeLayout relLayoutMainView = (RelativeLayout) rootView;

      id = R.id.tlResults;
      TableLayout tlResults = rootView.findViewById(id);
      if (tlResults == null) {
        break missingId;
      }

      id = R.id.tvBeacon;
      TextView tvBeacon = rootView.findViewById(id);
      if (tvBeacon == null) {
        break missingId;
      }

      id = R.id.tvDistance;
      TextView tvDistance = rootView.findViewById(id);
      if (tvDistance == null) {
        break missingId;
      }

      id = R.id.tvHdr1;
      TextView tvHdr1 = rootView.findViewById(id);
      if (tvHdr1 == null) {
        break missingId;
      }

      id = R.id.tvHdr2;
      TextView tvHdr2 = rootView.findViewById(id);
      if (tvHdr2 == null) {
        break missingId;
      }

      id = R.id.tvResult;
      TextView tvResult = rootView.findViewById(id);
      if (tvResult == null) {
        break missingId;
      }

      id = R.id.tvSportLabel;
      TextView tvSportLabel = rootView.findViewById(id);
      if (tvSportLabel == null) {
        break missingId;
      }

      id = R.id.tvStrecke;
      TextView tvStrecke = rootView.findViewById(id);
      if (tvStrecke == null) {
        break missingId;
      }

      id = R.id.tvTime;
      TextView tvTime = rootView.findViewById(id);
      if (tvTime == null) {
        break missingId;
      }

      // This is the last lookup. Once it succeeds, every required view has been found and the
      // block can return.
      id = R.id.vSpace;
      Space vSpace = rootView.findViewById(id);
      if (vSpace == null) {
        break missingId;
      }

      // The root is cast again and reaches the constructor twice: once as rootView and once
      // through the relLayoutMainView local.
      return new ContentMblBinding((RelativeLayout) rootView, btnCodeScanner, btnSoundCheck,
          btnSport1, btnSport2, btnSport3, btnStart, btnStart2, btnStart3, footer, header, ivLogo,
          layoutSportButtons, mainView, relLayoutMainView, tlResults, tvBeacon, tvDistance, tvHdr1,
          tvHdr2, tvResult, tvSportLabel, tvStrecke, tvTime, vSpace);
    }
    // id still holds the value set just before the failing lookup. getResourceName turns it into
    // its package:type/entry name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
