/*
 * Exposes file storage over HTTP under /files by turning path variables, query parameters or
 * request bodies into a FileKey and handing it to the injected FilesAspect, which does the actual
 * reading, storing and deleting. The get, put and delete path endpoints build the key and then
 * call the overload of the same name, so logging and response shaping sit in one place per
 * operation. Every result is a reactive Mono, and the parameter constraints are enforced because
 * the class is marked @Validated.
 */
package inc.yukawa.chain.modules.files.service.rest;

import inc.yukawa.chain.modules.files.core.aspect.FilesAspect;
import inc.yukawa.chain.modules.files.core.domain.FileKey;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import javax.validation.Valid;
import javax.validation.constraints.NotBlank;
import javax.validation.constraints.NotNull;
import javax.validation.constraints.Pattern;
import javax.validation.constraints.Size;

import lombok.val;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.io.Resource;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.http.codec.multipart.FilePart;
import org.springframework.validation.annotation.Validated;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RequestPart;
import org.springframework.web.bind.annotation.RestController;

import reactor.core.publisher.Mono;

@Api(value = "Files", tags = "Files")
@RestController
@RequestMapping(value = "/files", produces = {MediaType.APPLICATION_JSON_VALUE, MediaType.TEXT_XML_VALUE})
@Validated
public class FilesRest {
    static private final Logger LOG = LoggerFactory.getLogger(FilesRest.class);
    // The only collaborator; every operation is delegated to it, and the controller keeps no other
    // state.
    final private FilesAspect aspect;

    public FilesRest(final FilesAspect aspect) {
        this.aspect = aspect;
    }

    // Bucket must be word characters only, such as "docs_1", and fileId at least three characters;
    // the optional classifier picks a variant of the same file, so
    // /files/docs/abc?classifier=thumbnail builds a different key than /files/docs/abc.
    @GetMapping(value = "/{bucket}/{fileId}", produces = MediaType.APPLICATION_OCTET_STREAM_VALUE)
    @ApiOperation(value = "getFile", response = Resource.class)
    public Mono<ResponseEntity<Resource>> getFile(@PathVariable("bucket") @ApiParam(required = true) @NotBlank @Pattern(regexp = "\\w+") final String bucket,
                                                  @PathVariable("fileId")  @ApiParam(required = true)@NotBlank @Size(min = 3) final String fileId,
                                                  @RequestParam(value = "classifier", required = false) @ApiParam("like meta or thumbnail for same file") final String classifier) {
        // A missing classifier goes into the key as null.
        val key = new FileKey(bucket, fileId, classifier);
        return getFile(key);
    }

    // Same download as the GET endpoint, but the whole key arrives as a JSON body checked with
    // @Valid.
    @PostMapping(value = "/download", produces = MediaType.APPLICATION_OCTET_STREAM_VALUE)
    @ApiOperation(value = "getFile", response = Resource.class)
    public Mono<ResponseEntity<Resource>> getFile(@RequestBody @NotNull @Valid FileKey key) {
        LOG.info("getFile: {}", key);
        // A found resource becomes a 200 whose attachment filename is the fileId; if the aspect
        // completes empty, switchIfEmpty substitutes a bodiless 404 instead of an empty response.
        return aspect.get(key)
                .map(body -> ResponseEntity.ok()
                        .header(HttpHeaders.CONTENT_DISPOSITION, "attachment; filename=" + key.getFileId())
                        .body(body))
                .switchIfEmpty(Mono.just(ResponseEntity.status(HttpStatus.NOT_FOUND).build()));
    }

    // Stores content at a key the caller chooses; the multipart part named file is passed on still
    // unresolved as a Mono, so consuming the upload is left to the aspect.
    @PutMapping(value = "/{bucket}/{fileId}", consumes = MediaType.MULTIPART_FORM_DATA_VALUE)
    @ApiOperation(value = "putFile")
    public Mono<FileKey> putFile(@PathVariable("bucket") @ApiParam(required = true) @NotBlank @Pattern(regexp = "\\w+") final String bucket,
                                 @PathVariable("fileId")  @ApiParam(required = true)@NotBlank @Size(min = 3) final String fileId,
                                 @RequestParam(value = "classifier", required = false) @ApiParam("like meta or thumbnail for same file") final String classifier,
                                 @RequestPart("file") final Mono<FilePart> file) {
        val key = new FileKey(bucket, fileId, classifier);
        return putFile(key, file);
    }

    // The key is read from its own multipart part named key, next to the file part, and no @Valid
    // is declared on it here.
    @PutMapping(value = "/", consumes = MediaType.MULTIPART_FORM_DATA_VALUE)
    @ApiOperation(value = "putFile")
    public Mono<FileKey> putFile(@RequestPart("key") final FileKey key,
                                 @RequestPart("file") final Mono<FilePart> file) {
        LOG.info("putFile: {}", key);
        return aspect.put(key, file);
    }

    // Only the bucket is supplied, not an id; the caller gets back whatever FileKey the aspect
    // produces for the stored upload.
    @PostMapping(value = "/{bucket}", consumes = MediaType.MULTIPART_FORM_DATA_VALUE)
    @ApiOperation(value = "addFile")
    public Mono<FileKey> addFile(@PathVariable("bucket") @ApiParam(required = true) @NotBlank @Pattern(regexp = "\\w+") final String bucket,
                                 @RequestPart("file") final Mono<FilePart> file) {
        LOG.info("postFile: {}", bucket);
        return aspect.add(bucket, file);
    }

    // This bucket path variable has no word-character pattern, so only non-blank is checked.
    @DeleteMapping(value = "/{bucket}/{fileId}")
    @ApiOperation(value = "deleteFile")
    public Mono<Boolean> deleteFile(@PathVariable("bucket") @ApiParam(required = true) @NotBlank final String bucket,
                                    @PathVariable("fileId") @ApiParam(required = true) @NotBlank @Size(min = 3) final String fileId,
                                    @RequestParam(value = "classifier", required = false) @ApiParam("like meta or thumbnail for same file") final String classifier) {
        val key = new FileKey(bucket, fileId, classifier);
        return deleteFile(key);
    }

    // The Boolean comes straight from the aspect; this layer maps neither false nor an empty
    // result to a status code.
    @DeleteMapping(value = "/")
    @ApiOperation(value = "deleteFile")
    public Mono<Boolean> deleteFile(@RequestBody @NotNull @Valid FileKey key) {
        LOG.info("delete: {}", key);
        return aspect.delete(key);
    }

}
