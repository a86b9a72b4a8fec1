// Stand-in for the host application's API: marks a method that lists child objects for the host's navigator.
package org.jkiss.dbeaver.model.meta;

/**
 * Having no retention annotation, this is not readable by runtime reflection, unlike the host's
 * annotation.
 */
public @interface Association {
}
