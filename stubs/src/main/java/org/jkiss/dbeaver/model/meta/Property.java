// Stand-in for the host application's API: marks a getter that the host's property editor shows.
package org.jkiss.dbeaver.model.meta;

/**
 * Having no retention annotation, this is not readable by runtime reflection, unlike the host's.
 */
public @interface Property {

    boolean viewable() default false;

    boolean editable() default false;

    Class<?> valueTransformer() default Object.class;

    int order() default Integer.MAX_VALUE;
}
