package com.pelmera.SEAPI.exceptions;

/**
 * Thrown when the time of the SE has not been set yet.
 */
public class ErrorTimeNotSet extends SEException {

  private static final long serialVersionUID = 1L;

  /**
   * Constructs a {@code ErrorTimeNotSet} with the specified detail message.
   *
   * @param msg
   *            the detail message
   */
  public ErrorTimeNotSet(String msg) {
    super(msg);
  }

}
