package com.google.zxing.ibfs.common.reedsolomon;

/**
 * <p>Thrown when an exception occurs during Reed-Solomon decoding, such as when
 * there are too many errors to correct.</p>
 *
 */
@SuppressWarnings("serial")
public final class ReedSolomonException extends Exception {

  /**
   * The message says why decoding failed, for example too many errors to correct.
   */
  public ReedSolomonException(String message) {
    super(message);
  }

}
