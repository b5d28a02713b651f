/*
 * Gives the login screen typed references to its views: a sign-in form, a sign-up form, three
 * image sign-in buttons and text links. inflate builds the layout's view tree and hands the root
 * to bind, which looks up each required view by id in a fixed order. Either every view is found
 * and the private constructor stores them all, or bind throws naming the first id it could not
 * find, so a binding never holds a null view. The class only keeps references; nothing here
 * changes the views or reacts to them.
 */
package app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.core.widget.NestedScrollView;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.dorteza.animex.android.R;

import androidx.viewbinding.ViewBindings;
import stream.custombutton.CustomButton;

/**
 * Every field is final and set once, so a binding stays tied to the one view tree it was built
 * from.
 */
public final class ActivityLoginBinding {
  /**
   * Kept private and exposed through getRoot; its type comes from the cast in bind, which needs
   * the layout's root to be a NestedScrollView.
   */
  @NonNull
  private final NestedScrollView rootView;

  @NonNull
  public final AppCompatTextView backToLoginButton;

  @NonNull
  public final AppCompatTextView forgotPasswordButton;

  @NonNull
  public final CustomButton signInButton;

  /**
   * The three image buttons carry no text; bind treats them like every other view and fails if any
   * one of them is absent.
   */
  @NonNull
  public final AppCompatImageButton signInWithDiscordButton;

  @NonNull
  public final AppCompatImageButton signInWithGoogleButton;

  @NonNull
  public final AppCompatImageButton signInWithMalButton;

  @NonNull
  public final CustomButton signUpButton;

  @NonNull
  public final AppCompatTextView switchToSignUpButton;

  /**
   * signInForm and signUpForm are containers, but bind finds the inputs below by id anywhere under
   * the root, not by searching inside these forms.
   */
  @NonNull
  public final LinearLayoutCompat signInForm;

  @NonNull
  public final TextInputEditText signInEmailInput;

  @NonNull
  public final TextInputEditText signInPasswordInput;

  /**
   * The TextInputLayout fields are Material containers, where hints and error messages are shown;
   * the typed text lives in the TextInputEditText fields.
   */
  @NonNull
  public final TextInputLayout signInEmailLayout;

  @NonNull
  public final TextInputLayout signInPasswordLayout;

  @NonNull
  public final LinearLayoutCompat signUpForm;

  @NonNull
  public final TextInputEditText signUpConfirmPasswordInput;

  @NonNull
  public final TextInputEditText signUpEmailInput;

  @NonNull
  public final TextInputEditText signUpNameInput;

  @NonNull
  public final TextInputEditText signUpPasswordInput;

  @NonNull
  public final TextInputLayout signUpConfirmPasswordLayout;

  @NonNull
  public final TextInputLayout signUpEmailLayout;

  @NonNull
  public final TextInputLayout signUpNameLayout;

  @NonNull
  public final TextInputLayout signUpPasswordLayout;

  /**
   * Private, so the only way to get a binding is through bind, after all 22 views were found.
   */
  private ActivityLoginBinding(@NonNull NestedScrollView rootView,
      @NonNull AppCompatTextView backToLoginButton, @NonNull AppCompatTextView forgotPasswordButton,
      @NonNull CustomButton signInButton, @NonNull AppCompatImageButton signInWithDiscordButton,
      @NonNull AppCompatImageButton signInWithGoogleButton,
      @NonNull AppCompatImageButton signInWithMalButton, @NonNull CustomButton signUpButton,
      @NonNull AppCompatTextView switchToSignUpButton, @NonNull LinearLayoutCompat signInForm,
      @NonNull TextInputEditText signInEmailInput, @NonNull TextInputEditText signInPasswordInput,
      @NonNull TextInputLayout signInEmailLayout, @NonNull TextInputLayout signInPasswordLayout,
      @NonNull LinearLayoutCompat signUpForm,
      @NonNull TextInputEditText signUpConfirmPasswordInput,
      @NonNull TextInputEditText signUpEmailInput, @NonNull TextInputEditText signUpNameInput,
      @NonNull TextInputEditText signUpPasswordInput,
      @NonNull TextInputLayout signUpConfirmPasswordLayout,
      @NonNull TextInputLayout signUpEmailLayout, @NonNull TextInputLayout signUpNameLayout,
      @NonNull TextInputLayout signUpPasswordLayout) {
    this.rootView = rootView;
    this.backToLoginButton = backToLoginButton;
    this.forgotPasswordButton = forgotPasswordButton;
    this.signInButton = signInButton;
    this.signInWithDiscordButton = signInWithDiscordButton;
    this.signInWithGoogleButton = signInWithGoogleButton;
    this.signInWithMalButton = signInWithMalButton;
    this.signUpButton = signUpButton;
    this.switchToSignUpButton = switchToSignUpButton;
    this.signInForm = signInForm;
    this.signInEmailInput = signInEmailInput;
    this.signInPasswordInput = signInPasswordInput;
    this.signInEmailLayout = signInEmailLayout;
    this.signInPasswordLayout = signInPasswordLayout;
    this.signUpForm = signUpForm;
    this.signUpConfirmPasswordInput = signUpConfirmPasswordInput;
    this.signUpEmailInput = signUpEmailInput;
    this.signUpNameInput = signUpNameInput;
    this.signUpPasswordInput = signUpPasswordInput;
    this.signUpConfirmPasswordLayout = signUpConfirmPasswordLayout;
    this.signUpEmailLayout = signUpEmailLayout;
    this.signUpNameLayout = signUpNameLayout;
    this.signUpPasswordLayout = signUpPasswordLayout;
  }

  /**
   * Returns the same view that was passed to bind, already typed as NestedScrollView.
   */
  @NonNull
  public NestedScrollView getRoot() {
    return rootView;
  }

  /**
   * Passes no parent, so layout attributes on the XML root have nothing to resolve against and are
   * dropped.
   */
  @NonNull
  public static ActivityLoginBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * A non-null parent lets the inflater build layout params that fit that parent even when not
   * attaching; attachToParent true requires a non-null parent, since addView is called on it.
   */
  @NonNull
  public static ActivityLoginBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates with attach false and adds the root afterwards, so the call returns the layout's
    // own root rather than the parent.
    View root = inflater.inflate(R.layout.activity_login, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Works on any view tree that holds the layout's ids and has a NestedScrollView root, not only
   * one produced by inflate.
   */
  @NonNull
  public static ActivityLoginBinding bind(@NonNull View rootView) {
    // Declared outside the labelled block so the code after it can still read the id of the view
    // that was not found.
    int id;
    // Each null lookup breaks out of this block to the throw below; execution never falls off the
    // end, because the block ends in a return.
    missingId: {
      // The lookup order decides which id is reported when several views are missing: a layout
      // lacking both btnBackToLogin and btnSignIn reports btnBackToLogin.
      id = R.id.btnBackToLogin;
      AppCompatTextView backToLoginButton = ViewBindings.findChildViewById(rootView, id);
      if (backToLoginButton == null) {
        break missingId;
      }

      id = R.id.btnForgotPassword;
      AppCompatTextView forgotPasswordButton = ViewBindings.findChildViewById(rootView, id);
      if (forgotPasswordButton == null) {
        break missingId;
      }

      id = R.id.btnSignIn;
      CustomButton signInButton = ViewBindings.findChildViewById(rootView, id);
      if (signInButton == null) {
        break missingId;
      }

      id = R.id.btnSignInWithDiscord;
      AppCompatImageButton signInWithDiscordButton = ViewBindings.findChildViewById(rootView, id);
      if (signInWithDiscordButton == null) {
        break missingId;
      }

      id = R.id.btnSignInWithGoogle;
      AppCompatImageButton signInWithGoogleButton = ViewBindings.findChildViewById(rootView, id);
      if (signInWithGoogleButton == null) {
        break missingId;
      }

      id = R.id.btnSignInWithMAL;
      AppCompatImageButton signInWithMalButton = ViewBindings.findChildViewById(rootView, id);
      if (signInWithMalButton == null) {
        break missingId;
      }

      id = R.id.btnSignup;
      CustomButton signUpButton = ViewBindings.findChildViewById(rootView, id);
      if (signUpButton == null) {
        break missingId;
      }

      id = R.id.btnSwitchToSignup;
      AppCompatTextView switchToSignUpButton = ViewBindings.findChildViewById(rootView, id);
      if (switchToSignUpButton == null) {
        break missingId;
      }

      id = R.id.signInForm;
      LinearLayoutCompat signInForm = ViewBindings.findChildViewById(rootView, id);
      if (signInForm == null) {
        break missingId;
      }

      id = R.id.signInTextInputEditTextEmail;
      TextInputEditText signInEmailInput = ViewBindings.findChildViewById(rootView, id);
      if (signInEmailInput == null) {
        break missingId;
      }

      id = R.id.signInTextInputEditTextPassword;
      TextInputEditText signInPasswordInput = ViewBindings.findChildViewById(rootView, id);
      if (signInPasswordInput == null) {
        break missingId;
      }

      id = R.id.signInTextInputLayoutEmail;
      TextInputLayout signInEmailLayout = ViewBindings.findChildViewById(rootView, id);
      if (signInEmailLayout == null) {
        break missingId;
      }

      id = R.id.signInTextInputLayoutPassword;
      TextInputLayout signInPasswordLayout = ViewBindings.findChildViewById(rootView, id);
      if (signInPasswordLayout == null) {
        break missingId;
      }

      id = R.id.signupForm;
      LinearLayoutCompat signUpForm = ViewBindings.findChildViewById(rootView, id);
      if (signUpForm == null) {
        break missingId;
      }

      id = R.id.signupTextInputEditTextConfirmPassword;
      TextInputEditText signUpConfirmPasswordInput = ViewBindings.findChildViewById(rootView, id);
      if (signUpConfirmPasswordInput == null) {
        break missingId;
      }

      id = R.id.signupTextInputEditTextEmail;
      TextInputEditText signUpEmailInput = ViewBindings.findChildViewById(rootView, id);
      if (signUpEmailInput == null) {
        break missingId;
      }

      id = R.id.signupTextInputEditTextName;
      TextInputEditText signUpNameInput = ViewBindings.findChildViewById(rootView, id);
      if (signUpNameInput == null) {
        break missingId;
      }

      id = R.id.signupTextInputEditTextPassword;
      TextInputEditText signUpPasswordInput = ViewBindings.findChildViewById(rootView, id);
      if (signUpPasswordInput == null) {
        break missingId;
      }

      id = R.id.signupTextInputLayoutConfirmPassword;
      TextInputLayout signUpConfirmPasswordLayout = ViewBindings.findChildViewById(rootView, id);
      if (signUpConfirmPasswordLayout == null) {
        break missingId;
      }

      id = R.id.signupTextInputLayoutEmail;
      TextInputLayout signUpEmailLayout = ViewBindings.findChildViewById(rootView, id);
      if (signUpEmailLayout == null) {
        break missingId;
      }

      id = R.id.signupTextInputLayoutName;
      TextInputLayout signUpNameLayout = ViewBindings.findChildViewById(rootView, id);
      if (signUpNameLayout == null) {
        break missingId;
      }

      id = R.id.signupTextInputLayoutPassword;
      TextInputLayout signUpPasswordLayout = ViewBindings.findChildViewById(rootView, id);
      if (signUpPasswordLayout == null) {
        break missingId;
      }

      // Reached only when all lookups succeeded; a root that is not a NestedScrollView throws
      // ClassCastException here instead.
      return new ActivityLoginBinding((NestedScrollView) rootView, backToLoginButton,
          forgotPasswordButton, signInButton, signInWithDiscordButton, signInWithGoogleButton,
          signInWithMalButton, signUpButton, switchToSignUpButton, signInForm, signInEmailInput,
          signInPasswordInput, signInEmailLayout, signInPasswordLayout, signUpForm,
          signUpConfirmPasswordInput, signUpEmailInput, signUpNameInput, signUpPasswordInput,
          signUpConfirmPasswordLayout, signUpEmailLayout, signUpNameLayout, signUpPasswordLayout);
    }
    // getResourceName turns the int id into a readable name of the form package:id/entry for the
    // message.
    String missingId = rootView.getResources().getResourceName(id);
    // Throwing rather than returning null means callers never have to null-check the binding or
    // its fields.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
