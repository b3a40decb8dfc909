package weaver.monitor.rule.secondev.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 定义那个类为，插件的启动类
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.TYPE })
public @interface SecondDevWarnWay {

	/**
	 * 告警主要名称，不可以与其它告警方式重复
	 */
	String warnWayName();

}
