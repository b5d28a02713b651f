/*
 * Deprecated empty subclass that adds nothing to the inherited user type.
 */
package app.auth.legacy;

import users.AbstractAuthUser;

@Deprecated
public class LegacyAuthUser extends AbstractAuthUser { }
