/*
 * Binds the reset-password dialog layout's three required views to typed fields. inflate builds
 * the view tree without attaching and adds it to the parent only when asked. bind then finds each
 * view by id under the root and either builds the binding or throws naming the first id not found.
 */
package app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.LinearLayoutCompat;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.dorteza.animex.android.R;

import androidx.viewbinding.ViewBindings;
import stream.custombutton.CustomButton;

public final class ResetPasswordDialogBinding {
  @NonNull
  private final LinearLayoutCompat rootView;

  @NonNull
  public final CustomButton resetPasswordButton;

  @NonNull
  public final TextInputEditText emailInput;

  @NonNull
  public final TextInputLayout emailLayout;

  /**
   * Private, so instances come only from bind, after all three lookups have succeeded.
   */
  private ResetPasswordDialogBinding(@NonNull LinearLayoutCompat rootView,
      @NonNull CustomButton resetPasswordButton, @NonNull TextInputEditText emailInput,
      @NonNull TextInputLayout emailLayout) {
    this.rootView = rootView;
    this.resetPasswordButton = resetPasswordButton;
    this.emailInput = emailInput;
    this.emailLayout = emailLayout;
  }

  @NonNull
  public LinearLayoutCompat getRoot() {
    return rootView;
  }

  @NonNull
  public static ResetPasswordDialogBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * With attachToParent true, parent must be non-null, since addView is called on it; inflating
   * with attach false keeps the returned view the dialog's own root.
   */
  @NonNull
  public static ResetPasswordDialogBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.dialog_reset_password, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ResetPasswordDialogBinding bind(@NonNull View rootView) {
    int id;
    // Each failed lookup breaks out of this block with id holding the missing view's id, so the
    // order of lookups decides which one is reported.
    missingId: {
      id = R.id.btnResetPassword;
      CustomButton resetPasswordButton = ViewBindings.findChildViewById(rootView, id);
      if (resetPasswordButton == null) {
        break missingId;
      }

      id = R.id.textInputEditTextEmail;
      TextInputEditText emailInput = ViewBindings.findChildViewById(rootView, id);
      if (emailInput == null) {
        break missingId;
      }

      id = R.id.textInputLayoutEmail;
      TextInputLayout emailLayout = ViewBindings.findChildViewById(rootView, id);
      if (emailLayout == null) {
        break missingId;
      }

      // The cast needs the layout's root to be a LinearLayoutCompat; any other root type throws
      // ClassCastException here.
      return new ResetPasswordDialogBinding((LinearLayoutCompat) rootView, resetPasswordButton,
          emailInput, emailLayout);
    }
    // getResourceName gives a readable name for the error message in place of the raw int id.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
