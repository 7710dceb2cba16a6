/*
 * Scans the given packages for interfaces and turns each found definition into one that Spring
 * builds through MapperFactoryBean. Each definition gets the interface's name, the shared config
 * properties and a reference to the ServiceHandle bean. registerFilters has to run before doScan:
 * the scanner starts with no filters, and without one nothing passes.
 */
package line.thearchy.igniteEx.spring.mapper;

import java.util.Set;

import line.thearchy.igniteEx.common.IginteConfigProperties;
import line.thearchy.igniteEx.ignite.ServiceHandle;

import org.springframework.beans.factory.annotation.AnnotatedBeanDefinition;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.beans.factory.config.BeanDefinitionHolder;
import org.springframework.beans.factory.config.RuntimeBeanReference;
import org.springframework.beans.factory.support.BeanDefinitionRegistry;
import org.springframework.context.annotation.ClassPathBeanDefinitionScanner;

/**
 * Registers every interface in the scanned packages as a MapperFactoryBean.
 */
public class ClassPathMapperScanner extends ClassPathBeanDefinitionScanner {

    private final IginteConfigProperties iginteConfigProperties;

    public ClassPathMapperScanner(BeanDefinitionRegistry registry, IginteConfigProperties iginteConfigProperties) {
        // Passing false turns off the default component filters, so only the filter added in
        // registerFilters applies.
        super(registry, false);
        this.iginteConfigProperties = iginteConfigProperties;
    }

    public void registerFilters() {
        // every type is read; isCandidateComponent keeps the interfaces
        addIncludeFilter((metadataReader, metadataReaderFactory) -> true);
    }

    @Override
    public Set<BeanDefinitionHolder> doScan(String... basePackages) {
        Set<BeanDefinitionHolder> holders = super.doScan(basePackages);
        for (BeanDefinitionHolder holder : holders) {
            BeanDefinition definition = holder.getBeanDefinition();
            // The interface name is read here before setBeanClassName overwrites it on the next
            // lines.
            definition.getPropertyValues().add("mapperInterface", definition.getBeanClassName());
            definition.getPropertyValues().add("iginteConfigProperties", iginteConfigProperties);
            // This is a reference by type, resolved only when the factory bean is created, so
            // ServiceHandle need not exist while scanning.
            definition.getPropertyValues().add("serviceHandle", new RuntimeBeanReference(ServiceHandle.class));
            definition.setBeanClassName(MapperFactoryBean.class.getName());
        }
        return holders;
    }

    @Override
    protected boolean isCandidateComponent(AnnotatedBeanDefinition beanDefinition) {
        // Only top-level or static nested interfaces pass, so classes in the same packages are
        // dropped.
        return beanDefinition.getMetadata().isInterface() && beanDefinition.getMetadata().isIndependent();
    }
}
