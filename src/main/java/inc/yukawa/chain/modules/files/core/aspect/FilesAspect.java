/*
 * Declares the store's four operations as reactive calls: read a file as a Resource, put it under
 * a given key, add it to a bucket and return its key, and delete it by key.
 */
package inc.yukawa.chain.modules.files.core.aspect;

import inc.yukawa.chain.modules.files.core.domain.FileKey;

import javax.validation.Valid;
import javax.validation.constraints.NotBlank;
import javax.validation.constraints.NotNull;
import javax.validation.constraints.Pattern;

import org.springframework.core.io.Resource;
import org.springframework.http.codec.multipart.FilePart;

import reactor.core.publisher.Mono;

/**
 * The file store operations that FilesRest hands each request to.
 */
public interface FilesAspect {

    Mono<Resource> get(@NotNull @Valid FileKey key);

    Mono<FileKey> put(@NotNull @Valid FileKey key, @NotNull Mono<FilePart> file);

    /**
     * The bucket must be one or more word characters, the same rule FileKey puts on its bucket
     * field.
     */
    Mono<FileKey> add(@NotBlank @Pattern(regexp = "\\w+") String bucket, @NotNull Mono<FilePart> file);

    Mono<Boolean> delete(@NotNull @Valid FileKey key);
}
