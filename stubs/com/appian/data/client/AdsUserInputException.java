// Stand-in for the data server's error for a request it refuses, with its error code.
package com.appian.data.client;

public class AdsUserInputException extends AdsException {
  private final String code;

  public AdsUserInputException(String code, String message) {
    super(code + ": " + message);
    this.code = code;
  }

  public String getCode() {
    return code;
  }
}
