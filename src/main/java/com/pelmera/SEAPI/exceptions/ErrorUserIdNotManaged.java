package com.pelmera.SEAPI.exceptions;

/**
 * Thrown when the user id is not managed by the SE.
 */
public class ErrorUserIdNotManaged extends SEException {

  private static final long serialVersionUID = 1L;

  /**
   * Constructs a {@code ErrorUserIdNotManaged} with the specified detail message.
   *
   * @param msg
   *            the detail message
   */
  public ErrorUserIdNotManaged(String msg) {
    super(msg);
  }

}
