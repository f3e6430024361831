/*
 * Binds the login screen: bind looks up thirteen child views of a LinearLayout root in a fixed
 * order and hands them all to the private constructor, so a binding exists only when every view
 * was found. inflate builds the layout, optionally adds its root to a parent, and then calls bind.
 * The lookup stops at the first missing view, and a NullPointerException names that view's id.
 */
package com.pg.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.pg.android.R;

@SuppressWarnings("unused")
public final class ActivityLoginBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button btnCancel;

  @NonNull
  public final Button btnDatenschutz;

  @NonNull
  public final Button btnRegistrierung;

  @NonNull
  public final AutoCompleteTextView email;

  @NonNull
  public final LinearLayout emailLoginForm;

  @NonNull
  public final Button emailSignInButton;

  @NonNull
  public final ImageView ivLogo;

  @NonNull
  public final ScrollView loginForm;

  @NonNull
  public final ProgressBar loginProgress;

  @NonNull
  public final EditText password;

  @NonNull
  public final TextView textView;

  @NonNull
  public final TextView textView2;

  @NonNull
  public final EditText tvComment;

  /**
   * Private, so instances come only from bind, which has already checked every argument for null.
   */
  private ActivityLoginBinding(@NonNull LinearLayout rootView, @NonNull Button btnCancel,
      @NonNull Button btnDatenschutz, @NonNull Button btnRegistrierung,
      @NonNull AutoCompleteTextView email, @NonNull LinearLayout emailLoginForm,
      @NonNull Button emailSignInButton, @NonNull ImageView ivLogo, @NonNull ScrollView loginForm,
      @NonNull ProgressBar loginProgress, @NonNull EditText password, @NonNull TextView textView,
      @NonNull TextView textView2, @NonNull EditText tvComment) {
    this.rootView = rootView;
    this.btnCancel = btnCancel;
    this.btnDatenschutz = btnDatenschutz;
    this.btnRegistrierung = btnRegistrierung;
    this.email = email;
    this.emailLoginForm = emailLoginForm;
    this.emailSignInButton = emailSignInButton;
    this.ivLogo = ivLogo;
    this.loginForm = loginForm;
    this.loginProgress = loginProgress;
    this.password = password;
    this.textView = textView;
    this.textView2 = textView2;
    this.tvComment = tvComment;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityLoginBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityLoginBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.activity_login, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityLoginBinding bind(@NonNull View rootView) {
    // Holds the id of the lookup in progress, so after a break it names exactly the view that was
    // missing.
    int id;
    missingId: {
      id = R.id.btn_cancel;
      Button btnCancel = rootView.findViewById(id);
      if (btnCancel == null) {
        break missingId;
      }

      id = R.id.btnDatenschutz;
      Button btnDatenschutz = rootView.findViewById(id);
      if (btnDatenschutz == null) {
        break missingId;
      }

      id = R.id.btnRegistrierung;
      Button btnRegistrierung = rootView.findViewById(id);
      if (btnRegistrierung == null) {
        break missingId;
      }

      // The email field is an AutoCompleteTextView; findViewById's result is cast to the declared
      // type, so a view of a different class under this id throws ClassCastException.
      id = R.id.email;
      AutoCompleteTextView email = rootView.findViewById(id);
      if (email == null) {
        break missingId;
      }

      // emailLoginForm is a nested LinearLayout, separate from the LinearLayout root.
      id = R.id.email_login_form;
      LinearLayout emailLoginForm = rootView.findViewById(id);
      if (emailLoginForm == null) {
        break missingId;
      }

      id = R.id.email_sign_in_button;
      Button emailSignInButton = rootView.findViewById(id);
      if (emailSignInButton == null) {
        break missingId;
      }

      id = R.id.ivLogo;
      ImageView ivLogo = rootView.findViewById(id);
      if (ivLogo == null) {
        break missingId;
      }

      // loginForm is a ScrollView inside the root, not the root itself.
      id = R.id.login_form;
      ScrollView loginForm = rootView.findViewById(id);
      if (loginForm == null) {
        break missingId;
      }

      id = R.id.login_progress;
      ProgressBar loginProgress = rootView.findViewById(id);
      if (loginProgress == null) {
        break missingId;
      }

      id = R.id.password;
      EditText password = rootView.findViewById(id);
      if (password == null) {
        break missingId;
      }

      id = R.id.textView;
      TextView textView = rootView.findViewById(id);
      if (textView == null) {
        break missingId;
      }

      id = R.id.textView2;
      TextView textView2 = rootView.findViewById(id);
      if (textView2 == null) {
        break missingId;
      }

      // Although named like a TextView, tvComment is bound as an EditText, so the layout must
      // declare an editable field under this id.
      id = R.id.tvComment;
      EditText tvComment = rootView.findViewById(id);
      if (tvComment == null) {
        break missingId;
      }

      // All thirteen lookups succeeded; the cast needs the inflated root to be a LinearLayout.
      return new ActivityLoginBinding((LinearLayout) rootView, btnCancel, btnDatenschutz,
          btnRegistrierung, email, emailLoginForm, emailSignInButton, ivLogo, loginForm,
          loginProgress, password, textView, textView2, tvComment);
    }
    // Reached only through a break; the resource name of the failing id is put into the exception
    // message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
