package line.thearchy.igniteEx.ignite.start;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import line.thearchy.igniteEx.ignite.IgniteServerAutoConfig;

import org.springframework.context.annotation.Import;

/**
 * Enable Ignite.
 *
 *
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE})
@Import(IgniteServerAutoConfig.class)
public @interface EnableIgniteEx {
}
