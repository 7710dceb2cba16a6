package line.thearchy.igniteEx.spring.binding;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import line.thearchy.igniteEx.common.IginteConfigProperties;
import line.thearchy.igniteEx.ignite.ServiceHandle;

import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;

/**
 * Holds the registered service interfaces and builds their proxies. A call on a proxy goes to the
 * service of the server whose basePackages hold the interface, named after the interface.
 */
public class MapperRegistry {

    private final Set<Class<?>> knownMappers = new HashSet<>();

    public <T> void addMapper(Class<T> type) {
        knownMappers.add(type);
    }

    @SuppressWarnings("unchecked")
    public <T> T getMapper(Class<T> type, ServiceHandle serviceHandle, IginteConfigProperties iginteConfigProperties) {
        if (!knownMappers.contains(type)) {
            throw new IllegalArgumentException("Type " + type + " is not known to the MapperRegistry.");
        }
        String packageName = type.getPackage().getName();
        // 服务提供端: the servers entry whose basePackages hold the interface's package
        String serverName = iginteConfigProperties.getServers().entrySet().stream()
                .filter(v -> !CollectionUtils.isEmpty(v.getValue().getBasePackages()) && v.getValue().getBasePackages().stream()
                        .anyMatch(p -> packageName.equals(p) || packageName.startsWith(p + ".")))
                .map(Map.Entry::getKey).findFirst().orElse(null);
        // The bean name Spring gives a class of this name, e.g. OrderApi gives orderApi.
        String serviceName = StringUtils.uncapitalize(type.getSimpleName());
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class[]{type}, (proxy, method, args) -> {
            // Object's own methods stay local.
            if (method.getDeclaringClass() == Object.class) {
                switch (method.getName()) {
                    case "equals":
                        return proxy == args[0];
                    case "hashCode":
                        return System.identityHashCode(proxy);
                    default:
                        return type.getName() + " proxy";
                }
            }
            // Looked up on each call: the node starts after the beans are made.
            T service = serviceHandle.getBusinessService(serverName, serviceName, type);
            try {
                return method.invoke(service, args);
            } catch (InvocationTargetException e) {
                throw e.getCause();
            }
        });
    }
}
