/*
 * Drives the running service over HTTP on its /files routes, then checks the store root on disk.
 * The disk layout is bucket, then the first two characters of the fileId, then the fileId with
 * ".classifier" appended when a classifier is given. Most calls go through authed. The tokenless
 * client tests refusals and open paths. Every rejected key is expected to answer with a
 * ResultDetail body.
 */
package inc.yukawa.chain.modules.files.service;

import static org.assertj.core.api.Assertions.assertThat;

import inc.yukawa.chain.modules.files.core.domain.FileKey;

import java.nio.file.Files;
import java.util.UUID;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.client.MultipartBodyBuilder;
import org.springframework.test.web.reactive.server.WebTestClient;
import org.springframework.web.reactive.function.BodyInserters;

/**
 * The jobs of the service in its default profile, with a valid token on every call.
 */
class FilesRestTest extends FilesServiceTestBase {
    /**
     * Rebuilt before each test, so each test gets a fresh token valid for 60 seconds.
     */
    WebTestClient authed;

    @BeforeEach
    void authenticate() {
        authed = client.mutate().defaultHeader(HttpHeaders.AUTHORIZATION, "Bearer " + token(signingKey, 60)).build();
    }

    /**
     * Stores content by path; the test fails unless the answer is 200.
     */
    private void put(String uri, String content) {
        authed.put().uri(uri).body(file(content)).exchange().expectStatus().isOk();
    }

    @Test
    void putByPathStoresUnderBucketAndIdPrefix() throws Exception {
        // fileId ab12 with classifier pdf lands at docs/ab/ab12.pdf: the prefix folder is "ab" and
        // the classifier becomes the extension.
        authed.put().uri("/files/docs/ab12?classifier=pdf").body(file("pdf bytes")).exchange()
                .expectStatus().isOk()
                .expectBody()
                .jsonPath("$.bucket").isEqualTo("docs")
                .jsonPath("$.fileId").isEqualTo("ab12")
                .jsonPath("$.classifier").isEqualTo("pdf");
        assertThat(Files.readString(root.resolve("docs/ab/ab12.pdf"))).isEqualTo("pdf bytes");
    }

    @Test
    void putWithKeyPartStoresTheFile() throws Exception {
        MultipartBodyBuilder body = new MultipartBodyBuilder();
        // The key travels as a JSON part with no classifier, so the file lands at docs/ke/keyed1
        // with no extension.
        body.part("key", "{\"bucket\":\"docs\",\"fileId\":\"keyed1\"}").contentType(MediaType.APPLICATION_JSON);
        body.part("file", "keyed".getBytes()).filename("keyed.txt");
        authed.put().uri("/files/").body(BodyInserters.fromMultipartData(body.build())).exchange()
                .expectStatus().isOk()
                .expectBody().jsonPath("$.fileId").isEqualTo("keyed1");
        assertThat(Files.readString(root.resolve("docs/ke/keyed1"))).isEqualTo("keyed");
    }

    @Test
    void addStoresUnderGeneratedId() throws Exception {
        String fileId = authed.post().uri("/files/added").body(file("added")).exchange()
                .expectStatus().isOk()
                .expectBody(FileKey.class).returnResult().getResponseBody().getFileId();
        // Throws, failing the test, unless the generated id parses as a UUID; its first two
        // characters then name the folder.
        UUID.fromString(fileId);
        assertThat(Files.readString(root.resolve("added").resolve(fileId.substring(0, 2)).resolve(fileId))).isEqualTo("added");
    }

    @Test
    void getGivesAttachmentOrNotFound() {
        put("/files/docs/got1", "plain");
        // The same bucket and id with a classifier is a separate file, so it does not overwrite
        // the plain one.
        put("/files/docs/got1?classifier=thumb", "thumbnail");
        // The attachment filename is the fileId alone, without bucket or classifier.
        authed.get().uri("/files/docs/got1").exchange()
                .expectStatus().isOk()
                .expectHeader().valueEquals(HttpHeaders.CONTENT_DISPOSITION, "attachment; filename=got1")
                .expectBody(String.class).isEqualTo("plain");
        authed.get().uri("/files/docs/got1?classifier=thumb").exchange()
                .expectBody(String.class).isEqualTo("thumbnail");
        // A well-formed key with no stored file gives 404.
        authed.get().uri("/files/docs/missing").exchange().expectStatus().isNotFound();
    }

    @Test
    void downloadByBodyKey() {
        put("/files/docs/body1", "by body");
        // A POST with the key as a JSON body reads the same file that GET by path would.
        authed.post().uri("/files/download").contentType(MediaType.APPLICATION_JSON)
                .bodyValue("{\"bucket\":\"docs\",\"fileId\":\"body1\"}").exchange()
                .expectStatus().isOk()
                .expectBody(String.class).isEqualTo("by body");
    }

    @Test
    void deleteByPathAndByBody() {
        put("/files/docs/del1?classifier=x", "one");
        put("/files/docs/del2", "two");
        authed.delete().uri("/files/docs/del1?classifier=x").exchange().expectStatus().isOk();
        // WebTestClient's delete() takes no body, so method(DELETE) is used to send the key as
        // JSON.
        authed.method(HttpMethod.DELETE).uri("/files/").contentType(MediaType.APPLICATION_JSON)
                .bodyValue("{\"bucket\":\"docs\",\"fileId\":\"del2\"}").exchange().expectStatus().isOk();
        assertThat(root.resolve("docs/de/del1.x")).doesNotExist();
        assertThat(root.resolve("docs/de/del2")).doesNotExist();
    }

    @Test
    void badKeysGiveJsonResultDetailWith400() {
        // "do-cs" fails the bucket pattern because of its hyphen, and "ab" on the next line is
        // below fileId's minimum of 3. Path variables fail with ConstraintViolationException,
        // while a body key below fails with WebExchangeBindException.
        expectBadRequest(authed.get().uri("/files/do-cs/abc1").exchange(), "javax.validation.ConstraintViolationException");
        expectBadRequest(authed.get().uri("/files/docs/ab").exchange(), "javax.validation.ConstraintViolationException");
        // Here "d-x" fails the bucket pattern and "x" fails the fileId size.
        expectBadRequest(authed.post().uri("/files/download").contentType(MediaType.APPLICATION_JSON)
                .bodyValue("{\"bucket\":\"d-x\",\"fileId\":\"x\"}").exchange(), "org.springframework.web.bind.support.WebExchangeBindException");
        MultipartBodyBuilder body = new MultipartBodyBuilder();
        // A multipart key with bucket ".." is expected to be refused with
        // IllegalArgumentException, and the check on disk makes sure no "es" folder was made under
        // the root.
        body.part("key", "{\"bucket\":\"..\",\"fileId\":\"escape\"}").contentType(MediaType.APPLICATION_JSON);
        body.part("file", "x".getBytes()).filename("x.txt");
        expectBadRequest(authed.put().uri("/files/").body(BodyInserters.fromMultipartData(body.build())).exchange(),
                "java.lang.IllegalArgumentException");
        assertThat(root.resolve("es")).doesNotExist();
    }

    /**
     * Every rejection must carry the ResultDetail fields: the status as HttpStatus.toString(),
     * e.g. "400 BAD_REQUEST", the exception's class name and a non-empty message.
     */
    private static void expectBadRequest(WebTestClient.ResponseSpec response, String exception) {
        response.expectStatus().isBadRequest()
                .expectHeader().contentType(MediaType.APPLICATION_JSON)
                .expectBody()
                .jsonPath("$.status").isEqualTo(HttpStatus.BAD_REQUEST.toString())
                .jsonPath("$.exception").isEqualTo(exception)
                .jsonPath("$.message").isNotEmpty();
    }

    @Test
    void onlyTokensSignedWithTheKeyPass() {
        // Refused in turn: a token signed with another key of at least 32 bytes, as
        // Keys.hmacShaKeyFor requires; one that expired 60 seconds ago; and a string that is not a
        // JWT. Each must give 401.
        for (String refused : new String[]{token("another-signing-key-of-enough-length-0123456789", 60), token(signingKey, -60), "not.a.token"}) {
            client.get().uri("/files/docs/tok1").header(HttpHeaders.AUTHORIZATION, "Bearer " + refused).exchange()
                    .expectStatus().isUnauthorized();
        }
        // No header also gives 401, while a valid token on a missing file gives 404, which shows
        // the token check passed.
        client.get().uri("/files/docs/tok1").exchange().expectStatus().isUnauthorized();
        authed.get().uri("/files/docs/tok1").exchange().expectStatus().isNotFound();
        // One segment under /files/public is expected to be open without a token (404 for a
        // missing file); a deeper path is not.
        client.get().uri("/files/public/tok1").exchange().expectStatus().isNotFound();
        client.get().uri("/files/public/deeper/tok1").exchange().expectStatus().isUnauthorized();
    }

    @Test
    void docsListOperationsWithLogin() {
        // The docs are fetched without a token. No Mono definition may appear, so the add
        // operation's result is documented as FileKey itself.
        client.get().uri("/v2/api-docs").exchange()
                .expectStatus().isOk()
                .expectBody()
                .jsonPath("$.paths['/files/{bucket}'].post.responses['200'].schema.$ref").isEqualTo("#/definitions/FileKey")
                .jsonPath("$.paths['/files/{bucket}/{fileId}'].get").exists()
                .jsonPath("$.definitions.Mono").doesNotExist()
                .jsonPath("$.securityDefinitions.OAuthLogin.flow").isEqualTo("password")
                .jsonPath("$.securityDefinitions.OAuthLogin.tokenUrl").isNotEmpty();
        client.get().uri("/swagger-resources/configuration/security").exchange()
                .expectBody().jsonPath("$.clientId").isEqualTo("chain-docs");
        client.get().uri("/swagger-ui/index.html").exchange().expectStatus().isOk();
    }
}
