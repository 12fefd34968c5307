/*
 * Runtime-retained type annotation that gives a stream application a required name and an optional
 * config file location.
 */
package xin.manong.stream.framework.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 应用注解
 */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface StreamApplication {
    String DEFAULT_CONFIG_FILE = "classpath:application.json";
    String name();
    /**
     * When omitted, readers get DEFAULT_CONFIG_FILE.
     */
    String configFile() default DEFAULT_CONFIG_FILE;
}
