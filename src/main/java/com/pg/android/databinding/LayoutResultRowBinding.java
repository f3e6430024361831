/*
 * Wraps a single table row layout whose root is itself the only bound view, so binding performs no
 * child lookups and needs no missing-id handling.
 */
package com.pg.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TableRow;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.pg.android.R;

public final class LayoutResultRowBinding implements ViewBinding {
  @NonNull
  private final TableRow rootView;

  @NonNull
  public final TableRow layoutResultRow;

  private LayoutResultRowBinding(@NonNull TableRow rootView, @NonNull TableRow layoutResultRow) {
    this.rootView = rootView;
    this.layoutResultRow = layoutResultRow;
  }

  @Override
  @NonNull
  public TableRow getRoot() {
    return rootView;
  }

  @NonNull
  public static LayoutResultRowBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LayoutResultRowBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.layout_result_row, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LayoutResultRowBinding bind(@NonNull View rootView) {
    // No findViewById call runs that could fail first, so a null root is rejected here explicitly,
    // with the parameter name as the message.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // A root that is not a TableRow throws ClassCastException. rootView and layoutResultRow end up
    // referring to the same object.
    TableRow layoutResultRow = (TableRow) rootView;

    return new LayoutResultRowBinding((TableRow) rootView, layoutResultRow);
  }
}
