// Stand-in for the platform's types; the interface qname is this stand-in's own.
package com.torneno.core.expr.portable;

public final class Type {
  public static final Type INTERFACE = new Type("{urn:host:types}Interface");

  private final String qName;

  private Type(String qName) {
    this.qName = qName;
  }

  public String getQNameAsString() {
    return qName;
  }
}
