// Stand-in for the report engine API: the description of a server plug-in.
package com.inet.plugin;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Describes a {@link ServerPlugin}; the {@link ServerPluginManager} loads only classes that carry it.
 */
@Retention( RetentionPolicy.RUNTIME )
@Target( ElementType.TYPE )
public @interface PluginInfo {
    /** @return the unique id of the plug-in */
    String id();

    /** @return the version of the plug-in */
    String version() default "";

    /** @return the group the plug-in is listed in */
    String group() default "";

    /** @return the jars, separated by ';', that belong to the plug-in */
    String internal() default "";

    /** @return the ids, separated by ';', of the plug-ins this one needs */
    String dependencies() default "";

    /** @return the packages, separated by ';', of the plug-in's classes */
    String packages() default "";

    /** @return the resource path of the plug-in's icon */
    String icon() default "";

    /** @return flags, separated by ';', such as "designer" */
    String flags() default "";
}
