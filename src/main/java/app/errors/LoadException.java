/*
 * Checked exception carrying no message or state of its own.
 */
package app.errors;

public class LoadException extends Exception{}
