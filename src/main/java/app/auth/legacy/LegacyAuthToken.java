/*
 * Deprecated empty subclass that adds nothing to the inherited token type.
 */
package app.auth.legacy;

import tokens.AbstractAuthToken;

@Deprecated
public class LegacyAuthToken extends AbstractAuthToken { }
