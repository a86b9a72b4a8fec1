// Stand-in for the host application's API.
package org.jkiss.code;

public @interface Nullable {
}
