/*
 * Runs the whole service again under the open and the prod profile. Each runs as a nested test
 * class with its own Spring context, since the active profile differs.
 */
package inc.yukawa.chain.modules.files.service;

import org.junit.jupiter.api.Nested;
import org.junit.jupiter.api.Test;
import org.springframework.test.context.ActiveProfiles;

/**
 * The open profile needs no token and documents no login; the prod profile has no docs.
 */
class ProfilesTest {

    @Nested
    @ActiveProfiles("open")
    class Open extends FilesServiceTestBase {
        @Test
        void noTokenNeeded() {
            // Neither call carries an Authorization header.
            client.put().uri("/files/docs/open1").body(file("open")).exchange().expectStatus().isOk();
            client.get().uri("/files/docs/open1").exchange().expectStatus().isOk().expectBody(String.class).isEqualTo("open");
            client.get().uri("/v2/api-docs").exchange().expectBody().jsonPath("$.securityDefinitions").doesNotExist();
        }
    }

    @Nested
    @ActiveProfiles("prod")
    class Prod extends FilesServiceTestBase {
        @Test
        void noDocs() {
            // 404 shows the docs endpoint does not exist at all in prod.
            client.get().uri("/v2/api-docs").exchange().expectStatus().isNotFound();
        }
    }
}
