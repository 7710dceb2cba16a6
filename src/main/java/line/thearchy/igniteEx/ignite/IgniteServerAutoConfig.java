/*
 * Spring configuration that binds IginteConfigProperties, registers mapper beans through
 * MapperScannerRegistrar, and scans line.thearchy.igniteEx so that IgniteServer and ServiceHandle
 * are picked up.
 */
package line.thearchy.igniteEx.ignite;

import line.thearchy.igniteEx.common.IginteConfigProperties;
import line.thearchy.igniteEx.spring.mapper.MapperScannerRegistrar;

import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;

@Configuration
@EnableConfigurationProperties(IginteConfigProperties.class)
@Import({
        MapperScannerRegistrar.class
})
@ComponentScan(basePackages = {"line.thearchy.igniteEx"})
public class IgniteServerAutoConfig {

}
