// Stand-in of the host platform: gives platform services by their class.
package kd.bos.service;

import kd.bos.service.metadata.MetadataService;

public class ServiceFactory {

    private static final MetadataService METADATA = new MetadataService();

    @SuppressWarnings("unchecked")
    public static <T> T getService(Class<T> type) {
        if (type == MetadataService.class) {
            return (T) METADATA;
        }
        // Every service except MetadataService throws here, unlike the platform, which gives many
        // services.
        throw new IllegalArgumentException("no service " + type.getName());
    }
}
