package com.pelmera.SEAPI.exceptions;

/**
 * The class {@code SEException} is the abstract superclass of all checked
 * SE-API exceptions.
 */
public abstract class SEException extends Exception {

  /**
   * Part of the serialized form shared by every checked SE-API exception; changing it makes
   * instances serialized under the old value unreadable.
   */
  private static final long serialVersionUID = 1L;

  /**
   * Constructs a {@code SEException} without a detail message.
   */
  public SEException() {
  }

  /**
   * Constructs a {@code SEException} wrapping the given exception.
   *
   * @param e
   *            the cause
   */
  public SEException(Exception e) {
    // The cause's toString() becomes the detail message when the cause is non-null.
    super(e);
  }

  /**
   * Constructs a {@code SEException} with the specified detail message.
   *
   * @param msg
   *            the detail message. The detail message is saved for later
   *            retrieval by the {@linkplain #getMessage()} method.
   */
  public SEException(String msg) {
    super(msg);
  }

}
