package weaver.monitor.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 接口防刷注解，表明该方法在 time 时间内最多只能执行 value 次
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD })
public @interface ApiLimiting {


    /**
     * 对应频率
     */
    int value() default 3;

    /**
     * 时间窗口，该时间内最多执行 value 次
     */
    long time() default 1 * 60 * 1000;


}
