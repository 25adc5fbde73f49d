/*
 * Exposes the file store as a FilesAspect bean backed by the local disk. Its root comes from the
 * chain.files.store.filesystem.root property, which Spring converts to a Path, and startup fails
 * if that property is missing.
 */
package inc.yukawa.chain.modules.files.service.config;

import inc.yukawa.chain.modules.files.core.aspect.FilesAspect;
import inc.yukawa.chain.modules.files.service.management.FileSystemStoreService;

import java.nio.file.Path;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class ServiceConfigurer {
    @Bean
    public FilesAspect filesAspect(@Value("${chain.files.store.filesystem.root}") Path root) {
        return new FileSystemStoreService(root);
    }
}
