// Stand-in for the outcome of loading a schema: the exception it ended in, if any.
package com.appian.data.migration;

public class SchemaResult {
  private final RuntimeException exception;

  public SchemaResult(RuntimeException exception) {
    this.exception = exception;
  }

  public void throwIfException() {
    if (exception != null) {
      throw exception;
    }
  }
}
