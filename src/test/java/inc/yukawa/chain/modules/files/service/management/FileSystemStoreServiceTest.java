/*
 * Tests the filesystem store directly, without Spring. It writes a file by hand where the store's
 * layout puts it, then asks exists and size about that key and about an absent one.
 */
package inc.yukawa.chain.modules.files.service.management;

import inc.yukawa.chain.modules.files.core.domain.FileKey;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import reactor.test.StepVerifier;

class FileSystemStoreServiceTest {
    @TempDir
    Path root;

    @Test
    void existsAndSizeAnswerForStoredAndMissingFiles() throws IOException {
        FileSystemStoreService store = new FileSystemStoreService(root);
        FileKey stored = new FileKey("docs", "ab12", "pdf");
        FileKey missing = new FileKey("docs", "ab13", null);
        // Written at bucket, then the first two id characters, then id.classifier, so the test
        // also pins that layout.
        Files.createDirectories(root.resolve("docs/ab"));
        Files.write(root.resolve("docs/ab/ab12.pdf"), new byte[]{1, 2, 3});

        StepVerifier.create(store.exists(stored)).expectNext(true).verifyComplete();
        StepVerifier.create(store.exists(missing)).expectNext(false).verifyComplete();
        StepVerifier.create(store.size(stored)).expectNext(3L).verifyComplete();
        // For a missing file, size signals an IOException error, while exists answers false.
        StepVerifier.create(store.size(missing)).expectError(IOException.class).verify();
    }
}
