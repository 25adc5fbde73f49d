package inc.yukawa.chain.modules.files.core.domain;

import javax.validation.constraints.NotBlank;
import javax.validation.constraints.Pattern;
import javax.validation.constraints.Size;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Addresses one stored file: bucket, fileId and an optional classifier. The constraints match the
 * path variables of FilesRest, so that @Valid on a body key checks the same rules.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class FileKey {
    @NotBlank
    @Pattern(regexp = "\\w+")
    private String bucket;
    @NotBlank
    @Size(min = 3)
    private String fileId;
    private String classifier;
}
