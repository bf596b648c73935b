// Stand-in for the marker of the generated entity classes.
package com.appian.data.schema;

public interface _IsEntity {
}
