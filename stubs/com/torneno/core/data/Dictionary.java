// Stand-in for the platform's dictionary value: properties by name.
package com.torneno.core.data;

import java.util.LinkedHashMap;

public class Dictionary extends LinkedHashMap<String, Object> {
}
