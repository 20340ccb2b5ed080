package com.pelmera.SEAPI.exceptions;

/**
 * Thrown when the SE holds stored data that has not been exported.
 */
public class ErrorUnexportedStoredData extends SEException {

  private static final long serialVersionUID = 1L;

  /**
   * Constructs a {@code ErrorUnexportedStoredData} with the specified detail message.
   *
   * @param msg
   *            the detail message
   */
  public ErrorUnexportedStoredData(String msg) {
    super(msg);
  }

}
