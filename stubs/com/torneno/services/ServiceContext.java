// Plain stand-in for the platform's service context: whom a service call runs as.
package com.torneno.services;

public class ServiceContext {
}
