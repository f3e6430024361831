/*
 * Binds the HTML layout: after inflation, bind looks up a Button and a WebView by id and wraps
 * them with the ConstraintLayout root. It throws a NullPointerException naming the first id it
 * cannot find.
 */
package com.pg.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;

import com.pg.android.R;

@SuppressWarnings("unused")
public final class ActivityHtmlBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final Button webdone;

  @NonNull
  public final WebView webview;

  private ActivityHtmlBinding(@NonNull ConstraintLayout rootView, @NonNull Button webdone,
      @NonNull WebView webview) {
    this.rootView = rootView;
    this.webdone = webdone;
    this.webview = webview;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityHtmlBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityHtmlBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.activity_html, parent, false);
    // attachToParent true needs a non-null parent, since the root is added here rather than by the
    // inflater.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityHtmlBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // Lookups run in the order webdone then webview, so if both are missing only webdone's id is
      // reported.
      id = R.id.webdone;
      Button webdone = rootView.findViewById(id);
      if (webdone == null) {
        break missingId;
      }

      id = R.id.webview;
      WebView webview = rootView.findViewById(id);
      if (webview == null) {
        break missingId;
      }

      // Reached only when both views exist; the root must be a ConstraintLayout for the cast to
      // succeed.
      return new ActivityHtmlBinding((ConstraintLayout) rootView, webdone, webview);
    }
    // getResourceName turns the numeric id into its resource name for the error message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
