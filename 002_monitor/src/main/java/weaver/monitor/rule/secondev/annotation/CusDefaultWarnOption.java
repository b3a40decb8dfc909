/*
 * Type-level runtime annotation whose value lists the receiver options treated as defaults, and it
 * defaults to empty.
 */
package weaver.monitor.rule.secondev.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 指定某些接收人是默认的
 *
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.TYPE })
public @interface CusDefaultWarnOption {

	String[] value() default {};

}
