/*
 * Resolves a service interface to a new implementation on every call: the static map links each
 * registered interface to a constructor reference, and an unregistered class throws
 * IllegalArgumentException.
 */
package kd.scm.pmm.business.service;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

import kd.scm.pmm.business.service.impl.GoodsInventoryServiceImpl;
import kd.scm.pmm.business.service.impl.PmmProductObtainServiceImpl;

/**
 * 按接口取业务服务的实现
 */
public final class PmmBusinessServiceFactory {

    private static final Map<Class<?>, Supplier<?>> SERVICES = new HashMap<>(4);

    static {
        SERVICES.put(GoodsInventoryService.class, GoodsInventoryServiceImpl::new);
        SERVICES.put(PmmProductObtainService.class, PmmProductObtainServiceImpl::new);
    }

    private PmmBusinessServiceFactory() {
    }

    public static <T> T serviceOf(Class<T> serviceClass) {
        Supplier<?> supplier = SERVICES.get(serviceClass);
        if (supplier == null) {
            throw new IllegalArgumentException("No service for " + serviceClass.getName());
        }
        // Class.cast checks the built object against the requested interface before it is
        // returned.
        return serviceClass.cast(supplier.get());
    }
}
