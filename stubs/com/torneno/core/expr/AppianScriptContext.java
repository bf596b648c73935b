// Plain stand-in for the platform's expression context: the object service here needs nothing from it.
package com.torneno.core.expr;

public class AppianScriptContext {
}
