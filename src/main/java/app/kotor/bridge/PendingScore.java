package app.kotor.bridge;

/**
 * A score waiting to be submitted, kept in GameProgress.
 */
public class PendingScore {
  /**
   * The fields are set by whoever queues the score; they start as null and 0.
   */
  public String name;
  public long score;
}
