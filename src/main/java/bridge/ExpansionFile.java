package bridge;

/**
 * One expected expansion file: its size in bytes, its version, and fileId true for the main file.
 */
public class ExpansionFile {
  public long fileSize;
  public int fileVersion;
  public boolean fileId;

  public ExpansionFile(long fileSize, int fileVersion, boolean fileId) {
    this.fileSize = fileSize;
    this.fileVersion = fileVersion;
    this.fileId = fileId;
  }
}
