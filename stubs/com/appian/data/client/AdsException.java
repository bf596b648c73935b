// Stand-in for the data server client's unchecked error.
package com.appian.data.client;

public class AdsException extends RuntimeException {
  public AdsException(String message) {
    super(message);
  }

  public AdsException(String message, Throwable cause) {
    super(message, cause);
  }
}
