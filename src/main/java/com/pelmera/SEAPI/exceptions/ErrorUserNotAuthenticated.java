package com.pelmera.SEAPI.exceptions;

/**
 * Thrown when the user is not authenticated.
 */
public class ErrorUserNotAuthenticated extends SEException {

  private static final long serialVersionUID = 1L;

  /**
   * Constructs a {@code ErrorUserNotAuthenticated} with the specified detail message.
   *
   * @param msg
   *            the detail message
   */
  public ErrorUserNotAuthenticated(String msg) {
    super(msg);
  }

}
