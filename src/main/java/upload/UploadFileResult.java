/*
 * Wraps a single final remark string, set once in the constructor.
 */
package upload;

/**
 * The result of a failed upload; remark is the failure text, or null.
 */
public class UploadFileResult {
    public final String remark;

    public UploadFileResult(String remark) {
        this.remark = remark;
    }
}
