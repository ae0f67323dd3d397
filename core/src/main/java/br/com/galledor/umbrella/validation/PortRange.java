/*
 * Composes @Min(1) and @Max(65535) into one constraint, so a value outside 1 to 65535 is rejected
 * by these two checks.
 */
package br.com.galledor.umbrella.validation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import javax.validation.Constraint;
import javax.validation.Payload;
import javax.validation.ReportAsSingleViolation;
import javax.validation.constraints.Max;
import javax.validation.constraints.Min;

/**
 * A TCP port, 1 to 65535. A null value is valid.
 */
@Min(1)
@Max(65535)
@ReportAsSingleViolation
@Constraint(validatedBy = {})
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.FIELD, ElementType.METHOD, ElementType.PARAMETER, ElementType.ANNOTATION_TYPE})
public @interface PortRange {

  // Reported alike for 0 and 65536.
  String message() default "must be a port between 1 and 65535";

  Class<?>[] groups() default {};

  Class<? extends Payload>[] payload() default {};
}
