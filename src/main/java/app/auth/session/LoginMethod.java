/*
 * Lists the sign-in providers, each with the provider string sent to registration.
 */
package app.auth.session;

public enum LoginMethod {
  GOOGLE("google"),
  FIREBASE("firebase"),
  MAL("myanimelist"),
  DISCORD("discord");

  public final String providerName;

  LoginMethod(String providerName) {
    this.providerName = providerName;
  }
}
