/*
 * Spring factory that exposes one mapper interface as a bean. After Spring injects the interface,
 * config and service handle, afterPropertiesSet registers the interface with the registry, and
 * getObject then asks that same registry for the instance built from the handle and config.
 * Because isSingleton returns true, Spring keeps the first object returned.
 */
package line.thearchy.igniteEx.spring.mapper;

import line.thearchy.igniteEx.common.IginteConfigProperties;
import line.thearchy.igniteEx.ignite.ServiceHandle;
import line.thearchy.igniteEx.spring.binding.MapperRegistry;

import org.springframework.beans.factory.FactoryBean;
import org.springframework.beans.factory.InitializingBean;

/**
 * 代理类的FactoryBean
 *
 *
 */
public class MapperFactoryBean<T> implements FactoryBean<T>, InitializingBean {

    private Class<T> mapperInterface;

    private IginteConfigProperties iginteConfigProperties;

    /**
     * Each factory starts with its own new registry unless setMapperRegistry replaces it, so
     * registration and lookup happen on the same instance.
     */
    private MapperRegistry mapperRegistry = new MapperRegistry();

    private ServiceHandle serviceHandle;

    @Override
    public void afterPropertiesSet() throws Exception {
        // Runs after all setters, so mapperInterface must be set by then; getObject relies on this
        // registration having already happened.
        this.mapperRegistry.addMapper(this.mapperInterface);
    }

    @Override
    public T getObject() throws Exception {
        return this.mapperRegistry.getMapper(this.mapperInterface, this.serviceHandle, this.iginteConfigProperties);
    }

    @Override
    public Class<T> getObjectType() {
        return this.mapperInterface;
    }

    @Override
    public boolean isSingleton() {
        return true;
    }

    public Class<T> getMapperInterface() {
        return mapperInterface;
    }

    public void setMapperInterface(Class<T> mapperInterface) {
        this.mapperInterface = mapperInterface;
    }

    public IginteConfigProperties getIginteConfigProperties() {
        return iginteConfigProperties;
    }

    public void setIginteConfigProperties(IginteConfigProperties iginteConfigProperties) {
        this.iginteConfigProperties = iginteConfigProperties;
    }

    public MapperRegistry getMapperRegistry() {
        return mapperRegistry;
    }

    public void setMapperRegistry(MapperRegistry mapperRegistry) {
        this.mapperRegistry = mapperRegistry;
    }

    public ServiceHandle getServiceHandle() {
        return serviceHandle;
    }

    public void setServiceHandle(ServiceHandle serviceHandle) {
        this.serviceHandle = serviceHandle;
    }
}
