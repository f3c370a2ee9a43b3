/*
 * Keeps three static maps: job type to job factory, step type to step factory, and service
 * interface to implementation. Lookups throw NwRuntimeException with NO_FACTORY or NO_SERVICE when
 * nothing is registered.
 */
package net.sysaza.batch;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.sysaza.utilities.exceptions.NwRuntimeException;

/**
 * The registry the start fills: the factory of each job and step type, and the implementation
 * of each service interface.
 */
public final class BatchJobUtils {

    /**
     * Concurrent maps, since registrations and lookups from job and step threads may overlap.
     */
    private static final Map<BatchJobType, BatchJobFactory> JOB_FACTORIES = new ConcurrentHashMap<>();
    private static final Map<BatchStepType, BatchStepFactory> STEP_FACTORIES = new ConcurrentHashMap<>();
    private static final Map<Class<?>, Object> SERVICES = new ConcurrentHashMap<>();

    private BatchJobUtils() {
    }

    public static void registerJobFactory(BatchJobFactory factory) {
        // The factory is stored once for each type it reports; a later factory claiming the same
        // type replaces the earlier one.
        factory.getTypes().forEach(type -> JOB_FACTORIES.put(type, factory));
    }

    public static void registerStepFactory(BatchStepFactory factory) {
        factory.getTypes().forEach(type -> STEP_FACTORIES.put(type, factory));
    }

    public static <T> void registerService(Class<T> serviceInterface, T implementation) {
        SERVICES.put(serviceInterface, implementation);
    }

    /**
     * The factory registered for the type; throws when there is none.
     */
    public static BatchJobFactory getJobFactory(BatchJobType type) {
        BatchJobFactory factory = JOB_FACTORIES.get(type);
        if (factory == null) {
            // The missing type's name goes into the error as its argument.
            throw new NwRuntimeException(BatchRuntime.ErrorCode.NO_FACTORY, String.valueOf(type));
        }
        return factory;
    }

    public static BatchStepFactory getStepFactory(BatchStepType type) {
        BatchStepFactory factory = STEP_FACTORIES.get(type);
        if (factory == null) {
            throw new NwRuntimeException(BatchRuntime.ErrorCode.NO_FACTORY, String.valueOf(type));
        }
        return factory;
    }

    public static <T> T getService(Class<T> serviceInterface) {
        Object service = SERVICES.get(serviceInterface);
        if (service == null) {
            throw new NwRuntimeException(BatchRuntime.ErrorCode.NO_SERVICE, serviceInterface.getName());
        }
        // cast checks the stored object against the interface at run time.
        return serviceInterface.cast(service);
    }
}
