package bridge;

/**
 * One expected expansion file: its size in bytes, its version, and whether it is the main file.
 */
public class ExpansionFile {
  /**
   * This is compared exactly with the file's length in bytes.
   */
  public long fileSize;
  public int fileVersion;
  public boolean isMain;

  public ExpansionFile(long fileSize, int fileVersion, boolean isMain) {
    this.fileSize = fileSize;
    this.fileVersion = fileVersion;
    this.isMain = isMain;
  }
}
