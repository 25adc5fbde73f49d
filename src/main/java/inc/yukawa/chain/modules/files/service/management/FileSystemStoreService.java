/*
 * Stores uploaded files on the local disk under a fixed root. Every operation maps its FileKey
 * through toPath, which validates the key and rejects any path that normalizes outside the root.
 * Disk work is wrapped in Mono publishers and runs on subscription. However, put and size resolve
 * the path eagerly, so a bad key throws straight from the call there instead of arriving as an
 * error signal.
 */
package inc.yukawa.chain.modules.files.service.management;

import inc.yukawa.chain.modules.files.core.aspect.FilesAspect;
import inc.yukawa.chain.modules.files.core.domain.FileKey;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;

import javax.validation.Valid;
import javax.validation.constraints.NotBlank;
import javax.validation.constraints.NotNull;
import javax.validation.constraints.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.io.FileSystemResource;
import org.springframework.core.io.Resource;
import org.springframework.http.codec.multipart.FilePart;
import org.springframework.util.Assert;

import reactor.core.publisher.Mono;
import reactor.core.scheduler.Schedulers;

public class FileSystemStoreService implements FilesAspect {

    private static final Logger LOG = LoggerFactory.getLogger(FileSystemStoreService.class);
    /**
     * Used as given. toPath compares normalized forms, so a relative or non-normalized root still
     * bounds every resolved path.
     */
    private Path root;


    public FileSystemStoreService(Path root) {
        this.root = root;
    }

    @Override
    public Mono<Resource> get(@NotNull @Valid FileKey key) {
        // A missing file gives an empty Mono, not an error. Because toPath runs inside the
        // supplier, an invalid key becomes an error signal.
        return Mono.<Resource>fromSupplier(() -> new FileSystemResource(toPath(key)))
                .filter(Resource::exists);
    }

    @Override
    public Mono<FileKey> put(@NotNull @Valid FileKey key, @NotNull Mono<FilePart> file) {
        // Runs before anything subscribes, so an invalid key makes put itself throw
        // IllegalArgumentException.
        Path dest = toPath(key);
        return
                assureParentDirFor(dest)
                        .then(file)
                        .flatMap(f -> f.transferTo(dest).thenReturn(dest))
                        .doOnNext(v -> LOG.info("Saved {}", dest))
                        .doOnError(e -> delete(key).subscribeOn(Schedulers.elastic()).subscribe())
                        .thenReturn(key);
    }

    @Override
    public Mono<FileKey> add(@NotBlank @Pattern(regexp = "\\w+") String bucket, @NotNull Mono<FilePart> file) {
        // A random UUID string is 36 characters long, so it always passes the length check, and
        // its first two characters name the subdirectory.
        String newFileId = UUID.randomUUID().toString();
        FileKey key = new FileKey(bucket, newFileId, null);
        return put(key, file);
    }

    @Override
    public Mono<Boolean> delete(@NotNull @Valid FileKey key) {
        return Mono.create(sink -> {
            try {
                Path dest = toPath(key);
                // A file that is already absent is not an error; deleted is just false.
                boolean deleted = Files.deleteIfExists(dest);

                LOG.info("Deleted {} with status {}", dest, deleted);
                sink.success();
            } catch (IOException e) {
                LOG.error("Delete error for: " + toPath(key), e);
                sink.error(e);
            }
        });
    }

    public Mono<Boolean> exists(@NotNull @Valid FileKey key) {
        return Mono.fromSupplier(() -> Files.exists(toPath(key)));
    }

    public Mono<Long> size(@NotNull @Valid FileKey key) {
        Path dest = toPath(key);
        return Mono.create(sink -> {
            try {
                sink.success(Files.size(dest));
            } catch (IOException e) {
                LOG.error("File size obtaining error for: " + dest, e);
                sink.error(e);
            }
        });
    }


    private Mono<Path> assureParentDirFor(Path dest) {
        return Mono.create(sink -> {
            try {
                // createDirectories succeeds when the directories already exist, so repeated puts
                // into the same bucket do not fail here.
                Files.createDirectories(dest.getParent());
                LOG.trace("Created dir: {}", dest.getParent());
                sink.success(dest);
            } catch (IOException e) {
                LOG.error("Dir creation error for: " + dest.getParent(), e);
                sink.error(e);
            }
        });
    }

    // Files are spread into sub-directories named after the first two chars of the fileId
    private Path toPath(FileKey key) {
        // Example: bucket "docs", fileId "abc123" and classifier "pdf" resolve to
        // root/docs/ab/abc123.pdf.
        validate(key);
        Path path = root
                .resolve(key.getBucket())
                .resolve(key.getFileId().substring(0, 2))
                .resolve(fileName(key));
        // Rejects keys whose path leaves the root after normalization. For example, a bucket of
        // ".." lands beside the root and fails here.
        Assert.isTrue(path.normalize().startsWith(root.normalize()), "illegal fileId");
        return path;
    }

    private void validate(FileKey key) {
        Assert.hasText(key.getFileId(), "fileId can't be blank");
        // Ids must be longer than two characters: "ab" is rejected and "abc" is accepted.
        Assert.isTrue(key.getFileId().length() > 2, "fileId has to be at least 3 chars long");
        Assert.hasText(key.getBucket(), "bucket can't be blank");
        Assert.isTrue(isValidFileName(key), "illegal fileId");
    }

    public static boolean isValidFileName(FileKey key) {
        try {
            // Only checks that the name can be made canonical without an IOException. No file is
            // created or read.
            new File(fileName(key)).getCanonicalPath();
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    public static String fileName(FileKey key) {
        // The classifier becomes an extension when present, so "abc123" with "pdf" gives
        // "abc123.pdf", and with a null classifier it stays "abc123".
        String baseName = key.getFileId();
        if (key.getClassifier() != null) {
            return baseName + "." + key.getClassifier();
        }
        return baseName;
    }
}
