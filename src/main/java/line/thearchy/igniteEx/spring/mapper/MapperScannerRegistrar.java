/*
 * Registers bean definitions for mapper interfaces found under the base packages configured for
 * each Ignite server. Spring calls the Aware setters before registerBeanDefinitions, so the bound
 * properties and the resource loader are in place when the scanner is built, and the scanner
 * receives the same properties object.
 */
package line.thearchy.igniteEx.spring.mapper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import line.thearchy.igniteEx.common.IginteConfigProperties;

import org.springframework.beans.factory.support.BeanDefinitionRegistry;
import org.springframework.boot.context.properties.bind.Binder;
import org.springframework.context.EnvironmentAware;
import org.springframework.context.ResourceLoaderAware;
import org.springframework.context.annotation.ImportBeanDefinitionRegistrar;
import org.springframework.core.env.Environment;
import org.springframework.core.io.ResourceLoader;
import org.springframework.core.type.AnnotationMetadata;
import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;

/**
 * 扫描器
 *
 *
 */
public class MapperScannerRegistrar implements ImportBeanDefinitionRegistrar, ResourceLoaderAware, EnvironmentAware {

    private ResourceLoader resourceLoader;

    private IginteConfigProperties iginteConfigProperties;

    @Override
    public void setEnvironment(Environment environment) {
        // Binds every property under the spring.ex-ignite prefix; BindResult.get throws
        // NoSuchElementException when nothing is bound there, so that prefix must be present in
        // the environment.
        this.iginteConfigProperties = Binder.get(environment).bind("spring.ex-ignite", IginteConfigProperties.class).get();
    }

    @Override
    public void registerBeanDefinitions(AnnotationMetadata importingClassMetadata, BeanDefinitionRegistry registry) {
        ClassPathMapperScanner scanner = new ClassPathMapperScanner(registry, this.iginteConfigProperties);
        if (this.resourceLoader != null) {
            scanner.setResourceLoader(this.resourceLoader);
        }
        Map<String, IginteConfigProperties.ServerProvider> servers = this.iginteConfigProperties.getServers();
        List<String> basePackages = new ArrayList<>();
        // Concatenates every server's package list, with null or empty lists adding nothing, e.g.
        // servers a=[p1,p2] and b=null give [p1,p2]; duplicates across servers are kept, and a
        // null server map leaves the list empty.
        Optional.ofNullable(servers).ifPresent(serverMap -> {
            List<String> packages = serverMap.keySet().stream().map(serverName -> {
                List<String> list = serverMap.get(serverName).getBasePackages();
                if (CollectionUtils.isEmpty(list)) {
                    return new ArrayList<String>();
                }
                return list;
            }).flatMap(Collection::stream).collect(Collectors.toList());
            basePackages.addAll(packages);
        });
        // Filters are registered before scanning; when no package is configured, no scan runs and
        // no mapper beans are registered.
        scanner.registerFilters();
        if (!CollectionUtils.isEmpty(basePackages)) {
            scanner.doScan(StringUtils.toStringArray(basePackages));
        }
    }

    @Override
    public void setResourceLoader(ResourceLoader resourceLoader) {
        this.resourceLoader = resourceLoader;
    }
}
