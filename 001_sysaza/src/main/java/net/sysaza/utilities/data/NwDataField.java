package net.sysaza.utilities.data;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * A field stored under key. A required field must be present when a document is read; a
 * nullable one is written even when null.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface NwDataField {

    String key();

    boolean required() default false;

    boolean nullable() default false;

    NwDataFieldType type() default NwDataFieldType.DEFAULT;

    MismatchMode mismatch() default MismatchMode.STRICT;

    /**
     * What happens when a stored value's type differs from the field's.
     */
    enum MismatchMode {
        STRICT,
        ATTEMPT_CONVERSION
    }
}
